/*
 * Static helpers copy, move and delete files and directories, and turn a downloaded HLS folder
 * into one local.mp4. shellCopy, copyWithShell, forceDelete and clearDirectory run a shell command
 * first and fall back to java.io work when ShellExec reports a nonzero exit code. Video folders
 * hold local.m3u8, its segments and key.key. findLocalVideoUrl looks up local.m3u8 or local.mp4
 * under the download path. convertM3u8ToMp4 and mergeTsFiles write local.mp4 into outputDir, call
 * clearDirectory when working in place, and report through ConvertCallback.
 */
package app.ads;

import android.content.Context;

import com.jeffmony.m3u8library.VideoProcessManager;
import com.jeffmony.m3u8library.listener.IVideoTransformListener;

import app.prefs.StorageDirs;
import app.prefs.XmlPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileUtils {

    /**
     * 删除文件；名称以 local. 开头的先转移到 forHuaweiDelete 再删除
     */
    public static boolean deleteSafely(File file) {
        // A missing file counts as already deleted, so repeated calls return true.
        if (!file.exists()) return true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    String ex = child.getName();
                    if (ex.endsWith("") || ex.endsWith(".key") || ex.endsWith("")) {
                        return forceDelete(file);
                    } else {
                        deleteSafely(child);
                    }
                }
            }
        }
        // Entries named local.* are first handed to shellCopy as a sibling temporary entry, and
        // that entry is then deleted. When shellCopy returns false, the original is deleted
        // directly below. shellCopy can fall back to moveFile, so the original may already be gone
        // after this step.
        if (file.getName().startsWith("local.")) {
            File temp = new File(file.getParent(), "forHuaweiDelete");
            if (shellCopy(file, temp)) {
                return forceDelete(temp);
            }
        }

        return forceDelete(file);
    }

    public static boolean copyRecursively(File src, File dest) {
        // Equal paths return early because opening a FileOutputStream on the source would truncate
        // it to zero bytes before anything is copied.
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) return true;

        // A plain file is copied through FileChannel.transferFrom and overwrites dest if it
        // exists. Any IOException prints the stack trace and returns false.
        if (!src.isDirectory()) {
            try {
                FileChannel in  = null;
                FileChannel out = null;
                in  = new FileInputStream(src).getChannel();
                out = new FileOutputStream(dest).getChannel();
                out.transferFrom(in, 0, in.size());
                in.close();
                out.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        if (!dest.exists()) dest.mkdirs();
        // Every child is copied even after an earlier failure, and the result is false if any
        // child failed. The result is also false when listFiles returns null because src cannot be
        // listed.
        File[] files = src.listFiles();
        if (files == null) return false;

        boolean allSuccess = true;
        for (File f : files) {
            File sub = new File(dest, f.getName());
            if (!copyRecursively(f, sub)) {
                allSuccess = false;
            }
        }
        return allSuccess;
    }

    public static boolean deleteRecursively(File target) {
        // A missing target counts as success.
        if (!target.exists()) return true;

        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files != null) {
                // Child results are ignored here. A child that cannot be deleted leaves the
                // directory non-empty, so the final delete() fails and the return value reports
                // it. Example: a folder with one undeletable file returns false while its other
                // files are gone.
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        return target.delete();
    }

    /**
     * 递归删除空目录和文件，跳过名称在 keepNames 中的项
     */
    public static void cleanDirectory(boolean huawei, File target, String... keepNames) {
        // The walk removes every file whose name is not in keepNames and every directory left
        // empty afterwards, at any depth. A kept name stops the walk for that entry and its whole
        // subtree.
        if (!target.exists()) return;

        String name = target.getName();
        for (String keep : keepNames) {
            if (name.equals(keep)) return;
        }

        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    cleanDirectory(huawei, child, keepNames);
                }
            }
        }

        // A directory that still has children after the recursion, for instance because it holds a
        // kept file, is kept itself. Example: a dir with local.m3u8, key.key, 0.ts and local.mp4,
        // with keep name local.mp4, ends with only local.mp4, and the dir survives.
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files != null && files.length != 0) {
                return;
            }
        }

        // When the flag is true, deletion uses plain deleteRecursively. When it is false, deletion
        // goes through forceDelete, which tries the shell first.
        if (huawei) {
            deleteRecursively(target);
        } else {
            forceDelete(target);
        }
    }

    /**
     * 安全移动：多种方式尝试
     */
    public static boolean moveFile(File src, File dest) {
        // Equal paths are a successful no-op.
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) return true;

        // renameTo is tried only when dest does not exist. Otherwise, or when the rename fails
        // (for example across file systems), the source is copied into dest and then deleted, so a
        // failed copy leaves the source in place.
        if (!dest.exists() && src.renameTo(dest)) {
            return true;
        }

        if (copyRecursively(src, dest)) {
            return deleteRecursively(src);
        }

        return false;
    }

    public static void clearDirectory(File src, String... keepNames) {
        if (!src.exists()) return;

        String path = src.getAbsolutePath();

        if (src.isDirectory()) {
            path += "/";
            String condition = "";
            for (String n : keepNames) {
                condition += n + "|";
            }
            // For a directory the shell step runs first. cleanDirectory with plain recursive
            // deletion runs only when the shell step reports a nonzero exit code.
            if (ShellExec.execCommandsNoRoot(new String[]{}).exitCode != 0) {
                cleanDirectory(true, src, keepNames);
            }
        } else {
            // A single file goes straight to cleanDirectory with forceDelete, so it is deleted
            // unless its own name is in keepNames.
            cleanDirectory(false, src, keepNames);
        }
    }

    public static boolean shellCopy(File src, File dest) {
        // Same-path calls return true without running anything.
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) return true;

        String srcPath = src.getAbsolutePath();
        String path  = dest.getAbsolutePath();

        String[] cmds;
        if (src.isDirectory()) {
            srcPath += "/";
            path += "/";
            if (!dest.exists())
                dest.mkdirs();
            cmds = new String[] { "" + srcPath + "\"", "" + path + "\"" };
        } else {
            cmds = new String[] { "" + srcPath + "\" \"" + path + "\"" };
        }
        // On a nonzero exit the fallback is moveFile, not a copy, so src may no longer exist
        // afterwards. copyWithShell is the variant whose fallback keeps the source.
        if (ShellExec.execCommandsNoRoot(cmds).exitCode != 0) {
            return moveFile(src, dest);
        }
        return true;
    }

    public static boolean forceDelete(File file) {
        // Missing files succeed at once. If the shell command exits nonzero, the java.io recursive
        // delete decides the result.
        if (!file.exists()) return true;

        if (ShellExec.execCommand("" + file.getAbsolutePath() + "\"").exitCode != 0) {
            return deleteRecursively(file);
        }
        return true;
    }

    public static boolean copyWithShell(File src, File dest) {
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) return true;
        String srcPath = src.getAbsolutePath();
        String destPath = dest.getAbsolutePath();
        String[] cmds;
        if (src.isDirectory()) {
            srcPath += "/";
            destPath += "/";
            if (!dest.exists()) dest.mkdirs();
            cmds = new String[] { "" + srcPath + "\"", "" + destPath + "\"" };
        } else {
            cmds = new String[] { "" + srcPath + "\" \"" + destPath + "\"" };
        }
        // Unlike shellCopy, the fallback here is copyRecursively, so the fallback leaves the
        // source in place.
        if (ShellExec.execCommandsNoRoot(cmds).exitCode != 0) {
            return copyRecursively(src, dest);
        }
        return true;
    }

    /**
     * 在下载目录中查找本地视频文件路径
     */
    public static String findLocalVideoUrl(Context context, String level1Folder, String level2Folder, String imgUrlName) {
        String downloadPath = XmlPreferences.open(context, "setting")
                .getString("downloadPath",
                StorageDirs.getDownloadDir(context).getAbsolutePath());

        File localFolder = new File(downloadPath,
                level1Folder + File.separator +
                level2Folder + File.separator + imgUrlName);
        if (localFolder.exists()) {
            // local.m3u8 wins over local.mp4 when both exist. The result is null when neither file
            // is present or the folder is missing.
            File localFile = new File(localFolder, "local.m3u8");
            if (localFile.exists()) {
                return "file://" + localFile.getAbsolutePath();
            } else {
                localFile = new File(localFolder, "local.mp4");
                if (localFile.exists()) {
                    return "file://" + localFile.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Called by convertM3u8ToMp4 and mergeTsFiles once their work ends, whether it succeeded or
     * not.
     */
    public interface ConvertCallback {
        void onFinished(String convertedDir);
    }

    /**
     * 将目录中的 M3U8 转为 MP4；没有 M3U8 或转换失败时用 shellCopy 把源目录转到目标目录
     */
    public static void convertM3u8ToMp4(File dir, File outputDir, ConvertCallback callback) {
        // Without local.m3u8 there is nothing to convert, so the folder goes to shellCopy and the
        // callback fires immediately. A null callback is allowed here.
        File m3u = new File(dir, "local.m3u8");
        if (!m3u.exists()) {
            shellCopy(dir, outputDir);
            if (callback != null) {
                callback.onFinished("");
            }
            return;
        }

        if (!outputDir.exists()) outputDir.mkdirs();

        File mp4 = new File(outputDir, "local.mp4");
        // VideoProcessManager writes outputDir/local.mp4 and reports through the listener. The
        // callback fires from onTransformFinished or onTransformFailed, not when this method
        // returns.
        VideoProcessManager.getInstance().transformM3U8ToMp4(
                m3u.getAbsolutePath(),
                mp4.getAbsolutePath(),
                new IVideoTransformListener() {
                    @Override
                    public void onTransformProgress(float v) {
                    }

                    @Override
                    public void onTransformFinished() {
                        // For an in-place conversion, clearDirectory is asked to remove everything
                        // except local.mp4.
                        if (dir.equals(outputDir)) {
                            clearDirectory(dir, "local.mp4");
                        }
                        if (callback != null) {
                            callback.onFinished("");
                        }
                    }

                    @Override
                    public void onTransformFailed(Exception e) {
                        // On failure the source folder is passed to shellCopy so outputDir still
                        // receives its contents. shellCopy's move fallback can leave dir emptied.
                        shellCopy(dir, outputDir);
                        if (callback != null) {
                            callback.onFinished("");
                        }
                    }
                });
    }
    /**
     * 把 dir 中 local.m3u8 列出的 ts 片段按顺序合并为 outputDir/local.mp4，AES-128 片段用 key.key 解密；
     * 原地合并成功后目录只留 local.mp4。结果文字交给 callback
     */
    public static void mergeTsFiles(File dir, File outputDir, ConvertCallback callback) {
        // outputDir is created and local.mp4 is opened before the playlist is read, so a failure
        // at any point reaches the catch, which deletes the partial file.
        File mp4 = new File(outputDir, "local.mp4");
        outputDir.mkdirs();
        // key and iv persist across lines. Each #EXT-X-KEY replaces them, and they apply to every
        // following segment until the next one. sequence starts at 0 unless the playlist gives
        // #EXT-X-MEDIA-SEQUENCE.
        byte[] key = null;
        String iv = null;
        long sequence = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "local.m3u8")));
             FileOutputStream out = new FileOutputStream(mp4)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // 22 is the length of the #EXT-X-MEDIA-SEQUENCE: prefix. A non-numeric value
                    // throws NumberFormatException, which is caught as a RuntimeException.
                    sequence = Long.parseLong(line.substring(22).trim());
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    // The IV is read from IV=0x followed by 1 to 32 hex digits. The key bytes come
                    // from key.key only when the tag mentions AES-128, so any other method clears
                    // key and later segments are written unchanged.
                    Matcher matcher = Pattern.compile("IV=0[xX]([0-9a-fA-F]{1,32})").matcher(line);
                    iv = matcher.find() ? matcher.group(1) : null;
                    key = line.contains("AES-128") ? Files.readAllBytes(new File(dir, "key.key").toPath()) : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Any other non-comment line is a segment path resolved against dir. A missing
                    // segment file throws and aborts the whole merge.
                    byte[] data = Files.readAllBytes(new File(dir, line).toPath());
                    if (key != null) {
                        // Without an IV attribute the segment's media sequence number is the IV.
                        String hex = String.format("%32s", iv != null ? iv : Long.toHexString(sequence)).replace(' ', '0');
                        // The hex string is left-padded with zeros to 32 digits and parsed two
                        // digits per byte. Example: with no IV and sequence 5, the string is 31
                        // zeros then 5, so every byte is 0 except the last, which is 0x05.
                        // IV=0x1A2B gives 0x1A and 0x2B as the last two bytes.
                        byte[] ivBytes = new byte[16];
                        for (int i = 0; i < 16; i++) {
                            ivBytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                        }
                        // doFinal strips the PKCS5 padding. A segment whose length is not a
                        // multiple of 16, bad padding, or a key.key that is not 16, 24 or 32 bytes
                        // long throws a GeneralSecurityException and fails the merge.
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivBytes));
                        data = cipher.doFinal(data);
                    }
                    out.write(data);
                    // sequence advances once per written segment, so segments without an IV
                    // attribute get consecutive IVs.
                    sequence++;
                }
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            mp4.delete();
            // The callback is invoked without a null check here, so callers must pass one.
            callback.onFinished("合并失败：" + e.getMessage());
            return;
        }
        // Cleanup of the source runs only after a successful merge and only when merging in place.
        if (dir.equals(outputDir)) {
            clearDirectory(dir, "local.mp4");
        }
        callback.onFinished("合并完成");
    }
}
