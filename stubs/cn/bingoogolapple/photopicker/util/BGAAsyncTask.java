// Stand-in for BGAPhotoPicker's BGAAsyncTask: runs work off the main thread and reports the result (or a
// cancellation) to its Callback on the main thread.
package cn.bingoogolapple.photopicker.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BGAAsyncTask<Params, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private final Callback<Result> mCallback;
    private volatile boolean mCancelled;

    public BGAAsyncTask(Callback<Result> callback) {
        mCallback = callback;
    }

    protected abstract Result doInBackground(Params params);

    public final void execute(final Params params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback == null) {
                            return;
                        }
                        if (mCancelled) {
                            mCallback.onTaskCancelled();
                        } else {
                            mCallback.onPostExecute(result);
                        }
                    }
                });
            }
        });
    }

    public void cancelTask() {
        mCancelled = true;
    }

    public interface Callback<Result> {
        void onPostExecute(Result result);

        void onTaskCancelled();
    }
}
