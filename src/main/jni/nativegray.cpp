// nativegray: the recogniser behind Opencvpart and Utility.
// Each target is kept as a grey image at traincount sizes, from half to all of the working size.
// A frame's region of interest is turned upright, scaled so its longer side is the working size,
// and matched against every size of every target by normalised correlation; the best target
// above MIN_SCORE is the hit. Both sides are blurred by BLUR, so sizes between two trained ones
// still match.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <mutex>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

namespace {

const int WORK_SIZE = 96;
const double MIN_SCORE = 0.85;
const double BLUR = 2.0;

struct Target {
    std::string label;
    std::vector<cv::Mat> sizes;
};

// Targets are registered on the plugin's loading thread while frames may arrive on another.
std::mutex targetsLock;
std::vector<Target> targets;
cv::Rect region;

std::string toString(JNIEnv* env, jstring text) {
    const char* chars = env->GetStringUTFChars(text, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(text, chars);
    return result;
}

// The image resized by scale, then blurred.
cv::Mat scaled(const cv::Mat& image, double scale) {
    cv::Mat result;
    cv::Size size(std::max(1, (int) std::lround(image.cols * scale)), std::max(1, (int) std::lround(image.rows * scale)));
    cv::resize(image, result, size, 0, 0, cv::INTER_AREA);
    cv::GaussianBlur(result, result, cv::Size(), BLUR);
    return result;
}

// Maps a box in the region turned clockwise by angle back to the region of size w x h.
cv::Rect unrotate(const cv::Rect& box, int angle, int w, int h) {
    switch (angle) {
        case 90: return cv::Rect(box.y, h - box.x - box.width, box.height, box.width);
        case 180: return cv::Rect(w - box.x - box.width, h - box.y - box.height, box.width, box.height);
        case 270: return cv::Rect(w - box.y - box.height, box.x, box.height, box.width);
        default: return box;
    }
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_eu_quasara_scanner_Utility_resetTargets(JNIEnv*, jclass) {
    std::lock_guard<std::mutex> lock(targetsLock);
    targets.clear();
    return 0;
}

// Returns the number of targets held, or 0 when the file is not a readable image.
JNIEXPORT jint JNICALL Java_eu_quasara_scanner_Utility_loadTarget(JNIEnv* env, jclass, jstring filepath, jstring label, jint traincount) {
    cv::Mat image = cv::imread(toString(env, filepath), cv::IMREAD_GRAYSCALE);
    if (image.empty()) return 0;
    Target target;
    target.label = toString(env, label);
    int count = std::max(1, (int) traincount);
    for (int i = 0; i < count; i++) {
        double fill = count == 1 ? 1.0 : 0.5 + 0.5 * i / (count - 1);
        target.sizes.push_back(scaled(image, fill * WORK_SIZE / std::max(image.cols, image.rows)));
    }
    std::lock_guard<std::mutex> lock(targetsLock);
    targets.push_back(target);
    return (jint) targets.size();
}

JNIEXPORT jint JNICALL Java_eu_quasara_scanner_Opencvpart_init(JNIEnv*, jobject) {
    region = cv::Rect();
    return 0;
}

JNIEXPORT jint JNICALL Java_eu_quasara_scanner_Opencvpart_setRegionOfIntrest(JNIEnv*, jobject, jint x, jint y, jint length) {
    region = cv::Rect(x, y, length, length);
    return 0;
}

JNIEXPORT jint JNICALL Java_eu_quasara_scanner_Opencvpart_convertNativeGray(JNIEnv*, jobject, jlong matAddrRgba, jlong matAddrGray) {
    cv::cvtColor(*(cv::Mat*) matAddrRgba, *(cv::Mat*) matAddrGray, cv::COLOR_RGBA2GRAY);
    return 0;
}

JNIEXPORT jint JNICALL Java_eu_quasara_scanner_Opencvpart_rotateAndRecognise(JNIEnv* env, jobject thiz, jlong matAddrRgba, jlong matAddrGray, jint angle) {
    jclass cls = env->GetObjectClass(thiz);
    env->CallVoidMethod(thiz, env->GetMethodID(cls, "recognitionStarted", "()V"));
    env->CallVoidMethod(thiz, env->GetMethodID(cls, "clearRecognisedSigns", "()V"));

    cv::Mat gray = *(cv::Mat*) matAddrGray;
    if (gray.empty()) cv::cvtColor(*(cv::Mat*) matAddrRgba, gray, cv::COLOR_RGBA2GRAY);
    cv::Rect roi = region & cv::Rect(0, 0, gray.cols, gray.rows);

    std::string label;
    cv::Rect box;
    if (!roi.empty()) {
        cv::Mat upright;
        if (angle == 90) cv::rotate(gray(roi), upright, cv::ROTATE_90_CLOCKWISE);
        else if (angle == 180) cv::rotate(gray(roi), upright, cv::ROTATE_180);
        else if (angle == 270) cv::rotate(gray(roi), upright, cv::ROTATE_90_COUNTERCLOCKWISE);
        else upright = gray(roi);
        double scale = (double) WORK_SIZE / std::max(upright.cols, upright.rows);
        cv::Mat work = scaled(upright, scale);

        double best = MIN_SCORE;
        std::lock_guard<std::mutex> lock(targetsLock);
        for (const Target& target : targets) {
            for (const cv::Mat& size : target.sizes) {
                if (size.cols > work.cols || size.rows > work.rows) continue;
                cv::Mat scores;
                cv::matchTemplate(work, size, scores, cv::TM_CCOEFF_NORMED);
                double score;
                cv::Point at;
                cv::minMaxLoc(scores, nullptr, &score, nullptr, &at);
                if (score > best) {
                    best = score;
                    label = target.label;
                    box = cv::Rect(at, size.size());
                }
            }
        }
        box = cv::Rect((int) (box.x / scale), (int) (box.y / scale), (int) (box.width / scale), (int) (box.height / scale));
        box = unrotate(box, angle, roi.width, roi.height);
    }

    if (!label.empty()) {
        jstring text = env->NewStringUTF(label.c_str());
        env->CallVoidMethod(thiz, env->GetMethodID(cls, "addRecognisedSign", "(Ljava/lang/String;IIII)V"), text, box.x, box.y, box.width, box.height);
        env->DeleteLocalRef(text);
    }
    env->CallVoidMethod(thiz, env->GetMethodID(cls, "recognitionFinished", "()V"));
    return label.empty() ? 0 : 1;
}

}  // extern "C"
