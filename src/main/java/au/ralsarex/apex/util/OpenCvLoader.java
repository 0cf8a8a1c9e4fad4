/*
 * Loads OpenCV's native library through JavaCPP so that OpenCV classes have their native code.
 */
package au.ralsarex.apex.util;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCvLoader {
    public static void loadOpenCv() {
        Loader.load(opencv_java.class);
    }
}
