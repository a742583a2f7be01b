/*
 * Runs commands through an sh or su process by writing them to its standard input, then collects
 * stdout, stderr and the exit code into a ShellResult. stdout is drained on the calling thread and
 * stderr on a helper thread, both before waitFor. The streams are closed and the process destroyed
 * whether or not an exception occurs.
 */
package app.ads;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellExec {
    
    /**
     * Holds the outcome of one run. Fields keep their defaults (exitCode -1, null output) for an
     * empty command array, or when an exception occurs before they are set. log records each
     * command sent.
     */
    public static class ShellResult {
        public String output;
        public String errorOutput;
        public int exitCode = -1;
        public StringBuilder log = new StringBuilder();
    }
    
    /**
     * 执行Shell命令
     * @param commands 要执行的命令数组
     * @param needRoot 是否需要root权限
     * @return 执行结果
     */
    public static ShellResult execCommands(String[] commands, boolean needRoot) {
        ShellResult result = new ShellResult();
        
        if (commands == null || commands.length == 0) {
            // A null or empty array returns at once without starting a process.
            return result;
        }
        
        Process process = null;
        DataOutputStream os = null;
        BufferedReader successReader = null;
        BufferedReader errorReader = null;
        
        try {
            // 获取Shell解释器进程
            if (needRoot) {
                // needRoot chooses su instead of sh; both shells receive the same command text on
                // stdin.
                process = Runtime.getRuntime().exec("su");
            } else {
                process = Runtime.getRuntime().exec("sh");
            }
            
            os = new DataOutputStream(process.getOutputStream());
            
            // 执行命令
            for (String command : commands) {
                if (command != null) {
                    // getBytes() encodes with the platform default charset, and each command is
                    // followed by a newline and a flush so the shell reads it as its own line.
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
                // The log line is appended even for a null command, so the log shows "null" where
                // nothing was sent.
                result.log.append(command).append("\n");
            }
            
            // 结束命令输入
            os.writeBytes("exit\n");
            // Closing stdin ends the shell's input, so it exits even when a command leaves a quote open.
            os.close();
            
            // 获取执行结果
            StringBuilder successMsg = new StringBuilder();
            
            StringBuilder errorMsg = new StringBuilder();
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            BufferedReader errorLines = errorReader;
            // stderr is read on its own thread while stdout is read here, both before the wait,
            // so a shell that fills either pipe is never left blocked.
            Thread errorPump = new Thread(() -> {
                try {
                    String errorLine;
                    while ((errorLine = errorLines.readLine()) != null) {
                        errorMsg.append(errorLine);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            errorPump.start();
            
            successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = successReader.readLine()) != null) {
                // readLine strips line endings and no separator is added, so lines "a" and "b"
                // become "ab"; stderr is joined the same way.
                successMsg.append(line);
            }
            result.output = successMsg.toString();
            
            // join waits until stderr is fully read, so errorMsg is complete and no longer being
            // written by the helper thread when it is copied.
            errorPump.join();
            result.errorOutput = errorMsg.toString();
            
            // 等待处理完成
            result.exitCode = process.waitFor();
            
            new StringBuilder().append("执行结果：").append(result.exitCode)
                    .append(" 成功信息：").append(result.output)
                    .append(" 失败信息").append(result.errorOutput);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (successReader != null) {
                    successReader.close();
                }
                if (errorReader != null) {
                    errorReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            if (process != null) {
                // destroy ends the shell if it is still running, e.g. after an exception
                // interrupted reading.
                process.destroy();
            }
        }
        
        return result;
    }
    
    /**
     * 执行单条Shell命令（无需root权限）
     * @param command 要执行的命令
     * @return 命令输出结果
     */
    public static ShellResult execCommand(String command) {
        // Wraps the single command in a one-element array and runs it through sh.
        return execCommands(new String[]{command}, false);
    }
    
    /**
     * 执行多条Shell命令（无需root权限）
     * @param commands 要执行的命令数组
     * @return 命令输出结果
     */
    public static ShellResult execCommandsNoRoot(String[] commands) {
        return execCommands(commands, false);
    }
}
