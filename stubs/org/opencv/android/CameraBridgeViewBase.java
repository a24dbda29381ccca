/*
 * Stand-in for OpenCV's Android camera glue, which is not served for the host JVM; the camera is a
 * device. The camera runs while the view is enabled, visible and laid out with a size. There is
 * no renderer: the frame a listener returns is not drawn.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    protected int mFrameWidth;
    protected int mFrameHeight;
    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mStarted;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        checkCurrentState();
    }

    /** Like a new surface, a new size starts the camera once the whole layout pass is done. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::checkCurrentState);
    }

    private void checkCurrentState() {
        boolean run = mEnabled && getVisibility() == VISIBLE && getWidth() > 0 && getHeight() > 0;
        // A failed connect leaves the view stopped and is retried on the next state change, where
        // OpenCV's view shows an alert and finishes the activity.
        if (run && !mStarted && connectCamera(getWidth(), getHeight())) {
            mStarted = true;
            if (mListener != null) mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        } else if (!run && mStarted) {
            mStarted = false;
            disconnectCamera();
            if (mListener != null) mListener.onCameraViewStopped();
        }
    }

    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        if (mListener != null) mListener.onCameraFrame(frame);
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();
}
