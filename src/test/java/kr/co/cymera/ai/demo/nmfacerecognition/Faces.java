package kr.co.cymera.ai.demo.nmfacerecognition;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The two gray 160x160 face crops of the test data, as a bitmap or inside a camera frame. */
class Faces {
    static final int FRAME_WIDTH = 640;
    static final int FRAME_HEIGHT = 480;

    static int[] gray(String name) {
        try {
            BufferedImage image = ImageIO.read(Faces.class.getResourceAsStream("/faces/" + name + ".png"));
            int[] gray = new int[160 * 160];
            image.getRaster().getPixels(0, 0, 160, 160, gray);
            return gray;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Bitmap bitmap(String name) {
        int[] gray = gray(name);
        int[] argb = new int[gray.length];
        for (int i = 0; i < gray.length; i++) {
            argb[i] = 0xFF000000 | (gray[i] << 16) | (gray[i] << 8) | gray[i];
        }
        return Bitmap.createBitmap(argb, 160, 160, Bitmap.Config.ARGB_8888);
    }

    /** An NV21 frame of mid gray with the face in its middle, or with no face for null. */
    static byte[] frame(String name) {
        byte[] nv21 = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        if (name != null) {
            int[] gray = gray(name);
            for (int y = 0; y < 160; y++) {
                for (int x = 0; x < 160; x++) {
                    nv21[(160 + y) * FRAME_WIDTH + 240 + x] = (byte) gray[y * 160 + x];
                }
            }
        }
        return nv21;
    }
}
