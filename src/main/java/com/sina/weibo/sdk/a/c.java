/*
 * Runs a subclass's n() on a worker thread at OS thread priority P, then hands the result to
 * onPostExecute on the main thread. N wraps n() as a Callable, and O is the FutureTask that runs
 * N. When O completes, its done() posts message 1 to the handler y. The handler calls
 * onPostExecute and sets state M to b.X. O must be run, for example by an executor, before n() is
 * called.
 */
package com.sina.weibo.sdk.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public abstract class c<Params, Progress, Result> {

    /**
     * A FutureTask that copies priority from its callable at construction; it is Comparable, but
     * subclasses supply compareTo.
     */
    abstract class c_2 extends FutureTask<Result> implements Comparable<Object> {
        int priority;

        @SuppressWarnings("unchecked")
        public c_2(d workerCallable) {
            super(workerCallable);
            this.priority = workerCallable.priority;
        }
    }

    protected abstract Result n();

    protected void onPostExecute(Result result) {
    }

    /**
     * Pairs the task with the data to deliver; the handler reads only U[0].
     */
    static final class a<Data> {
        final c T;
        final Data[] U;

        a(c backgroundTask, Data... dataArr) {
            this.T = backgroundTask;
            this.U = dataArr;
        }
    }

    public static final class b {
        public static final int V = 1;
        public static final int W = 2;
        public static final int X = 3;
        private static final int[] Y = {V, W, X};

        /**
         * Returns a clone, so callers cannot alter Y.
         */
        public static int[] o() {
            return (int[]) Y.clone();
        }

        protected b() {
        }
    }

    abstract static class d<Params, Result> implements Callable<Result> {
        Params[] Z;
        int priority = 10;

        private d() {
        }
    }

    /**
     * Starts at b.V; only the main-thread handler sets it to b.X, so the field is volatile for
     * readers on other threads.
     */
    volatile int M = b.V;
    Params[] Q;
    int P = 5;

    Handler y = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public final void handleMessage(Message message) {
            a taskResult = (a) message.obj;
            if (message.what == 1) {
                taskResult.T.onPostExecute(taskResult.U[0]);
                taskResult.T.M = b.X;
                message.obj = null;
            }
        }
    };
    final d<Params, Result> N = new d<Params, Result>() {
        @Override
        public final Result call() {
            // Applies to whichever thread runs call().
            Process.setThreadPriority(c.this.P);
            return c.this.n();
        }
    };
    final FutureTask<Result> O = new FutureTask<Result>(this.N) {
        @SuppressWarnings("unchecked")
        @Override
        protected final void done() {
            try {
                // get() returns at once here, because done() runs only after completion.
                Object obj = get();
                y.obtainMessage(1, new a(c.this, obj)).sendToTarget();
            } catch (InterruptedException e) {
                // interrupted: no result is delivered
            } catch (CancellationException e2) {
                // A cancelled task still delivers a null result, so onPostExecute(null) runs and M
                // becomes b.X.
                Message.obtain(c.this.y, 1, new a(c.this, (Object) null)).sendToTarget();
            } catch (ExecutionException e3) {
                // The cause is rethrown on the worker thread and no message is posted, so M stays
                // unchanged.
                throw new RuntimeException("An error occured while executing n()", e3.getCause());
            }
        }
    };
}
