/*
 * Blurs a Bitmap with repeated separable box passes over its packed ARGB pixels, then applies one
 * three-tap pass for the fractional part of the radius. The result goes to a Handler as a
 * BitmapDrawable. Each pass reads rows and writes them transposed, so a horizontal call followed
 * by a vertical call with width and height swapped restores the original layout. The tuning values
 * are public static fields read when each blur starts, so all callers and threads share them.
 */
package app.ads;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Blur {
    // 配置参数，控制模糊效果的精度和性能
    public static int threadMultiplier = 2;    // 线程池大小乘数（基于CPU核心数）
    /**
     * Each pass is one horizontal plus one vertical box sweep, so 8 passes mean 16 full sweeps
     * over the pixels.
     */
    public static int passCount = 8;           // 模糊轮次（次数越多模糊越均匀，但计算量越大）
    /**
     * Only the integer part sets the box width, and triangPass uses only the fraction, so 5 gives
     * no fractional smoothing while 5.5 does.
     */
    public static float horizontalRadius = 5;  // 水平方向模糊半径（单位：像素）
    public static float verticalRadius = 5;    // 垂直方向模糊半径（单位：像素）
    public static boolean halfHeight = false;  // 是否只处理图像的上2/3部分（节省性能）
    
    // 静态线程池，用于异步处理
    public static ExecutorService executor;
    
    // 核心模糊函数
    public static void blurPixels(Bitmap sourceBitmap, Handler handler) {
        int width = sourceBitmap.getWidth();                  // 原始图像宽度
        // Integer division applies, e.g. 100 rows gives 33 * 2 = 66, and getPixels then reads just
        // those top rows.
        int height = halfHeight ? sourceBitmap.getHeight() / 3 * 2 : sourceBitmap.getHeight(); // 处理高度（可只处理上2/3）
        int numPixels = width * height;                       // 总像素数
        int[] pixelData = new int[numPixels];                 // 原始像素数据
        int[] tempBuffer = new int[numPixels];                // 临时缓冲区（用于模糊计算）
        // RGB_565 has no alpha channel, so the alpha computed by the passes is dropped when the
        // pixels are written here.
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);  // 输出图像

        // 获取原始像素数据
        sourceBitmap.getPixels(pixelData, 0, width, 0, 0, width, height);

        // 多轮模糊处理
        for (int pass = 0; pass < passCount; pass++) {
            // Writes from pixelData into tempBuffer in transposed height x width order. The next
            // call reads that layout as rows of length height, so pixelData is back in width x
            // height order afterwards.
            boxPass(pixelData, tempBuffer, width, height, horizontalRadius);   // 水平方向模糊
            boxPass(tempBuffer, pixelData, height, width, verticalRadius);       // 垂直方向模糊（注意宽高互换）
        }

        // 半径小数部分的模糊（提升最终效果）
        triangPass(pixelData, tempBuffer, width, height, horizontalRadius);     // 水平方向
        triangPass(tempBuffer, pixelData, height, width, verticalRadius);       // 垂直方向

        // 将处理后的像素数据写入Bitmap
        outputBitmap.setPixels(pixelData, 0, width, 0, 0, width, height);

        // 如果提供Handler，则将结果发送到主线程
        if (handler != null) {
            // The drawable travels in msg.obj with no what code, so the receiving Handler cannot
            // tell this message apart by code.
            BitmapDrawable result = new BitmapDrawable(outputBitmap);
            Message msg = new Message();
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

    // Runnable实现异步模糊处理
    public static class BlurTask implements Runnable {
        public Bitmap bitmap;    // 参与模糊的位图
        public Handler handler;  // 用于将结果传递回主线程
        
        public BlurTask(Bitmap bitmap, Handler handler) {
            this.bitmap = bitmap;
            this.handler = handler;
        }
        
        @Override
        public void run() {
            blurSync(bitmap, handler);
        }
    }
    
    // 同步模糊方法
    public static void blurSync(Bitmap bitmap, Handler handler) {
        blurPixels(bitmap, handler);
    }
    
    // 在线程池中执行异步模糊
    public static void blurInBackground(Bitmap bitmap, Handler handler) {
        ExecutorService exec = getExecutor();
        // Returns at once; the result arrives later only through the handler, and the returned
        // Future is not kept.
        exec.submit(new BlurTask(bitmap, handler));
    }
    
    // 获取或创建线程池
    public static ExecutorService getExecutor() {
        // The pool is built on first use only, so changing threadMultiplier later does not resize
        // it; e.g. 4 cores with multiplier 2 gives 8 threads.
        if (executor == null) {
            int cores = Runtime.getRuntime().availableProcessors();
            executor = Executors.newFixedThreadPool(cores * threadMultiplier);
        }
        return executor;
    }

    // 整数值限制工具函数
    public static int clamp(int value, int min, int max) {
        if (value < min) return min;
        return value > max ? max : value;
    }

    // 方框模糊实现（盒式模糊），核心算法函数；结果按转置方式写入
    public static void boxPass(int[] source, int[] destination, int width, int height, float radius) {
        // Reads each source row of width pixels and writes column y of destination, at index x *
        // height + y, so destination must hold width * height ints.
        int maxX = width - 1;                      // X坐标最大值（边界处理）
        int baseRadius = (int) radius;             // 基础半径（取整）
        int blurSize = baseRadius * 2 + 1;         // 模糊区域大小（半径*2+中心点）
        // Channel sums range from 0 to 255 * blurSize, so this table covers every sum; with radius
        // 5, blurSize is 11, the table has 2816 entries and a sum of 2805 maps to 255.
        int totalSize = 256 * blurSize;            // 总查找表大小
        int[] lookupTable = new int[totalSize];    // 像素值查找表（加速计算）

        // 构建查找表（用于快速计算平均值）
        for (int c = 0; c < totalSize; c++) {
            lookupTable[c] = c / blurSize;         // 每个值除以模糊区域大小得到平均值
        }

        int sourceOffset = 0;       // 源像素位置

        // 逐行处理像素
        for (int y = 0; y < height; y++) {
            int totalAlpha = 0;     // Alpha通道总和
            int totalRed = 0;       // 红色通道总和
            int totalGreen = 0;     // 绿色通道总和
            int totalBlue = 0;      // 蓝色通道总和

            // 初始化当前像素的邻域像素总和
            for (int i = -baseRadius; i <= baseRadius; i++) {
                // Indices past the edges are clamped, so edge pixels are counted repeatedly; with
                // radius 5 at the start of a row, column 0 counts six times.
                int currentPixel = source[clamp(i, 0, maxX) + sourceOffset];
                // 提取ARGB通道值并累加
                totalAlpha += currentPixel >> 24 & 0xFF;  // 提取Alpha通道
                totalRed += currentPixel >> 16 & 0xFF;    // 提取Red通道
                totalGreen += currentPixel >> 8 & 0xFF;   // 提取Green通道
                totalBlue += currentPixel & 0xFF;         // 提取Blue通道
            }

            int targetOffset = y;   // 目标像素位置（转置后第y列）

            // 处理当前行的每个像素
            for (int x = 0; x < width; x++) {
                // 使用查找表计算平均值，并组合成ARGB值写入目标
                destination[targetOffset] = lookupTable[totalAlpha] << 24 |   // Alpha通道
                                           lookupTable[totalRed] << 16 |     // Red通道
                                           lookupTable[totalGreen] << 8 |    // Green通道
                                           lookupTable[totalBlue];           // Blue通道

                // 更新滑动窗口（移动窗口向右一个像素）
                int nextX = x + baseRadius + 1;           // 新进入窗口的像素位置
                // Clamping makes the last pixel enter repeatedly near the right edge, which keeps
                // the window at blurSize pixels so the lookup table still applies.
                if (nextX > maxX) nextX = maxX;           // 处理右边界
                
                int prevX = x - baseRadius;               // 要离开窗口的像素位置
                if (prevX < 0) prevX = 0;                 // 处理左边界

                // 获取即将进入和离开窗口的像素
                int enterPixel = source[nextX + sourceOffset];
                int leavePixel = source[prevX + sourceOffset];

                // 更新颜色总和（减去离开的像素，加上进入的像素）
                totalAlpha += (enterPixel >> 24 & 0xFF) - (leavePixel >> 24 & 0xFF);    // 更新Alpha
                // Additive operators bind tighter than shift, so this is (enter - leave) >> 16.
                // The difference of the masked values is a multiple of 65536, so the arithmetic
                // shift gives the exact signed change.
                totalRed += (enterPixel & 0xFF0000) - (leavePixel & 0xFF0000) >> 16;    // 更新Red
                totalGreen += (enterPixel & 0xFF00) - (leavePixel & 0xFF00) >> 8;       // 更新Green
                totalBlue += (enterPixel & 0xFF) - (leavePixel & 0xFF);                 // 更新Blue

                targetOffset += height;                   // 移动到下一个目标位置（转置写入）
            }

            sourceOffset += width;                        // 移动到源图像的下一行
        }
    }

    // 按半径小数部分进行的模糊（用于最终处理）；结果按转置方式写入
    public static void triangPass(int[] source, int[] destination, int width, int height, float radius) {
        // For an integer radius this is 0, so weightFactor is 1 and each pixel is copied
        // unchanged, only transposed.
        float decimalRadius = radius - (int) radius;          // 半径的小数部分
        // The weights add up to one: radius 5.5 gives decimalRadius 0.5 and weightFactor 0.5, so
        // each neighbour is weighted 0.25 and the centre 0.5.
        float weightFactor = 1.0F / (decimalRadius * 2.0F + 1.0F);  // 权重计算因子

        int targetOffset = 0;  // 目标像素位置
        int sourceOffset = 0;  // 源像素位置

        // 处理每一行
        for (int y = 0; y < height; y++) {
            // 设置目标像素的初始值（首个像素）
            destination[targetOffset] = source[sourceOffset];

            // 处理当前行的中间像素（不包括首尾）
            for (int x = 1; x < width - 1; x++) {
                int p1 = source[sourceOffset + x - 1];  // 左侧像素
                int p2 = source[sourceOffset + x];      // 当前像素
                int p3 = source[sourceOffset + x + 1];  // 右侧像素

                // 计算红色通道的加权平均值
                int r1 = (int) (((p1 >> 16 & 0xFF) + (p3 >> 16 & 0xFF)) * decimalRadius);  // 取Red分量并加权
                int centerR = p2 >> 16 & 0xFF;  // 中心像素Red值
                // Casts truncate; a centre of 200 with neighbours of 100 each at radius 5.5 gives
                // r1 = 100 and (200 + 100) * 0.5 = 150.
                int r = (int) ((centerR + r1) * weightFactor);  // 加权平均

                // 计算绿色通道的加权平均值
                int g1 = (int) (((p1 >> 8 & 0xFF) + (p3 >> 8 & 0xFF)) * decimalRadius);    // 取Green分量并加权
                int centerG = p2 >> 8 & 0xFF;   // 中心像素Green值
                int g = (int) ((centerG + g1) * weightFactor);  // 加权平均

                // 计算蓝色通道的加权平均值
                int b1 = (int) (((p1 & 0xFF) + (p3 & 0xFF)) * decimalRadius);              // 取Blue分量并加权
                int centerB = p2 & 0xFF;        // 中心像素Blue值
                int b = (int) ((centerB + b1) * weightFactor);  // 加权平均

                // 计算透明度通道的加权平均值
                int a1 = (int) (((p1 >> 24 & 0xFF) + (p3 >> 24 & 0xFF)) * decimalRadius);  // 取Alpha分量并加权
                int centerA = p2 >> 24 & 0xFF;  // 中心像素Alpha值
                int a = (int) ((centerA + a1) * weightFactor);  // 加权平均

                // 组合成最终ARGB值并写入目标数组
                destination[targetOffset + x * height] = a << 24 | r << 16 | g << 8 | b;
            }

            // 设置当前行的最后一个像素
            destination[targetOffset + (width - 1) * height] = source[sourceOffset + width - 1];

            targetOffset++;             // 转置输出：下一行写入下一列
            sourceOffset += width;      // 移动到下一个源像素行
        }
    }
}
