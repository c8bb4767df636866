// The natives of ImageUtils, working on the OpenCV Mats whose addresses it passes.
#include <jni.h>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

extern "C" {

// dst takes the region x, y, width, height of src.
JNIEXPORT void JNICALL Java_kr_co_cymera_ai_demo_nmfacerecognition_ImageUtils_crop(
        JNIEnv *, jclass, jlong srcAddr, jlong dstAddr, jint x, jint y, jint width, jint height) {
    cv::Mat &src = *(cv::Mat *) srcAddr;
    cv::Mat &dst = *(cv::Mat *) dstAddr;
    src(cv::Rect(x, y, width, height)).copyTo(dst);
}

// Turns src upright by the camera frame's rotation code: 1, 2 and 3 turn it clockwise by 90, 180
// and 270 degrees; dst takes the turned size.
JNIEXPORT void JNICALL Java_kr_co_cymera_ai_demo_nmfacerecognition_ImageUtils_rotate(
        JNIEnv *, jclass, jlong srcAddr, jlong dstAddr, jint rotation) {
    cv::Mat &src = *(cv::Mat *) srcAddr;
    cv::Mat &dst = *(cv::Mat *) dstAddr;
    switch (rotation & 3) {
        case 1: cv::rotate(src, dst, cv::ROTATE_90_CLOCKWISE); break;
        case 2: cv::rotate(src, dst, cv::ROTATE_180); break;
        case 3: cv::rotate(src, dst, cv::ROTATE_90_COUNTERCLOCKWISE); break;
        default: src.copyTo(dst);
    }
}

// src, an RGBA face crop, becomes gray 32x32 in dst; its HOG descriptor (window 32, block and
// stride 16, cell 8, 16 bins: 256 values), stretched to 0..255, fills the 1x256 bytes of features.
JNIEXPORT void JNICALL Java_kr_co_cymera_ai_demo_nmfacerecognition_ImageUtils_hog(
        JNIEnv *, jclass, jlong srcAddr, jlong dstAddr, jlong featuresAddr) {
    cv::Mat &src = *(cv::Mat *) srcAddr;
    cv::Mat &dst = *(cv::Mat *) dstAddr;
    cv::Mat &features = *(cv::Mat *) featuresAddr;
    cv::Mat gray;
    cv::cvtColor(src, gray, cv::COLOR_RGBA2GRAY);
    cv::resize(gray, dst, cv::Size(32, 32));

    cv::HOGDescriptor hog(cv::Size(32, 32), cv::Size(16, 16), cv::Size(16, 16), cv::Size(8, 8), 16);
    std::vector<float> descriptor;
    hog.compute(dst, descriptor);

    cv::Mat values(1, (int) descriptor.size(), CV_32F, descriptor.data());
    cv::normalize(values, values, 0, 255, cv::NORM_MINMAX);
    values.convertTo(features, CV_8UC1);
}

}
