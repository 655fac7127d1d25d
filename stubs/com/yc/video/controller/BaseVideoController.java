// Stand-in for YCVideoPlayer's BaseVideoController: the layer over a VideoPlayer's picture. It holds the
// controller parts (InterControlView), passes them the play states, its own visibility (a tap shows or
// hides them; they hide by themselves after 4 s of playback) and, while playing, the progress every second,
// which also goes to the progress listener.
package com.yc.video.controller;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.yc.video.bridge.ControlWrapper;
import com.yc.video.player.VideoPlayer;
import com.yc.video.tool.PlayerUtils;
import com.yc.video.ui.view.InterControlView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last play and player states and replays them to each part as it is added, so a late
 * part starts in step. Entering playing starts a one-second progress loop, which stops itself once
 * playback halts, and schedules hiding after DEFAULT_TIMEOUT. Paused, completed or error cancel
 * that hide and show the parts again. Each visibility change reaches the parts with a 300 ms fade.
 */
public class BaseVideoController extends FrameLayout {
    private static final int DEFAULT_TIMEOUT = 4000;
    protected ControlWrapper mControlWrapper;
    protected final List<InterControlView> mControlComponents = new ArrayList<>();
    protected boolean mShowing = true;
    protected boolean mEnableOrientation;
    private OnProgressListener mProgressListener;
    private boolean mProgressRunning;
    private int mPlayState = VideoPlayer.STATE_IDLE;
    private int mPlayerState = VideoPlayer.MODE_NORMAL;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mControlWrapper == null || !mProgressRunning) {
                return;
            }
            int duration = (int) mControlWrapper.getDuration();
            int position = (int) mControlWrapper.getCurrentPosition();
            for (InterControlView component : mControlComponents) {
                component.setProgress(duration, position);
            }
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(duration, position);
            }
            if (mControlWrapper.isPlaying()) {
                postDelayed(this, 1000);
            } else {
                mProgressRunning = false;
            }
        }
    };

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public BaseVideoController(Context context) {
        this(context, null);
    }

    public BaseVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Called by VideoPlayer.setController. */
    public void setMediaPlayer(VideoPlayer player) {
        mControlWrapper = new ControlWrapper(player, this);
        for (InterControlView component : mControlComponents) {
            component.attach(mControlWrapper);
        }
    }

    public void addControlComponent(InterControlView... components) {
        for (InterControlView component : components) {
            if (component == null || mControlComponents.contains(component)) {
                continue;
            }
            mControlComponents.add(component);
            if (mControlWrapper != null) {
                component.attach(mControlWrapper);
            }
            View view = component.getView();
            if (view != null) {
                addView(view);
            }
            component.onPlayStateChanged(mPlayState);
            component.onPlayerStateChanged(mPlayerState);
        }
    }

    public void removeControlComponent(InterControlView component) {
        if (component != null && mControlComponents.remove(component) && component.getView() != null) {
            removeView(component.getView());
        }
    }

    /** Turning the screen to enter full screen needs the device's sensor; the setting is kept. */
    public void setEnableOrientation(boolean enableOrientation) {
        // Nothing in this stub reads mEnableOrientation, so turning the device never enters full
        // screen here, whereas the library's controller uses this flag to follow the orientation
        // sensor.
        mEnableOrientation = enableOrientation;
    }

    public void setProgressListener(OnProgressListener listener) {
        mProgressListener = listener;
    }

    public void setPlayState(int playState) {
        mPlayState = playState;
        for (InterControlView component : mControlComponents) {
            component.onPlayStateChanged(playState);
        }
        onPlayStateChanged(playState);
        if (playState == VideoPlayer.STATE_PLAYING) {
            startProgress();
            startFadeOut();
        } else {
            stopProgress();
            if (playState == VideoPlayer.STATE_PAUSED || playState == VideoPlayer.STATE_COMPLETED || playState == VideoPlayer.STATE_ERROR) {
                removeCallbacks(mFadeOut);
                show();
            }
        }
    }

    public void setPlayerState(int playerState) {
        mPlayerState = playerState;
        for (InterControlView component : mControlComponents) {
            component.onPlayerStateChanged(playerState);
        }
    }

    /** For subclasses: the player's state changed. */
    protected void onPlayStateChanged(int playState) {
    }

    public void startProgress() {
        if (!mProgressRunning) {
            mProgressRunning = true;
            post(mProgressTask);
        }
    }

    public void stopProgress() {
        mProgressRunning = false;
        removeCallbacks(mProgressTask);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        if (!mShowing) {
            mShowing = true;
            dispatchVisibility(true);
        }
    }

    public void hide() {
        if (mShowing) {
            mShowing = false;
            dispatchVisibility(false);
        }
    }

    private void dispatchVisibility(boolean visible) {
        Animation anim = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        anim.setDuration(300);
        for (InterControlView component : mControlComponents) {
            component.onVisibilityChanged(visible, anim);
        }
    }

    protected void startFadeOut() {
        removeCallbacks(mFadeOut);
        postDelayed(mFadeOut, DEFAULT_TIMEOUT);
    }

    protected void toggleShowState() {
        if (mShowing) {
            hide();
        } else {
            show();
            if (mControlWrapper != null && mControlWrapper.isPlaying()) {
                startFadeOut();
            }
        }
    }

    /** Enters or leaves full screen (turning the Activity). */
    public void toggleFullScreen() {
        if (mControlWrapper != null) {
            mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()));
        }
    }

    /** Back leaves full screen when in it; true when back was used. */
    public boolean onBackPressed() {
        if (mControlWrapper != null && mControlWrapper.isFullScreen()) {
            toggleFullScreen();
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopProgress();
        removeCallbacks(mFadeOut);
        super.onDetachedFromWindow();
    }

    public interface OnProgressListener {
        void onProgressChanged(int duration, int position);
    }
}
