/*
 * Runs a subclass's doInBackground on a pool thread and delivers its result to onPostExecute on
 * the main thread. execute stores the arguments, then submits a runnable built in the constructor
 * that reads them, computes the result and posts it to the main looper. Static helpers submit
 * plain runnables to a shared parallel pool or a one-at-a-time serial queue.
 */
package co.dalrizo.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask<P, R> {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * On a 4-core device this allows 9 threads.
     */
    private static final int maxPoolSize = cpuCount * 2 + 1;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * No threads are kept idle and the queue holds nothing, so a submission is rejected once all
     * maxPoolSize threads are busy.
     */
    private static ExecutorService threadPool = new ThreadPoolExecutor(0, maxPoolSize, 60,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    /**
     * The unbounded queue never fills, so only the one core thread runs and tasks execute in
     * submission order.
     */
    private static ExecutorService serialExecutor = new ThreadPoolExecutor(1, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private ExecutorService workerPool = new ThreadPoolExecutor(0, 2, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    public BackgroundTask() {
        useSharedPool = true;
        workRunnable = new Runnable() {

            @Override
            public void run() {
                final R result = doInBackground(params);

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        };
    }

    public static void executeParallel(Runnable runnable) {
        try {
            threadPool.execute(runnable);
        } catch (Throwable e) { }
    }

    public static void executeSerial(Runnable runnable) {
        try {
            serialExecutor.execute(runnable);
        } catch (Throwable e) { }
    }

    public abstract R doInBackground(P... params);

    public void onPostExecute(R result) { }

    private P[] params;

    private boolean useSharedPool = false;
    private Runnable workRunnable;
    private Runnable futureRunnable;
    private FutureTask<R> future;

    public final void execute(P... params) {
        // Set before submitting, since the worker reads this field when it runs.
        this.params = params;

        if (useSharedPool) {
            threadPool.execute(workRunnable);
        } else {
            workerPool.execute(future);
            workerPool.execute(futureRunnable);
        }
    }
}
