/*
 * Shrinks an image file into a target file. The private constructor, reached through the static
 * file method, reads only the source bounds and, for jpg/jpeg names, the EXIF data. compress then
 * decodes the image with a subsampling factor from computeSize and rotates it by the EXIF
 * orientation. It encodes as PNG or JPEG according to the target's extension, at a quality chosen
 * from the network state, and writes the bytes to the target path.
 */
package com.norvario.bld.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.norvario.bld.YHAPP;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

public class Compressor {
    private String srcImg;
    private String tagImg;
    private ExifInterface srcExif;

    private int srcWidth;
    private int srcHeight;

    public static Compressor file(String srcImg, String tagImg) {
        return new Compressor(srcImg, tagImg);
    }

    /**
     * inJustDecodeBounds fills in only the width and height, without allocating pixels. An
     * IOException while reading EXIF just leaves srcExif null, so no rotation is applied later.
     */
    private Compressor(String srcImg, String tagImg) {
        if (isJpeg(srcImg)) {
            try {
                srcExif = new ExifInterface(srcImg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.srcImg = srcImg;
        this.tagImg = tagImg;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(this.srcImg, options);
        srcWidth = options.outWidth;
        srcHeight = options.outHeight;
    }

    /**
     * Returns the written target file, or null if decoding, encoding, creating the parent folder
     * or writing fails. The whole encoded image is held in memory before the file is touched.
     */
    public File compress() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = computeSize();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(srcImg, options);
            bitmap = rotatingImage(bitmap);
            // A failed decode leaves bitmap null; the exception this causes is caught below and
            // null is returned.
            bitmap.compress(format(), getQuality(), baos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if(bitmap != null){
                bitmap.recycle();
            }
        }

        File tempFile = new File(tagImg);

        // An existing target is replaced; whether its deletion succeeded is only logged.
        if (tempFile.exists()) {
            boolean isDelete = tempFile.delete();
            YLog.d("compress", "重复文件" + tagImg + "是否已删除？" + isDelete);
        } else {
            final File parentFile = tempFile.getParentFile();
            if (!parentFile.exists()) {
                if(!parentFile.mkdirs()) {
                    return null;
                }
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tagImg);
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            close(fos);
            close(baos);
        }

        return tempFile;
    }

    // JPEG quality chosen by the network state reported by SystemUtil
    private int getQuality(){
        final int networkState = SystemUtil.getNetworkState(YHAPP.getApp());
        if(networkState == 1){
            return 75;
        }else if(networkState == 4){
            return 65;
        }else if(networkState == 3){
            return 60;
        }else if(networkState == 2){
            return 50;
        }else{
            // Any other state gets a random quality from 50 to 74, since nextInt(25) yields 0 to
            // 24.
            return 50 + new Random().nextInt(25);
        }

    }
    private void close(Closeable closeable){
        if(closeable == null){
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bitmap.compress ignores the quality value for PNG, so getQuality only affects JPEG targets.
     */
    private Bitmap.CompressFormat format() {
        final String name = new File(tagImg).getName();
        if (name.toLowerCase(Locale.CHINA).endsWith("png")) {
            return Bitmap.CompressFormat.PNG;
        } else {
            return Bitmap.CompressFormat.JPEG;
        }
    }

    private boolean isJpeg(String srcImg) {
        String name = new File(srcImg).getName();
        name = name.toLowerCase(Locale.CHINA);
        return name.endsWith("jpeg") || name.endsWith("jpg");
    }

    /**
     * Returns the inSampleSize used for decoding. It overwrites srcWidth and srcHeight: odd sides
     * are rounded up to even, and the values are reordered so that srcWidth holds the short side
     * and scale is at most 1. Example: 3000x4000 gives scale 0.75 and a long side of 4000, which
     * falls in the 1664 to 4990 band, so the size is 2.
     */
    private int computeSize() {
        srcWidth = srcWidth % 2 == 1 ? srcWidth + 1 : srcWidth;
        srcHeight = srcHeight % 2 == 1 ? srcHeight + 1 : srcHeight;

        // short side in srcWidth, long side in srcHeight
        int longSide = Math.max(srcWidth, srcHeight);
        srcWidth = srcWidth > srcHeight ? srcHeight : srcWidth;
        srcHeight = longSide;

        double scale = (double) srcWidth / srcHeight;

        int size;
        if (scale <= 1.0d && scale > 0.5625d) {
            if (srcHeight >= 1664) {
                if (srcHeight >= 1664 && srcHeight < 4990) {
                    size = 2;
                } else if (srcHeight >= 4990 && srcHeight < 10240) {
                    size = 4;
                } else {
                    size = srcHeight / 1280 == 0 ? 1 : srcHeight / 1280;
                }
            } else {
                size = 1;
            }
        } else if (scale <= 0.5625d && scale > 0.5d) {
            size = srcHeight / 1280 == 0 ? 1 : srcHeight / 1280;
        } else {
            // Narrower images: srcHeight / (1280 / scale) equals the short side over 1280, rounded
            // up, e.g. 2000x12000 gives ceil(12000 / 7680) = 2.
            size = (int) Math.ceil(srcHeight / (1280d / scale));
        }

        return size;
    }

    /**
     * Rotates only for EXIF orientations 90, 180 and 270; any other value, including flips, leaves
     * the angle at 0.
     */
    private Bitmap rotatingImage(Bitmap bitmap) {
        if (srcExif == null){
            return bitmap;
        }

        Matrix matrix = new Matrix();

        int angle = 0;
        final int orientation = srcExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }

        matrix.postRotate(angle);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
