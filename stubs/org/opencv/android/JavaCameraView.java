/*
 * Stand-in for OpenCV's Android camera glue, which is not served for the host JVM; the camera is a
 * device (android.hardware.Camera). Frames arrive as NV21 previews at the camera's preview size.
 */
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    private Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            return false;
        }
        if (mCamera == null) return false;
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        JavaCameraFrame frame = new JavaCameraFrame(yuv);
        // The frame is delivered on the callback thread; OpenCV's view hands frames to a worker
        // thread.
        deliverAndDrawFrame(frame);
        frame.release();
    }

    private class JavaCameraFrame implements CvCameraViewFrame {
        private final Mat mYuv;
        private final Mat mRgba = new Mat();

        JavaCameraFrame(Mat yuv) {
            mYuv = yuv;
        }

        @Override
        public Mat rgba() {
            Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            return mRgba;
        }

        @Override
        public Mat gray() {
            return mYuv.submat(0, mFrameHeight, 0, mFrameWidth);
        }

        void release() {
            mRgba.release();
            mYuv.release();
        }
    }
}
