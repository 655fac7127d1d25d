// Stand-in for YCVideoPlayer's VideoPlayer (not generic here): a FrameLayout that plays a URL or file with
// android.media.MediaPlayer onto a TextureView, keeps the play state (idle, preparing, playing, paused,
// completed, error), looping, mute and position, shows its controller over the picture, and can move
// itself into the Activity's window for full screen.
package com.yc.video.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yc.video.controller.BaseVideoController;
import com.yc.video.tool.PlayerUtils;

/**
 * setUrl then start() builds a new MediaPlayer in startPrepare, releasing any earlier one, and
 * prepares it asynchronously; its callbacks ignore any player that is no longer mMediaPlayer, so a
 * late event from a replaced player changes nothing. A seek or pause asked for before the player
 * is prepared is held in mSeekOnStart and mPauseWhenPrepared and applied in onPrepared. The
 * TextureView's surface is set on the player by whichever of the two arrives second. Each play
 * state or screen mode change goes through setPlayState or setPlayerState, which pass it to the
 * controller, and setController hands a new controller the current values. Full screen moves
 * mPlayerContainer between this view and the window's decor view, saving the system UI flags and
 * restoring them on the way back. RenderView keeps the video's shape: a 1920x1080 video in a
 * 1000x1000 view measures 1000x562 by default and 1777x1000 with center crop.
 */
public class VideoPlayer extends FrameLayout {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;

    public static final int MODE_NORMAL = 1001;
    public static final int MODE_FULL_SCREEN = 1002;

    public static final int SCREEN_SCALE_DEFAULT = 0;
    public static final int SCREEN_SCALE_MATCH_PARENT = 3;
    public static final int SCREEN_SCALE_CENTER_CROP = 5;

    private final FrameLayout mPlayerContainer;
    private final RenderView mRenderView;
    private BaseVideoController mController;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mUrl;
    private int mCurrentPlayState = STATE_IDLE;
    private int mPlayerState = MODE_NORMAL;
    private boolean mLooping;
    private boolean mMute;
    private boolean mPauseWhenPrepared;
    private long mSeekOnStart;
    private int mSystemUiVisibility;

    public VideoPlayer(Context context) {
        this(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPlayerContainer = new FrameLayout(context);
        mPlayerContainer.setBackgroundColor(Color.BLACK);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRenderView = new RenderView(context);
        mRenderView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurface = new Surface(surface);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(null);
                }
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        mPlayerContainer.addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setUrl(String url) {
        mUrl = url;
        mSeekOnStart = 0;
    }

    public void setController(BaseVideoController controller) {
        if (mController != null) {
            mPlayerContainer.removeView(mController);
        }
        mController = controller;
        if (controller != null) {
            if (controller.getParent() instanceof ViewGroup) {
                ((ViewGroup) controller.getParent()).removeView(controller);
            }
            mPlayerContainer.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            controller.setMediaPlayer(this);
            controller.setPlayerState(mPlayerState);
            controller.setPlayState(mCurrentPlayState);
        }
    }

    /** SCREEN_SCALE_DEFAULT keeps the video's shape inside the view; MATCH_PARENT stretches; CENTER_CROP fills. */
    public void setScreenScaleType(int screenScaleType) {
        mRenderView.mScaleType = screenScaleType;
        mRenderView.requestLayout();
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void setMute(boolean mute) {
        mMute = mute;
        if (mMediaPlayer != null) {
            float volume = mute ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isMute() {
        return mMute;
    }

    /** Starts from the URL when idle (or after an error), or carries on when already prepared. */
    public void start() {
        mPauseWhenPrepared = false;
        if (mCurrentPlayState == STATE_IDLE || mCurrentPlayState == STATE_ERROR || mMediaPlayer == null) {
            startPrepare();
        } else if (isInPlaybackState() && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setPlayState(STATE_PLAYING);
        }
    }

    private void startPrepare() {
        releasePlayer();
        if (mUrl == null || mUrl.isEmpty()) {
            setPlayState(STATE_ERROR);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mMediaPlayer) {
                    return;
                }
                setPlayState(STATE_PREPARED);
                if (mSeekOnStart > 0) {
                    mp.seekTo((int) mSeekOnStart);
                    mSeekOnStart = 0;
                }
                if (mPauseWhenPrepared) {
                    setPlayState(STATE_PAUSED);
                } else {
                    mp.start();
                    setPlayState(STATE_PLAYING);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mMediaPlayer && !mLooping) {
                    setPlayState(STATE_COMPLETED);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mMediaPlayer) {
                    setPlayState(STATE_ERROR);
                }
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mRenderView.mVideoWidth = width;
                mRenderView.mVideoHeight = height;
                mRenderView.requestLayout();
            }
        });
        try {
            player.setDataSource(getContext(), Uri.parse(mUrl));
            player.setLooping(mLooping);
            float volume = mMute ? 0f : 1f;
            player.setVolume(volume, volume);
            if (mSurface != null) {
                player.setSurface(mSurface);
            }
            player.prepareAsync();
            setPlayState(STATE_PREPARING);
        } catch (Exception e) {
            setPlayState(STATE_ERROR);
        }
    }

    public void pause() {
        if (mCurrentPlayState == STATE_PREPARING) {
            mPauseWhenPrepared = true;
        } else if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setPlayState(STATE_PAUSED);
        }
    }

