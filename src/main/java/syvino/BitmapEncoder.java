/*
 * Turns an Android bitmap into ESC/POS printer bytes. encodeBitmap converts the pixels to
 * luminance, dithers them to black and white and packs each row into bytes, storing height and
 * rowBytes on the instance. encodeImage must follow on the same instance, because it walks the
 * packed data using those two fields. It splits rows into raster blocks built by buildRasterImage
 * and into long blank runs turned into paper feeds by buildFeedCommands, and concat joins the
 * pieces. trimLeft and trimRight carry the byte column range of the current block and are reset by
 * buildRasterImage after each block.
 */
package syvino;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class BitmapEncoder {
    /**
     * Row count and bytes per row of the last encodeBitmap result; encodeImage depends on both.
     */
    public int height = 0;
    public int rowBytes = 0;
    /**
     * Byte column range of the raster block being gathered; buildRasterImage copies columns
     * trimLeft to trimRight inclusive and then zeroes both.
     */
    public int trimLeft = 0;
    public int trimRight = 0;

    public BitmapEncoder() {
    }

    /**
     * Returns rowBytes * height bytes with one bit per pixel, or null if anything throws.
     */
    public final byte[] encodeBitmap(Bitmap bitmap) {
        final int PIXEL_THRESHOLD = 128;
        final double RED_COEFFICIENT = 0.29891;
        final double GREEN_COEFFICIENT = 0.58661;
        final double BLUE_COEFFICIENT = 0.11448;
        final double ERROR_RIGHT = 0.4375;
        final double ERROR_BELOW = 0.3125;
        final double ERROR_BELOW_LEFT = 0.1875;
        final double ERROR_BELOW_RIGHT = 0.0625;

        int width = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        try {
            // Rounds the width up to whole bytes, so 10 pixels need (10+7)>>3 = 2 bytes.
            int bytesPerRow = (width + 7) >> 3;
            height = imageHeight;
            rowBytes = bytesPerRow;

            int pixelCount = width * imageHeight;
            byte[] outputData = new byte[bytesPerRow * imageHeight];
            int[] pixels = new int[pixelCount];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, imageHeight);

            // Convert every pixel to its luminance
            int pd = 0;
            int od = 0;
            while (pd < pixelCount) {
                int color = pixels[pd];
                int x = od + 1;
                int l = Color.red(color);
                // Weighted sum of red, green and blue, with weights adding up to 1, written back
                // into the same array as 0 to 255. Pure red (255,0,0) becomes 76.
                pixels[od] = (byte) (int) (l * RED_COEFFICIENT + Color.green(color) * GREEN_COEFFICIENT + Color.blue(color) * BLUE_COEFFICIENT) & 0xFF;
                pd++;
                od = x;
            }

            // Error-diffusion dithering to pure black and white
            int index = 0;
            for (int y = 0; y < imageHeight; y++) {
                int errorAccumulator = 0;
                for (int x = 0; x < width; ++x) {
                    // Floyd–Steinberg diffusion spreads the rounding error 7/16 right, 5/16 below,
                    // 3/16 below-left and 1/16 below-right, only onto pixels not yet visited. A
                    // pixel of 100 becomes 0 with error 100 and adds 43, 31, 18 and 6. A pixel of
                    // 200 becomes 255 with error -55 and adds -24 to the right, since the int cast
                    // truncates toward zero.
                    if (pixels[index] > PIXEL_THRESHOLD) {
                        errorAccumulator = pixels[index] - 255;
                        pixels[index] = 255;
                    } else {
                        errorAccumulator = pixels[index] - 0;
                        pixels[index] = 0;
                    }
                    // The edge checks keep diffusion inside the row and the image; neighbours may
                    // leave the 0 to 255 range until they are themselves thresholded.
                    if (x < width - 1)
                        pixels[index + 1] += (int) (errorAccumulator * ERROR_RIGHT);
                    if (y < imageHeight - 1) {
                        if (x > 0)
                            pixels[index + width - 1] += (int) (errorAccumulator * ERROR_BELOW_LEFT);
                        pixels[index + width] += (int) (errorAccumulator * ERROR_BELOW);
                        if (x < width - 1)
                            pixels[index + width + 1] += (int) (errorAccumulator * ERROR_BELOW_RIGHT);
                    }
                    ++index;
                }
            }

            // Pack eight pixels per byte, leftmost pixel in the highest bit; dark pixels set the bit
            int byteOffset = 0;
            for (int initialOffset = 0; initialOffset < imageHeight; initialOffset++) {
                int outputIndex = initialOffset * rowBytes;
                int initialByte = 0;
                for (int i = 0; i < width; ++i) {
                    int bitPosition = i & 7;
                    // After dithering every pixel is 0 or 255, so this test only selects black
                    // pixels. 128 >> bitPosition is the mask, so x = 9 sets 0x40 in the row's
                    // second byte.
                    if (pixels[byteOffset + i] <= PIXEL_THRESHOLD) {
                        initialByte |= PIXEL_THRESHOLD >> bitPosition;
                    }
                    // A partial last byte is flushed at the row end with its unused low bits zero,
                    // so each row starts on a byte boundary at initialOffset * rowBytes.
                    if (bitPosition == 7 || i == width - 1) {
                        outputData[outputIndex++] = (byte) (initialByte & 255);
                        initialByte = 0;
                    }
                }
                byteOffset += width;
            }

            return outputData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the list's size is used: each command covers up to 240 rows and the last carries the
     * remainder, so 300 blank rows give feeds of 240 and 60.
     */
    public final byte[] buildFeedCommands(List list) {
        try {
            int feedCommandListCapacity = list.size();
            ArrayList feedCommands = new ArrayList();
            int index = 0;
            // ESC J n: paper feed, at most 240 dots per command
            while (index < feedCommandListCapacity) {
                byte[] commandBuffer = new byte[]{(byte) 27, (byte) 74, (byte) 0};
                if (feedCommandListCapacity - index > 240) {
                    // (byte) -16 is 0xF0, which the printer reads as 240.
                    commandBuffer[2] = (byte) -16;
                } else {
                    commandBuffer[2] = (byte) (feedCommandListCapacity - index);
                }
                feedCommands.add(commandBuffer);
                index += 240;
            }
            return concat(feedCommands);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Lays out rows in blocks of at most 2300, each after an 8-byte header, copying only the
     * trimmed columns of each row. For 5000 rows 3 bytes wide there are blocks of 2300, 2300 and
     * 400 rows, and 3*8 + 3*5000 = 15024 bytes.
     */
    public final byte[] buildRasterImage(List list) {
        try {
            int imageWidth = (this.trimRight - this.trimLeft) + 1;
            int totalRows = list.size();
            int chunkCount = totalRows % 2300 > 0 ? totalRows / 2300 + 1 : totalRows / 2300;
            byte[] result = new byte[chunkCount * 8 + imageWidth * totalRows];
            int offset = 0;
            int nextChunk;
            for (int rowIndex = 0; rowIndex < totalRows; rowIndex = nextChunk) {
                nextChunk = rowIndex + 2300;
                int chunkSize;
                if (nextChunk < totalRows) {
                    chunkSize = 2300;
                } else {
                    chunkSize = totalRows - rowIndex;
                }
                // GS v 0 header: width in bytes and row count, low byte first
                int headerOffset = rowIndex * imageWidth + offset * 8;
                result[headerOffset] = (byte) 29;
                result[headerOffset + 1] = (byte) 118;
                result[headerOffset + 2] = (byte) 48;
                result[headerOffset + 3] = (byte) 0;
                result[headerOffset + 4] = (byte) (imageWidth % 256);
                result[headerOffset + 5] = (byte) (imageWidth / 256);
                result[headerOffset + 6] = (byte) (chunkSize % 256);
                result[headerOffset + 7] = (byte) (chunkSize / 256);
                for (; rowIndex < nextChunk && rowIndex < totalRows; rowIndex++) {
                    // Each row contributes imageWidth bytes starting at byte column trimLeft.
                    System.arraycopy(list.get(rowIndex), this.trimLeft, result, rowIndex * imageWidth + offset * 8 + 8, imageWidth);
                }
                offset++;
            }
            // Zeroed so the next block starts its range afresh.
            this.trimLeft = 0;
            this.trimRight = 0;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Needs height and rowBytes from encodeBitmap; returns the joined command bytes, or null on
     * failure.
     */
    public final byte[] encodeImage(byte[] bitmapData) {
        try {
            ArrayList chunkBuffer = new ArrayList<>();
            ArrayList rowBuffer = new ArrayList<>();
            ArrayList blankLineBuffer = new ArrayList<>();
            for (int row = 0; row < height; row++) {
                int rowOffset = row * rowBytes;
                byte[] rowData = new byte[rowBytes];
                boolean isBlankRow = true;
                int trimLeftIndex = 0;
                int trimRightIndex = 0;
                for (int i4 = 0; i4 < rowBytes; i4++) {
                    byte currentByte = bitmapData[rowOffset + i4];
                    // A row with any non-zero byte has dots to print; trimRightIndex ends at its
                    // last non-zero byte.
                    if (currentByte != 0) {
                        if (i4 == 0) {
                            trimLeftIndex = 0;
                        } else if (trimLeftIndex > trimRightIndex) {
                            trimLeftIndex = trimRightIndex;
                        }
                        trimRightIndex = i4;
                        isBlankRow = false;
                    }
                    rowData[i4] = currentByte;
                }
                if (isBlankRow) {
                    blankLineBuffer.add(rowData);
                } else {
                    // The block's range only widens: the right edge keeps the larger of the stored
                    // and current values, so one header width fits every row in the block.
                    if (this.trimLeft != 0 && this.trimLeft < trimLeftIndex) {
                        trimLeftIndex = this.trimLeft;
                    }
                    this.trimLeft = trimLeftIndex;
                    if (this.trimRight >= trimRightIndex) {
                        trimRightIndex = this.trimRight;
                    }
                    this.trimRight = trimRightIndex;
                    // Long blank runs become paper feeds, short ones stay in the image
                    int blankChunkSize = blankLineBuffer.size();
                    if (blankChunkSize > 0) {
                        // For example, 30 blank rows flush the rows gathered so far as a raster
                        // block and add a feed of 30. A new block then starts from the current
                        // row's range, restored because buildRasterImage zeroed it. Runs of 24 or
                        // fewer stay as blank image rows.
                        if (blankChunkSize > 24) {
                            if (rowBuffer.size() > 0) {
                                chunkBuffer.add(buildRasterImage(rowBuffer));
                            }
                            chunkBuffer.add(buildFeedCommands(blankLineBuffer));
                            this.trimLeft = trimLeftIndex;
                            this.trimRight = trimRightIndex;
                            rowBuffer = new ArrayList<>();
                        } else {
                            rowBuffer.addAll(blankLineBuffer);
                        }
                        blankLineBuffer = new ArrayList<>();
                    }
                    rowBuffer.add(rowData);
                }
            }
            // More than 24 trailing blank rows become a feed; otherwise they join the final raster
            // block, which is built even when empty and then yields zero bytes.
            int lastChunkSize = blankLineBuffer.size();
            if (lastChunkSize > 0) {
                if (lastChunkSize > 24) {
                    if (rowBuffer.size() > 0) {
                        chunkBuffer.add(buildRasterImage(rowBuffer));
                    }
                    chunkBuffer.add(buildFeedCommands(blankLineBuffer));
                } else {
                    rowBuffer.addAll(blankLineBuffer);
                    chunkBuffer.add(buildRasterImage(rowBuffer));
                }
            } else {
                chunkBuffer.add(buildRasterImage(rowBuffer));
            }
            return concat(chunkBuffer);
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Sums the lengths first so the result is allocated once, then copies each array in list
     * order.
     */
    public final byte[] concat(List list) {
        int totalSize = 0;
        for (byte[] byteBuffer : (List<byte[]>) list) {
            totalSize += byteBuffer.length;
        }
        byte[] concatenatedBytes = new byte[totalSize];
        int position = 0;
        for (byte[] byteBuffer : (List<byte[]>) list) {
            System.arraycopy(byteBuffer, 0, concatenatedBytes, position, byteBuffer.length);
            position += byteBuffer.length;
        }
        return concatenatedBytes;
    }
}
