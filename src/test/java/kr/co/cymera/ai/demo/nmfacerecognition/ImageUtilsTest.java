/*
 * Robolectric unit tests of ImageUtils on small bitmaps, built in the test or from the face crops
 * in Faces. They cover the HOG feature, cropping, rotation, grayscale conversion from YUV, the
 * three subsample modes, and packing colors to bytes and back.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    /**
     * Bytes are read unsigned, so 0x10 and 0xF0 differ by 224, not by 32 as signed values would.
     */
    private static int l1(byte[] a, byte[] b) {
        int distance = 0;
        for (int i = 0; i < a.length; i++) {
            distance += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
        }
        return distance;
    }

    @Test
    public void hogFeatureIsStableForOneFaceAndFarForAnother() {
        // The feature of a 60x60 crop is 256 bytes, equal on a repeat call, and more than 9500
        // away from face b's feature.
        byte[] a = ImageUtils.getFaceHogFeature(ImageUtils.crop(Faces.bitmap("a"), 50, 60, 60, 60));
        assertEquals(256, a.length);
        assertArrayEquals(a, ImageUtils.getFaceHogFeature(ImageUtils.crop(Faces.bitmap("a"), 50, 60, 60, 60)));
        byte[] b = ImageUtils.getFaceHogFeature(ImageUtils.crop(Faces.bitmap("b"), 50, 60, 60, 60));
        int distance = l1(a, b);
        assertTrue("distance " + distance, distance > 9500);
    }

    @Test
    public void cropReturnsTheRegionsPixels() {
        Bitmap face = Faces.bitmap("a");
        // The arguments are x, y, width and height, so each crop pixel equals the source pixel
        // shifted by 30 and 40.
        Bitmap crop = ImageUtils.crop(face, 30, 40, 20, 10);
        assertEquals(20, crop.getWidth());
        assertEquals(10, crop.getHeight());
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                assertEquals(face.getPixel(30 + x, 40 + y), crop.getPixel(x, y));
            }
        }
    }

    @Test
    public void rotateTurnsAFrameClockwise() {
        Bitmap frame = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF000000);
        frame.setPixel(0, 0, 0xFFFF0000);
        // A clockwise quarter turn makes the 6x4 frame 4x6 and moves the top-left pixel to the
        // top-right, at x 3.
        Bitmap turned = ImageUtils.rotate(frame, 1);
        assertEquals(4, turned.getWidth());
        assertEquals(6, turned.getHeight());
        assertEquals(0xFFFF0000, turned.getPixel(3, 0));
        assertEquals(0xFF000000, turned.getPixel(0, 0));
    }

    @Test
    public void pixelRules() {
        int[] pixels = new int[4];
        // Only the first four bytes, the Y plane of a 2x2 frame, are read. Each becomes an opaque
        // gray with that value in all three channels, so 200 gives 0xFFC8C8C8.
        ImageUtils.yuv420ToGrayScale(pixels, new byte[]{0, 127, (byte) 200, (byte) 255, 9, 9}, 2, 2);
        assertArrayEquals(new int[]{0xFF000000, 0xFF7F7F7F, 0xFFC8C8C8, 0xFFFFFFFF}, pixels);

        // 5x4 into 2x2 cells of 2x2: the fifth column lies outside every cell
        Bitmap bitmap = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000);
        bitmap.setPixel(0, 0, 0xFF400000);
        bitmap.setPixel(1, 1, 0xFF800000);
        bitmap.setPixel(4, 0, 0xFFFFFFFF);
        // Cell [0][0] averages the red values 0x40, 0x80 and two zeros to 48, and the white pixel
        // in column 4 falls in no cell. MAX and LAST_PIX both give 0x80, the brightest and the
        // last pixel of that cell.
        int[][] average = ImageUtils.subsample(ImageUtils.METHOD_SUBSAMPLE_AVG, 2, 2, bitmap);
        assertEquals((0x40 + 0x80) / 4, average[0][0]);
        assertEquals(0, average[1][0]);
        assertEquals(0x80, ImageUtils.subsample(ImageUtils.METHOD_SUBSAMPLE_MAX, 2, 2, bitmap)[0][0]);
        assertEquals(0x80, ImageUtils.subsample(ImageUtils.METHOD_SUBSAMPLE_LAST_PIX, 2, 2, bitmap)[0][0]);

        assertEquals(0xFFFFDCDC, ImageUtils.getColor(ImageUtils.TYPE_32BIT_RED, new int[]{220, 220, 220}));
        // An unknown type gives 0.
        assertEquals(0, ImageUtils.getColor(-1, new int[]{1, 2, 3}));

        Bitmap colors = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        colors.setPixel(0, 0, 0xFFFF0055);
        colors.setPixel(1, 0, 0xFF00AAFF);
        byte[] packed = ImageUtils.get8bitColor(colors);
        // Each pixel packs into one byte, and getImage restores both colors exactly.
        assertArrayEquals(new byte[]{0x31, 0x0B}, packed);
        Bitmap unpacked = ImageUtils.getImage(packed, 2, 1);
        assertEquals(0xFFFF0055, unpacked.getPixel(0, 0));
        assertEquals(0xFF00AAFF, unpacked.getPixel(1, 0));
    }
}
