// Stand-in for YCVideoPlayer's ControlWrapper: what a controller part may ask of the player and of its
// controller (play/pause, seek, full screen, progress updates).
package com.yc.video.bridge;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.yc.video.controller.BaseVideoController;
import com.yc.video.player.VideoPlayer;

/**
 * Forwards each call to the player or controller given at construction; togglePlay pauses when
 * playing, resumes when paused and otherwise starts, and toggleFullScreen ignores a null or
 * finishing Activity.
 */
public class ControlWrapper {
    private final VideoPlayer mPlayer;
    private final BaseVideoController mController;

    public ControlWrapper(VideoPlayer player, BaseVideoController controller) {
        mPlayer = player;
        mController = controller;
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void togglePlay() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else if (mPlayer.getCurrentPlayState() == VideoPlayer.STATE_PAUSED) {
            mPlayer.resume();
        } else {
            mPlayer.start();
        }
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public void seekTo(long position) {
        mPlayer.seekTo(position);
    }

    public boolean isFullScreen() {
        return mPlayer.isFullScreen();
    }

    /** Enters full screen in landscape, or goes back to the page in portrait. */
    public void toggleFullScreen(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (isFullScreen()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mPlayer.stopFullScreen();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mPlayer.startFullScreen();
        }
    }

    public void startProgress() {
        mController.startProgress();
    }

    public void stopProgress() {
        mController.stopProgress();
    }
}
