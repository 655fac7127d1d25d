// Stand-in for YCVideoPlayer's BasisVideoController: the ready-made controller — a cover image (thumb) shown
// until the video plays, a title bar (getTitleView), a bottom bar (getBottomView) and a message when the
// video cannot be played.
package com.yc.video.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.video.controller.GestureVideoController;
import com.yc.video.player.VideoPlayer;

/**
 * Adds a cover image and a hidden error message, and registers the title and bottom bars with
 * addControlComponent. On each play state change it shows the cover only while idle or preparing,
 * and the message only on error.
 */
public class BasisVideoController extends GestureVideoController {
    private final ImageView mThumb;
    private final TextView mMessage;
    private final CustomTitleView mTitleView;
    private final CustomBottomView mBottomView;

    public BasisVideoController(Context context) {
        this(context, null);
    }

    public BasisVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasisVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mThumb = new ImageView(context);
        mThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mThumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMessage = new TextView(context);
        mMessage.setTextColor(Color.WHITE);
        mMessage.setText("视频加载失败");
        mMessage.setVisibility(GONE);
        addView(mMessage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mTitleView = new CustomTitleView(context);
        mBottomView = new CustomBottomView(context);
        addControlComponent(mTitleView, mBottomView);
    }

    /** The cover image shown before the video plays. */
    public ImageView getThumb() {
        return mThumb;
    }

    public CustomTitleView getTitleView() {
        return mTitleView;
    }

    public CustomBottomView getBottomView() {
        return mBottomView;
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        mThumb.setVisibility(playState == VideoPlayer.STATE_IDLE || playState == VideoPlayer.STATE_PREPARING ? VISIBLE : GONE);
        mMessage.setVisibility(playState == VideoPlayer.STATE_ERROR ? VISIBLE : GONE);
    }
}
