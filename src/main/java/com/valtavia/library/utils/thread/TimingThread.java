package com.valtavia.library.utils.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer: between startThread() and stopThread() it calls the listener's onLoading() on
 * the main thread every threadDelayMillis ms, the first call one delay after the start. It can be
 * started again after a stop; starting a running timer restarts it.
 */
public class TimingThread {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int threadDelayMillis = 1000;
    private ITimingThreadListener loadListener;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The next tick is queued first, so a stopThread() inside onLoading removes it.
            handler.postDelayed(this, threadDelayMillis);
            if (loadListener != null) {
                loadListener.onLoading();
            }
        }
    };

    public int getThreadDelayMillis() {
        return threadDelayMillis;
    }

    public void setThreadDelayMillis(int threadDelayMillis) {
        this.threadDelayMillis = threadDelayMillis;
    }

    public void setLoadListener(ITimingThreadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void startThread() {
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, threadDelayMillis);
    }

    public void stopThread() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public interface ITimingThreadListener {
        void onLoading();
    }
}