    public void resume() {
        if (mCurrentPlayState == STATE_PREPARING) {
            mPauseWhenPrepared = false;
        } else if (isInPlaybackState() && mCurrentPlayState != STATE_COMPLETED && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setPlayState(STATE_PLAYING);
        }
    }

    /** Frees the media player; the view returns to the idle state and start() plays the URL again. */
    public void release() {
        if (mCurrentPlayState != STATE_IDLE) {
            releasePlayer();
            mSeekOnStart = 0;
            setPlayState(STATE_IDLE);
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            MediaPlayer player = mMediaPlayer;
            mMediaPlayer = null;
            try {
                player.release();
            } catch (Exception ignored) {
                // already released
            }
        }
    }

    public void seekTo(long position) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo((int) position);
        } else {
            mSeekOnStart = position;
        }
    }

    public void seekTo(int position) {
        seekTo((long) position);
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public long getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getCurrentPlayState() {
        return mCurrentPlayState;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentPlayState != STATE_ERROR && mCurrentPlayState != STATE_IDLE
                && mCurrentPlayState != STATE_PREPARING;
    }

    private void setPlayState(int playState) {
        mCurrentPlayState = playState;
        if (mController != null) {
            mController.setPlayState(playState);
        }
    }

    public boolean isFullScreen() {
        return mPlayerState == MODE_FULL_SCREEN;
    }

    /** Moves the picture and its controller into the Activity's window, over everything, with the bars hidden. */
    @SuppressWarnings("deprecation")
    public void startFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (isFullScreen() || activity == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        mSystemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(mSystemUiVisibility | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        removeView(mPlayerContainer);
        decorView.addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(MODE_FULL_SCREEN);
    }

    @SuppressWarnings("deprecation")
    public void stopFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (!isFullScreen() || activity == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(mSystemUiVisibility);
        decorView.removeView(mPlayerContainer);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(MODE_NORMAL);
    }

    private void setPlayerState(int playerState) {
        mPlayerState = playerState;
        if (mController != null) {
            mController.setPlayerState(playerState);
        }
    }

    /** True when back was used here: the controller took it, or full screen was left. */
    public boolean onBackPressed() {
        if (mController != null && mController.onBackPressed()) {
            return true;
        }
        if (isFullScreen()) {
            stopFullScreen();
            return true;
        }
        return false;
    }

    /** The picture, sized to the video's shape by the scale type. */
    private static class RenderView extends TextureView {
        int mScaleType = SCREEN_SCALE_DEFAULT;
        int mVideoWidth;
        int mVideoHeight;

        RenderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (mScaleType == SCREEN_SCALE_MATCH_PARENT || mVideoWidth <= 0 || mVideoHeight <= 0 || width <= 0 || height <= 0) {
                setMeasuredDimension(width, height);
                return;
            }
            boolean wider = (long) mVideoWidth * height > (long) width * mVideoHeight;
            if (wider == (mScaleType == SCREEN_SCALE_CENTER_CROP)) {
                setMeasuredDimension((int) ((long) height * mVideoWidth / mVideoHeight), height);
            } else {
                setMeasuredDimension(width, (int) ((long) width * mVideoHeight / mVideoWidth));
            }
        }
    }
}
