// Stand-in for YCVideoPlayer's CustomTitleView: the controller's top bar with the video title, and a back
// arrow that leaves full screen.
package com.yc.video.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yc.video.bridge.ControlWrapper;
import com.yc.video.player.VideoPlayer;
import com.yc.video.tool.PlayerUtils;

/**
 * Shows the back arrow only while the player is in full screen, and its click calls
 * toggleFullScreen only when the attached wrapper reports full screen. Visibility changes show or
 * hide the shaded bar and run any animation given. setTitle sets the single-line title.
 */
public class CustomTitleView extends FrameLayout implements InterControlView {
    private final LinearLayout mBar;
    private final TextView mBack;
    private final TextView mTitle;
    private ControlWrapper mControlWrapper;

    public CustomTitleView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mBar = new LinearLayout(context);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#99000000"), Color.TRANSPARENT});
        mBar.setBackground(shade);
        int pad = (int) (12 * density);
        mBar.setPadding(pad, 0, pad, 0);
        mBack = new TextView(context);
        mBack.setText("‹");
        mBack.setTextSize(26);
        mBack.setTextColor(Color.WHITE);
        mBack.setPadding(0, 0, pad, 0);
        mBack.setVisibility(GONE);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControlWrapper != null && mControlWrapper.isFullScreen()) {
                    mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()));
                }
            }
        });
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(15);
        mTitle.setSingleLine(true);
        mBar.addView(mBack);
        mBar.addView(mTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * density), Gravity.TOP));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        mBar.setVisibility(isVisible ? VISIBLE : GONE);
        if (anim != null) {
            mBar.startAnimation(anim);
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        mBack.setVisibility(playerState == VideoPlayer.MODE_FULL_SCREEN ? VISIBLE : GONE);
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
