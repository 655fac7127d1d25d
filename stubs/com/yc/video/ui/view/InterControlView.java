// Stand-in for YCVideoPlayer's InterControlView: a part of a video controller (title bar, bottom bar, ...)
// that is told about the player's states, the controller's visibility and the playback progress.
package com.yc.video.ui.view;

import android.view.View;
import android.view.animation.Animation;

import com.yc.video.bridge.ControlWrapper;

public interface InterControlView {
    void attach(ControlWrapper controlWrapper);

    View getView();

    void onVisibilityChanged(boolean isVisible, Animation anim);

    /** One of the VideoPlayer.STATE_* values (VideoPlayer.STATE_PLAYING is 3). */
    void onPlayStateChanged(int playState);

    /** VideoPlayer.MODE_NORMAL or VideoPlayer.MODE_FULL_SCREEN. */
    void onPlayerStateChanged(int playerState);

    void setProgress(int duration, int position);

    void onLockStateChanged(boolean isLocked);
}
