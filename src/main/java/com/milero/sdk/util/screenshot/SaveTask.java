/*
 * Turns one captured Image into a Bitmap on a background thread, writes it as a PNG named by the
 * current second in the external storage root, and returns the bitmap unless the pixels could not
 * be read or the write hit an I/O error. The row-stride handling lets a padded image buffer be
 * copied straight into a Bitmap and then cropped. Once the task ends, onPostExecute runs on the
 * main thread and releases the surface held in ScreenShot.surface.
 */
package com.milero.sdk.util.screenshot;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveTask extends AsyncTask<Image, Void, Bitmap> {
    /** 创建file */
    private String createFilePath() {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        // The name changes only once per second, and Locale.US keeps the digits ASCII whatever the
        // device locale is.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return filePath + fileName + ".png";
    }

    @Override
    public Bitmap doInBackground(Image... images) {
        // A null or empty argument list, or a null first image, yields null and writes nothing.
        if (images == null || images.length < 1 || images[0] == null) {
            return null;
        }

        Bitmap result = null;
        Bitmap captured = null;
        Image image = images[0];
        int width;
        int height;
        try {
            width = image.getWidth();
            height = image.getHeight();
        } catch (IllegalStateException e) {
            // 图像已关闭时直接返回
            return null;
        }
        try {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            // 填充像素步幅。步幅是从一个像素到下一个像素的距离，以字节为单位。
            int pixelStride = planes[0].getPixelStride();
            // 每一行之间填充字节。
            int rowStride = planes[0].getRowStride();
            // Worked example: width 1080, pixelStride 4, rowStride 4352 gives rowPadding 4352 -
            // 4320 = 32, so the bitmap is 1080 + 32/4 = 1088 pixels wide. Its 1088 * 4 = 4352
            // bytes per row match the buffer's row layout, which lets copyPixelsFromBuffer read
            // each row in place before the crop removes the extra 8 columns.
            int rowPadding = rowStride - pixelStride * width;
            // 用rowPadding创建bitmap。
            captured = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            captured.copyPixelsFromBuffer(buffer);
            // 裁剪去掉多余的宽度
            captured = Bitmap.createBitmap(captured, 0, 0, width, height);
        } finally {
            // Closing in finally returns the image even when decoding throws; width and height
            // were read before this because they throw IllegalStateException once the image is
            // closed.
            image.close();
        }

        File fileImage = null;
        FileOutputStream out = null;
        try {
            if (null != captured) {
                String filePath = createFilePath();
                fileImage = new File(filePath);
                // If a file with the same second-resolution name already exists, nothing is
                // written, but fileImage stays set, so the bitmap is still returned.
                if (!fileImage.exists()) {
                    fileImage.createNewFile();
                    out = new FileOutputStream(fileImage);
                    captured.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }
            }
        } catch (IOException e) {
            fileImage = null;
        } catch (Throwable e) {
            // For any other failure the bitmap is recycled before the error is rethrown, so its
            // pixel memory is not left behind.
            if (captured != null && !captured.isRecycled()) {
                captured.recycle();
            }
            throw e;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // The saved bitmap is returned; it is recycled only when no file was written.
        if (null == fileImage && captured != null && !captured.isRecycled()) {
            captured.recycle();
            captured = null;
        }
        if (null != fileImage) {
            result = captured;
        }
        return result;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Releases the shared surface only while it is still valid, so a second release is never
        // attempted.
        if (ScreenShot.surface.isValid()) {
            ScreenShot.surface.release();
        }
    }
}
