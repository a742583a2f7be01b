/*
 * Opens a file from the app's assets through the given Context and reads as many bytes as the
 * stream reports available into a single buffer. It then turns those bytes into a String. Any
 * IOException is printed and null is returned, and the stream is closed whether or not reading
 * succeeded.
 */
package app.ads;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asset 文件读取工具类
 */
public class AssetReader {

    /**
     * 读取 assets 目录下的文本文件
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 文件内容,读取失败返回 null
     */
    public static String readAssetText(Context context, String fileName) {
        InputStream inputStream = null;
        String result = null;

        try {
            // 打开 asset 文件
            inputStream = context.getAssets().open(fileName);

            // 读取文件内容
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);

            // 转换为字符串
            result = new String(buffer);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 关闭输入流
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Stays null when open or read throws.
        return result;
    }
}
