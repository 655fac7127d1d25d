// Stand-in for YCVideoPlayer's CustomBottomView: the controller's bottom bar — play/pause, the played
// time, a seek bar, the length, and a full screen switch.
package com.yc.video.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yc.video.bridge.ControlWrapper;
import com.yc.video.player.VideoPlayer;
import com.yc.video.tool.PlayerUtils;

import java.util.Locale;

/**
 * The play and full screen labels call togglePlay and toggleFullScreen on the ControlWrapper
 * stored by attach(), and do nothing before attach. setProgress fills the seek bar and both times
 * but is skipped while the user drags (mTracking), so the thumb does not jump; the dragged
 * position is sent with seekTo only on release. Times print as minutes:seconds, so 125000 ms shows
 * 02:05.
 */
public class CustomBottomView extends FrameLayout implements InterControlView {
    private final LinearLayout mBar;
    private final TextView mPlay;
    private final TextView mCurrTime;
    private final TextView mTotalTime;
    private final SeekBar mSeekBar;
    private final TextView mFullScreen;
    private ControlWrapper mControlWrapper;
    private boolean mTracking;

    public CustomBottomView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mBar = new LinearLayout(context);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor("#99000000"), Color.TRANSPARENT}));
        int pad = (int) (10 * density);
        mBar.setPadding(pad, 0, pad, 0);
        mPlay = text(context, "▶", 18);
        mPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControlWrapper != null) {
                    mControlWrapper.togglePlay();
                }
            }
        });
        mCurrTime = text(context, "00:00", 12);
        mTotalTime = text(context, "00:00", 12);
        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mCurrTime.setText(time(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTracking = false;
                if (mControlWrapper != null) {
                    mControlWrapper.seekTo(seekBar.getProgress());
                }
            }
        });
        mFullScreen = text(context, "⤢", 18);
        mFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mControlWrapper != null) {
                    mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()));
                }
            }
        });
        mBar.addView(mPlay);
        mBar.addView(mCurrTime);
        mBar.addView(mSeekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mBar.addView(mTotalTime);
        mBar.addView(mFullScreen);
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (44 * density), Gravity.BOTTOM));
    }

    private static TextView text(Context context, String text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, 0, pad, 0);
        return view;
    }

    private static String time(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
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
        mPlay.setText(playState == VideoPlayer.STATE_PLAYING ? "❚❚" : "▶");
        if (playState == VideoPlayer.STATE_IDLE) {
            mSeekBar.setProgress(0);
            mCurrTime.setText(time(0));
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        mFullScreen.setSelected(playerState == VideoPlayer.MODE_FULL_SCREEN);
    }

    @Override
    public void setProgress(int duration, int position) {
        if (mTracking) {
            return;
        }
        mSeekBar.setMax(Math.max(0, duration));
        mSeekBar.setProgress(position);
        mCurrTime.setText(time(position));
        mTotalTime.setText(time(duration));
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
