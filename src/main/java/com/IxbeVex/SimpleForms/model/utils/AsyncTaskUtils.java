/*
 * Runs AsyncTasks on one shared thread pool instead of the platform default, and cancels them with
 * interruption.
 */
package com.IxbeVex.SimpleForms.model.utils;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskUtils {
	private static final int CORE_POOL_SIZE = 60;
	private static final int MAXIMUM_POOL_SIZE = 80;
	private static final int KEEP_ALIVE_TIME = 10;

	/**
	 * The pool keeps up to 60 threads and then queues up to 80 tasks. Only when the queue is full
	 * does it grow to 80 threads; past that, execute throws RejectedExecutionException. Threads
	 * above 60 end after 10 idle seconds.
	 */
	private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<>(80);

	/**
	 * Executor для выполнения {@link AsyncTask}.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
	        KEEP_ALIVE_TIME, TimeUnit.SECONDS, WORK_QUEUE);

	public static <P, PR, R, T extends AsyncTask<P, PR, R>> AsyncTask<P, PR, R> executeAsyncTask(T task) {
		// Passes a null params array, rather than an empty one, to executeOnExecutor.
		return executeAsyncTask(task, (P [])null);
	}

	public static <P, PR, R, T extends AsyncTask<P, PR, R>> AsyncTask<P, PR, R> executeAsyncTask(T task, P... args) {
		return task.executeOnExecutor(THREAD_POOL_EXECUTOR, args);
	}

    /**
     * Отменить задачу.
     * @param task  задача, которую нужно отменить
     * @param <T>   Тип задачи
     */
    @SuppressWarnings("unused")
    public static <P, T extends AsyncTask<P,?,?>> void stopAsyncTask(T task) {
        // Skips null and already cancelled tasks; true lets a running doInBackground be
        // interrupted.
        if (task != null && !task.isCancelled()) {
            task.cancel(true); // отменяем наш таск
        }
    }

}
