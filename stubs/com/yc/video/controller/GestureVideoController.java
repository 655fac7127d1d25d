// Stand-in for YCVideoPlayer's GestureVideoController: a controller that reacts to touches on the picture —
// a tap shows or hides the parts, a double tap plays or pauses, and a sideways drag seeks (while gestures
// and position changes are enabled; outside full screen only when enabled in normal mode).
package com.yc.video.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Each touch goes to a GestureDetector. A sideways drag only moves a pending seek position,
 * clamped to 0..duration. onTouchEvent passes that position to the wrapper's seekTo when the
 * finger lifts or the touch is cancelled, then resets it to -1. For example, on a 1000-pixel-wide
 * view with a 60000 ms video, a 100-pixel drag to the right lands 6000 ms later.
 */
public class GestureVideoController extends BaseVideoController {
    protected boolean mGestureEnabled = true;
    protected boolean mCanChangePosition = true;
    protected boolean mEnableInNormal = true;
    private final GestureDetector mGestureDetector;
    private long mSeekPosition = -1;

    public GestureVideoController(Context context) {
        this(context, null);
    }

    public GestureVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleShowState();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gesturesOn() && mControlWrapper != null) {
                    mControlWrapper.togglePlay();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!gesturesOn() || !mCanChangePosition || mControlWrapper == null || e1 == null
                        || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                long duration = mControlWrapper.getDuration();
                if (duration <= 0 || getWidth() == 0) {
                    return false;
                }
                if (mSeekPosition < 0) {
                    mSeekPosition = mControlWrapper.getCurrentPosition();
                }
                mSeekPosition -= (long) (distanceX / getWidth() * duration);
                mSeekPosition = Math.max(0, Math.min(duration, mSeekPosition));
                return true;
            }
        });
        setClickable(true);
    }

    private boolean gesturesOn() {
        return mGestureEnabled && (mEnableInNormal || (mControlWrapper != null && mControlWrapper.isFullScreen()));
    }

    public void setGestureEnabled(boolean gestureEnabled) {
        mGestureEnabled = gestureEnabled;
    }

    public void setCanChangePosition(boolean canChangePosition) {
        mCanChangePosition = canChangePosition;
    }

    public void setEnableInNormal(boolean enableInNormal) {
        mEnableInNormal = enableInNormal;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mSeekPosition >= 0) {
            if (mControlWrapper != null) {
                mControlWrapper.seekTo(mSeekPosition);
            }
            mSeekPosition = -1;
        }
        return handled || super.onTouchEvent(event);
    }
}
