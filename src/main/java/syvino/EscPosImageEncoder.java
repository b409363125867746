/*
 * Turns an Android bitmap into ESC/POS raster bytes. The image is drawn desaturated, made pure
 * black and white by a mean-brightness threshold or by error-diffusion dithering, and cropped to
 * 1016 pixels wide. It is then packed one bit per pixel and emitted in bands of up to 24 rows,
 * each behind a GS v 0 header. toPrinterBytes also sends an ESC $ position command before each
 * band when the image is narrower than 576 dots; toPrinterBytesBasic never does.
 */
package syvino;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.ArrayList;

public final class EscPosImageEncoder {
    public int mode = 1;

    /**
     * The one mode value drives two things: 1 thresholds and keeps the left edge, 2 dithers and
     * centres, 3 thresholds and right-aligns, and any other value thresholds with no offset.
     */
    public final byte[] toPrinterBytes(Bitmap mBitmap, int mode) {
        this.mode = mode;
        Bitmap bitmap = toGrayscale(mBitmap);
        // 不做缩放，保持原始尺寸
        if (this.mode == 1) {
            bitmap = thresholdBitmap(bitmap);
        } else if (this.mode == 2) {
            bitmap = ditherBitmap(bitmap);
        } else {
            bitmap = thresholdBitmap(bitmap);
        }

        int tmpwidth = bitmap.getWidth();
        int tmpheight = bitmap.getHeight();


        // 宽度超过 1016 时裁剪到 1016
        if (tmpwidth > 1016) {
            // Keeps the left 1016 columns, which caps a packed row at (1016 + 7) / 8 = 127 bytes,
            // so xH below is always 0.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, 1016, tmpheight);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
// 对齐、打包为 1bpp 位图

        byte[] bitmapData = packBits(pixels, width, height);
        // Bytes per row, rounded up: a 300-pixel width gives 307 / 8 = 38, so xL = 38 and xH = 0.
        int xL = (width + 7) / 8;
        int xH = xL / 256;
        xL = xL % 256;
        // Ceiling division into 24-row bands: a height of 50 gives 73 / 24 = 3 bands of 24, 24 and
        // 2 rows.
        int slices = (height + 24 - 1) / 24;
        ArrayList <Byte> bytes = new ArrayList<>();
        // GS v 0 m xL xH yL yH d1...dk
        byte[] rasterHeader = new byte[]{0x1d, 0x76, 0x30, (byte) 0x00, (byte) xL, (byte) xH, 0x18, (byte) 0x00};
        // 根据模式（1 左、2 中、3 右）发出定位指令（ESC $ xL xH）
        int positionMode = (width >= 576) ? 1 : 2;
        // positionMode 1 suppresses ESC $ for images at least 576 dots wide; the offsets below are
        // still worked out from 576 minus the width.
        byte setX0L = 0, setX0H = 0;
        switch (mode) {
            case 1: { // 左
                // 保持 0,0
                break;
            }
            case 2: { // 中
                // Centres in 576 dots: a 300-dot image starts at (576 - 300) / 2 = 138, sent as
                // low byte 138 and high byte 0.
                int pos = (576 - width) / 2;
                setX0L = (byte) (pos % 256);
                setX0H = (byte) (pos / 256);
                break;
            }
            case 3: { // 右
                // Flush right at dot 576: a 300-dot image starts at 276, sent as low byte 20 and
                // high byte 1.
                int pos = (576 - width);
                setX0L = (byte) (pos % 256);
                setX0H = (byte) (pos / 256);
                break;
            }
            default:
                // 保持 0,0
                break;
        }
        byte[] setXAbsolute = new byte[]{0x1b, 0x24, setX0L, setX0H};

        for (int i = 0; i < slices; i++) {
            byte[] slice;
            if (i == slices - 1) {
                int totalBytes = height * xL;
                // Every earlier band is full, so the last starts after i * 24 rows; for height 50
                // and xL 38, i = 2 leaves 1900 - 1824 = 76 bytes, a 2-row band.
                int consumed = i * 24 * xL;
                int remainder = totalBytes - consumed;
                if (remainder <= 0) {
                    rasterHeader[6] = 24;
                    slice = new byte[24 * xL];
                    System.arraycopy(bitmapData, i * 24 * xL, slice, 0, slice.length);
                } else {
                    rasterHeader[6] = (byte) (remainder / xL);
                    slice = new byte[remainder];
                    System.arraycopy(bitmapData, i * 24 * xL, slice, 0, remainder);
                }
            } else {
                slice = new byte[24 * xL];
                System.arraycopy(bitmapData, i * 24 * xL, slice, 0, slice.length);
            }
            // 1) 定位指令按需发送（图像窄于 576 时发送）
            if (positionMode != 1) {
                for (byte b : setXAbsolute) bytes.add(b);
            }
            // 2) 位图头
            for (byte b : rasterHeader) bytes.add(b);
            // 3) 位图数据
            for (byte b : slice) bytes.add(b);
        }
        byte[] results = new byte[bytes.size()];
        for (int i = 0; i < results.length; i++) results[i] = bytes.get(i);
        return results;
    }
    /**
     * Same binarisation, cropping and banding as toPrinterBytes but with no ESC $ command, so mode
     * only picks threshold (2 means dither).
     */
    public final byte[] toPrinterBytesBasic(Bitmap mBitmap, int mode) {
        this.mode = mode;
        Bitmap bitmap = toGrayscale(mBitmap);
        // 不做缩放，保持原始尺寸
        if (mode == 1) {
            bitmap = thresholdBitmap(bitmap);
        } else if (mode == 2) {
            bitmap = ditherBitmap(bitmap);
        } else {
            bitmap = thresholdBitmap(bitmap);
        }

        int tmpwidth = bitmap.getWidth();
        int tmpheight = bitmap.getHeight();


        // 宽度超过 1016 时裁剪到 1016
        if (tmpwidth > 1016) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, 1016, tmpheight);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
// 对齐、打包为 1bpp 位图

        byte[] bitmapData = packBits(pixels, width, height);
        int xL = (width + 7) / 8;
        int xH = xL / 256;
        xL = xL % 256;
        int slices = (height + 24 - 1) / 24;
        ArrayList <Byte> bytes = new ArrayList<>();
        // GS v 0 m xL xH yL yH d1...dk
        byte[] rasterHeader = new byte[]{0x1d, 0x76, 0x30, (byte) 0x00, (byte) xL, (byte) xH, 0x18, (byte) 0x00};

        for (int i = 0; i < slices; i++) {
            byte[] slice;
            if (i == slices - 1) {
                int totalBytes = height * xL;
                int consumed = i * 24 * xL;
                int remainder = totalBytes - consumed;
                if (remainder <= 0) {
                    rasterHeader[6] = 24;
                    slice = new byte[24 * xL];
                    System.arraycopy(bitmapData, i * 24 * xL, slice, 0, slice.length);
                } else {
                    rasterHeader[6] = (byte) (remainder / xL);
                    slice = new byte[remainder];
                    System.arraycopy(bitmapData, i * 24 * xL, slice, 0, remainder);
                }
            } else {
                slice = new byte[24 * xL];
                System.arraycopy(bitmapData, i * 24 * xL, slice, 0, slice.length);
            }
            // 2) 位图头
            for (byte b : rasterHeader) bytes.add(b);
            // 3) 位图数据
            for (byte b : slice) bytes.add(b);
        }
        byte[] results = new byte[bytes.size()];
        for (int i = 0; i < results.length; i++) results[i] = bytes.get(i);
        return results;
    }

