/*
 * Holds a single permission name string, reached as Manifest.permission.MEDIA_CONTENT_CONTROL.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

public final class Manifest {
    public final static class permission {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
