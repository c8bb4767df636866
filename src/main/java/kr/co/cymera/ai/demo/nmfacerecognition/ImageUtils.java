/*
 * Converts Android bitmaps into reduced forms for face processing and moves images between bitmaps
 * and OpenCV matrices for native routines. subsample averages, keeps the last pixel of, or takes
 * the maximum over blocks of a bitmap, and scaledSubsample draws each block as one pixel colored
 * by getColor. get8bitColor packs each pixel's top two bits per channel into a byte, and getImage
 * with getColor(byte) expands those bytes back. crop, getFaceHogFeature and the int-angle rotate
 * copy the bitmap into a Mat, call a native method on its address, read the result back and
 * release every Mat. The static block loads the native libraries these methods need.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class ImageUtils {

    /**
     * Type codes pick a branch in getColor(int, int[]); any other value returns 0, which is fully
     * transparent black.
     */
    public static final int TYPE_8BIT_RGB = 80;
    public static final int TYPE_8BIT_RED = 81;
    public static final int TYPE_8BIT_GREEN = 82;
    public static final int TYPE_8BIT_BLUE = 83;
    public static final int TYPE_8BIT_GRAY = 84;

    public static final int TYPE_32BIT_GRAY_LIGHTNESS = 40;
    public static final int TYPE_32BIT_GRAY_AVERAGE = 41;
    public static final int TYPE_32BIT_GRAY_LUMINOSITY = 42;

    public static final int TYPE_32BIT_RED = 31;
    public static final int TYPE_32BIT_GREEN = 34;
    public static final int TYPE_32BIT_BLUE = 37;

    /**
     * Method codes for subsample; any value other than LAST_PIX or AVG takes the MAX path.
     */
    public static final int METHOD_SUBSAMPLE_LAST_PIX = 0;
    public static final int METHOD_SUBSAMPLE_AVG = 1;
    public static final int METHOD_SUBSAMPLE_MAX = 2;

    /**
     * Builds an x by y ARGB bitmap whose pixel i sits at column i%x, row i/x, matching subsample's
     * row-major cell order; with x=4, cell 9 lands at (1, 2).
     */
    public static Bitmap scaledSubsample(int method, int type, int x, int y, Bitmap bitmap) {
        Bitmap cutProfile;

        cutProfile = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
        int[][] subsample = subsample(method, x, y, bitmap);
        for( int i = 0; i < subsample.length; i++ ) {
            cutProfile.setPixel(i%x, i/x, getColor(type, subsample[i]));
        }
        return cutProfile;
    }

    public static int[][] subsample(int method, int x, int y, Bitmap bitmap) {
        int[][] subsample = new int[x * y][3];
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each cell covers widthUnit by heightUnit source pixels, by integer division; when the
        // bitmap is narrower than x the unit is forced to 1 so there is no division by zero, and
        // cells past the bitmap width stay 0.
        int widthUnit = width / x != 0 ? width / x : 1;
        int heightUnit = height / y != 0 ? height / y : 1;
        for( int h = 0; h < height; h++ ) {
            for( int w = 0; w < width; w++ ) {
                int xIndex = w / widthUnit;
                int yIndex = h / heightUnit;
                // Leftover edge pixels are dropped: width 100 with x=32 gives unit 3, so columns
                // 96 to 99 map to xIndex 32 and are skipped.
                if( xIndex >= x || yIndex >= y ) {
                    continue;
                }
                int pixel = bitmap.getPixel(w, h);
                int pixIndex = yIndex * x + xIndex;
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // method
                if( pixIndex < subsample.length ) {
                    // Pixels are visited in row order, so the value left in a cell comes from its
                    // bottom-right source pixel.
                    if( method == METHOD_SUBSAMPLE_LAST_PIX ) {
                        subsample[pixIndex][0] = r;
                        subsample[pixIndex][1] = g;
                        subsample[pixIndex][2] = b;
                    } else if( method == METHOD_SUBSAMPLE_AVG ) {
                        subsample[pixIndex][0] += r;
                        subsample[pixIndex][1] += g;
                        subsample[pixIndex][2] += b;
                    } else {
                        // Cells start at 0, so the running maximum needs no separate first-pixel
                        // case.
                        subsample[pixIndex][0] = Math.max(subsample[pixIndex][0], r);
                        subsample[pixIndex][1] = Math.max(subsample[pixIndex][1], g);
                        subsample[pixIndex][2] = Math.max(subsample[pixIndex][2], b);
                    }
                }
            }
        }

        // Sums are divided by the full cell area; a 3 by 3 block of 255 sums to 2295, and 2295 / 9
        // = 255.
        if( method == METHOD_SUBSAMPLE_AVG ) {
            for( int i = 0; i < subsample.length ; i++ ) {
                subsample[i][0] = subsample[i][0] / (widthUnit * heightUnit);
                subsample[i][1] = subsample[i][1] / (widthUnit * heightUnit);
                subsample[i][2] = subsample[i][2] / (widthUnit * heightUnit);
            }
        }

        return subsample;
    }

    /**
     * rgb holds red, green and blue in 0..255 as produced by subsample; every branch returns an
     * opaque color.
     */
    public static int getColor(int type, int[] rgb) {
        int color = 0;
        if( type == TYPE_32BIT_GRAY_LIGHTNESS ) {
            int max = Math.max(Math.max(rgb[0], rgb[1]), rgb[2]);
            int min = Math.min(Math.min(rgb[0], rgb[1]), rgb[2]);
            int lightness = (min + max) / 2;
            color = 0xff000000 | (lightness << 16) | (lightness << 8) | lightness;
        } else if( type == TYPE_32BIT_GRAY_AVERAGE ) {
            int average = (rgb[0] + rgb[1] + rgb[2]) / 3;
            color = 0xff000000 | (average << 16) | (average << 8) | average;
        } else if( type == TYPE_32BIT_GRAY_LUMINOSITY ) {
            // Weighted sum of the channels truncated to int; rgb (200, 100, 50) gives 59.8 + 58.7
            // + 5.7 = 124.2, so gray 124.
            int luminosity = (int)(0.299* rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]);
            color = 0xff000000 | (luminosity << 16) | (luminosity << 8) | luminosity;
        } else if( type == TYPE_32BIT_RED ) {
            int i = (int)(0.299* rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]);
            // The tinted types brighten one channel by 50 above the luminosity, capped at 255;
            // luminosity 124 gives red 174 with green and blue 124.
            int r = Math.min(i + 50, 255);
            color = 0xff000000 | (r << 16) | (i << 8) | i;
        } else if( type == TYPE_32BIT_GREEN ) {
            int i = (int)(0.299* rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]);
            int g = Math.min(i + 50, 255);
            color = 0xff000000 | (i << 16) | (g << 8) | i;
        } else if( type == TYPE_32BIT_BLUE ) {
            int i = (int)(0.299* rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]);
            int b = Math.min(i + 50, 255);
            color = 0xff000000 | (i << 16) | (i << 8) | b;
        } else if( type == TYPE_8BIT_RGB ) {
            // Keeps the top two bits and spreads them over 0, 85, 170 and 255; 200 >> 6 is 3,
            // giving 255, and 100 >> 6 is 1, giving 85.
            int r = (rgb[0] >> 6) % 4 * 85;
            int g = (rgb[1] >> 6) % 4 * 85;
            int b = (rgb[2] >> 6) % 4 * 85;
            color = 0xff000000 | (r << 16) | (g << 8) | b;
        } else if( type == TYPE_8BIT_RED) {
            int r = (rgb[0] >> 6) % 4 * 85;
            color = 0xff000000 | (r << 16);
        } else if( type == TYPE_8BIT_GREEN ) {
            int g = (rgb[1] >> 6) % 4 * 85;
            color = 0xff000000 | (g << 8);
        } else if( type == TYPE_8BIT_BLUE ) {
            int b = (rgb[2] >> 6) % 4 * 85;
            color = 0xff000000 | b;
        } else if( type == TYPE_8BIT_GRAY ) {
            int r = (rgb[0] >> 6) % 4 * 85;
            int g = (rgb[1] >> 6) % 4 * 85;
            int b = (rgb[2] >> 6) % 4 * 85;
            int average = (r + g + b) / 3;
            color = 0xff000000 | (average << 16) | (average << 8) | average;
        }
        return color;
    }

    /**
     * Expands a byte laid out by get8bitColor as bits 5-4 red, 3-2 green and 1-0 blue. Each shift
     * pair moves one field to the low bits and % 4 drops the higher fields: 54 (binary 110110)
     * gives red 3, green 13 % 4 = 1 and blue 2, so 255, 85 and 170.
     */
    public static int getColor(byte grayScale) {
        int r = (((grayScale << 2) >> 6) % 4 * 85);
        int g = (((grayScale << 4) >> 6) % 4 * 85);
        int b = (((grayScale << 6) >> 6) % 4 * 85);
        int color = 0xff000000 | (r << 16) | (g << 8) | b;
        return color;
    }

    public static byte[] get8bitColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] bytes = new byte[bitmap.getWidth() * bitmap.getHeight()];
        int pos = 0;

        for( int h = 0; h < height; h++ ) {
            for( int w = 0; w < width; w++ ) {
                int pixel = bitmap.getPixel(w, h);
                // Packs the top two bits of each channel into one byte, row by row; pixel (200,
                // 100, 50) becomes 3<<4 | 1<<2 | 0 = 52.
                int r = ((pixel >> 16) & 0xff) >> 6 << 4;
                int g = ((pixel >> 8) & 0xff) >> 6 << 2;
                int b = (pixel & 0xff) >> 6;
                bytes[pos] = (byte)(r | g | b);
                pos++;
            }
        }

        return bytes;
    }

    /**
     * Inverse of get8bitColor: bytes are read row-major and wrapped at width, so bytes.length
     * should equal width * height.
     */
    public static Bitmap getImage(byte[] bytes, int width, int height) {
        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for( int pos = 0; pos < bytes.length; pos++ ) {
            bitmap.setPixel(pos%width, pos/width, getColor(bytes[pos]));
        }
        return bitmap;
    }

    public static Bitmap resize(Bitmap src, int width, int height) {
        return Bitmap.createScaledBitmap(src, width, height, false);
    }

    /**
     * Rotates about the origin; createBitmap translates the result to fit the rotated bounds, so
     * 90 degrees swaps width and height.
     */
    public static Bitmap rotate(Bitmap src, float angle) {
        Bitmap rot;
        Matrix mat = new Matrix();
        mat.postRotate(angle);
        rot = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
        return rot;
    }

    public static Bitmap flipH(Bitmap src) {
        Bitmap mirror;
        Matrix mat = new Matrix();
        // Scaling by -1 in x about the center mirrors the image left to right in place.
        mat.postScale(-1, 1, src.getWidth() / 2f, src.getHeight() / 2f);
        mirror = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
        return mirror;
    }

    /**
     * Rotation comes first and the flip is applied to the rotated image; flip 0 mirrors
     * horizontally and any other value mirrors vertically.
     */
    public static Bitmap rotateFlip(Bitmap src, float angle, int flip) {
        Bitmap rot;
        Matrix mat = new Matrix();
        mat.postRotate(angle);
        if( flip == 0 ) {
            mat.postScale(-1, 1, src.getWidth() / 2f, src.getHeight() / 2f);
        } else {
            mat.postScale(1, -1, src.getWidth() / 2f, src.getHeight() / 2f);
        }
        rot = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
        return rot;
    }

    /**
     * The native crop fills dst from the source Mat, and the result is copied into a new bitmap
     * before both Mats are released, since matToBitmap still needs dst.
     */
    public static Bitmap crop(Bitmap src, int x, int y, int cropWidth, int cropHeight) {
        Bitmap bitmap;
        Mat srcMat = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Utils.bitmapToMat(src, srcMat);
        Mat dst = new Mat(cropWidth, cropHeight, srcMat.type());
        crop(srcMat.getNativeObjAddr(), dst.getNativeObjAddr(), x, y, cropWidth, cropHeight);
        bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, bitmap);
        srcMat.release();
        dst.release();
        return bitmap;
    }

    public static void yuv420ToGrayScale(int[] pixels, byte[] data, int width, int height) {

        // Use the Y (luma) plane as opaque gray pixels
        final int frameSize = width * height;

        // pixels must hold at least width * height entries; & 0xFF stops a luma byte such as 200
        // from turning into a negative int.
        for (int i = 0; i < frameSize; i++) {
            int gray = data[i] & 0xFF;
            pixels[i] = 0xFF000000 | (gray<<16) | (gray<<8) | gray;

        }
    }

    public static byte[] getFaceHogFeature(Bitmap src) {
        // HOG feature vector of 256 bytes
        byte[] ret = new byte[256];
        Mat srcMat = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC4);
        Utils.bitmapToMat(src, srcMat);
        // dst is a 32 by 32 working Mat for the native hog call, and features receives one row of
        // 256 single-channel bytes that get copies into ret.
        Mat dst = new Mat(32, 32, srcMat.type());
        Mat features = new Mat(1, 256, CvType.CV_8UC1);
        hog(srcMat.getNativeObjAddr(), dst.getNativeObjAddr(), features.getNativeObjAddr());
        features.get(0, 0, ret);
        srcMat.release();
        dst.release();
        features.release();
        return ret;
    }

    public static Bitmap rotate(Bitmap src, int rotation) {
        // rotate bitmap
        Bitmap ret;
        Mat srcMat = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC3);
        Utils.bitmapToMat(src, srcMat);
        // dst starts empty and the native call sizes it, so the output bitmap is created from
        // dst's columns and rows only after the call.
        Mat dst = new Mat();
        rotate(srcMat.getNativeObjAddr(), dst.getNativeObjAddr(), rotation);
        ret = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, ret);
        srcMat.release();
        dst.release();
        return ret;
    }

    /**
     * Writes a JPEG at quality 90 under the public Pictures folder, adding the current time in
     * milliseconds to the name so repeated saves do not collide. The absolute path is returned
     * whether or not the write succeeded; failures are only logged.
     */
    public static String saveImage(String folderName, String imgName, Bitmap bitmap) {
        String ExternalStorageDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        String targetPath = ExternalStorageDirectoryPath + "/" + folderName;
        File targetFolder = new File(targetPath);
        targetFolder.mkdirs();
        String fileName = imgName + System.currentTimeMillis() + ".jpg";
        File saveFile = new File(targetFolder, fileName);
        if(saveFile.exists()) saveFile.delete();
        try (FileOutputStream out = new FileOutputStream(saveFile)) {
            // 비트맵을 JPEG파일로 변환
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ImageUtils", "saveImage", e);
        }
        return saveFile.getAbsolutePath();
    }

    static {
        // Runs when the class loads, so both libraries are present before any native method below
        // is called.
        System.loadLibrary("native-lib");
        System.loadLibrary("opencv_java3");
    }

    /**
     * Implemented in the loaded native library; the long arguments are Mat native addresses, as
     * the callers above pass them.
     */
    public static native void crop(long srcAddr, long dstAddr, int x, int y, int width, int height);
    public static native void getFace(long matAddr, long matAddr2, int i, int i1, int i2, int i3);
    public static native void clahe(long matAddr, long matAddr2);
    public static native void rotateAndHE(long matAdd, long matAddr2, int i);
    public static native void hog(long srcAddr, long dstAddr, long featuresAddr);
    public static native void rotate(long srcAddr, long dstAddr, int rotation);

}