    // 简单二值化
    public final Bitmap thresholdBitmap(Bitmap src) {
        // Reads only the red channel as brightness, which works because toGrayscale has already
        // made red, green and blue nearly equal.
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        double sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int gray = (p & 0x00FF0000) >> 16; // R ~= G ~= B
                sum += gray;
            }
        }
        // The mean brightness is the cut-off. With red values 10 and 200 the mean is 105, so 200
        // turns white and 10 black. A uniform image turns all white.
        int avg = (int) (sum / (w * h));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int p = pixels[idx];
                int gray = (p & 0x00FF0000) >> 16;
                int value = gray >= avg ? 255 : 0;
                pixels[idx] = 0xFF000000 | (value << 16) | (value << 8) | value;
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    // 简化的误差扩散抖动
    public final Bitmap ditherBitmap(Bitmap src) {
        // Works on a separate int array of red values, so accumulated error can push entries
        // outside 0 to 255 without clipping.
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] gray = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int p = pixels[idx];
                gray[idx] = (p & 0x00FF0000) >> 16;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int old = gray[idx];
                int nw = old >= 128 ? 255 : 0;
                pixels[idx] = 0xFF000000 | (nw << 16) | (nw << 8) | nw;
                // Error goes 3/8 right, 3/8 down and 1/4 down-right: err = 100 adds 37, 37 and 25.
                // Division truncates toward zero, so err = -55 adds -20, -20 and -13.
                int err = old - nw;
                if (x < w - 1 && y < h - 1) {
                    gray[idx + 1] += err * 3 / 8;
                    gray[idx + w] += err * 3 / 8;
                    gray[idx + w + 1] += err / 4;
                } else if (x == w - 1 && y < h - 1) {
                    gray[idx + w] += err * 3 / 8;
                } else if (x < w - 1 && y == h - 1) {
                    gray[idx + 1] += err / 4;
                }
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    // 1bpp 打包，宽高保持不变，行尾按字节补齐。1=黑点，0=白点
    public final byte[] packBits(int[] pixels, int width, int height) {
        int byteWidth = (width + 7) / 8;
        byte[] data = new byte[byteWidth * height];
        for (int yb = 0; yb < height; yb++) {
            for (int xb = 0; xb < byteWidth * 8; xb++) {
                int x = xb;
                int y = yb;
                if (xb < width) {
                    int c = pixels[y * width + x];
                    int gray = (c & 0x00FF0000) >> 16;
                    // Rows pad to whole bytes (width 10 gives 2 bytes, bits 10 to 15 padding). Any
                    // non-zero red counts as white, with bits set most significant first, so
                    // column 0 is bit 7.
                    boolean isWhite = gray != 0; // 先标记白点，最后整体取反
                    if (isWhite) {
                        int bitIndex = xb % 8;
                        data[xb / 8 + yb * byteWidth] |= (byte) (1 << (7 - bitIndex));
                    }
                } else {
                    // 行尾填充，置为白点（取反后为0）
                    if (xb >= width) {
                        int bitIndex = xb % 8;
                        data[xb / 8 + yb * byteWidth] |= (byte) (1 << (7 - bitIndex));
                    }
                }
            }
        }
        // After inversion only pixels with zero red, the dark dots, are 1; white pixels and
        // padding bits end as 0.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (~data[i]);
        return data;
    }

    /**
     * Draws the source at its own size through a saturation-0 colour matrix onto a new RGB_565
     * bitmap, so later steps can read brightness from red alone.
     */
    public final Bitmap toGrayscale(Bitmap srcBmp) {
        int width = srcBmp.getWidth();

        int height = srcBmp.getHeight();

        Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(dstBmp);

        Paint paint = new Paint();

        ColorMatrix cm = new ColorMatrix();

        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);

        paint.setColorFilter(f);

        canvas.drawBitmap(srcBmp, 0, 0, paint);

        return dstBmp;
    }
}
