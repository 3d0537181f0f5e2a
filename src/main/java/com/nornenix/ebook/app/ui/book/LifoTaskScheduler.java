package com.nornenix.ebook.app.ui.book;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * <p> Execute task on thread pool in FIFO or LIFO order.
 */
public class LifoTaskScheduler {
    /**
     * Singleton that queues tasks and lets a Handler on its own looper thread pass them, one per
     * message, to the thread pool.
     */
    private LinkedList<Runnable> tasks;
    private ExecutorService pool;
    private Handler handler;
    private Thread looperThread;
    private volatile Semaphore permits;
    private TaskOrder order = TaskOrder.LIFO;
    private static LifoTaskScheduler instance;

    /**
     * New and initial an instance with a single worker thread in LIFO order.
     */
    private LifoTaskScheduler() {
        // A pool of one means tasks run one at a time, newest first.
        int poolSize = 1;
        TaskOrder taskOrder = TaskOrder.LIFO;
        init(poolSize, taskOrder);
    }

    /**
     * Lazily creates the shared instance.
     * 
     * @return A instance of {@link LifoTaskScheduler}.
     */
    public static LifoTaskScheduler getInstance() {
        if (instance == null) {
            synchronized (LifoTaskScheduler.class) {
                instance = new LifoTaskScheduler();
            }
        }

        return instance;
    }

    /**
     * Released once, after the handler exists. execute waits on it so the first task is not posted
     * to a null handler.
     */
    private volatile Semaphore startSignal = new Semaphore(0);

    private void init(int poolSize, TaskOrder order) {
        looperThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // Waits for a free worker, so the task is chosen only when it can
                            // start.
                            permits.acquire();
                        } catch (InterruptedException e) {
                        }
                        // Each execute sends exactly one message, so each message takes exactly
                        // one task.
                        final Runnable task = nextTask();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    task.run();
                                } finally {
                                    // Frees the worker's permit once the task is done.
                                    permits.release();
                                }
                            }
                        });
                    }
                };

                startSignal.release();
                Looper.loop();
            }
        };
        looperThread.start();

        pool = Executors.newFixedThreadPool(poolSize);
        permits = new Semaphore(poolSize);
        tasks = new LinkedList<Runnable>();

        // default
        if (order == null) {
            order = TaskOrder.LIFO;
        }
        this.order = order;
    }

    /**
     * Removes the next task from the queue according to {@link #order}.
     * 
     * @return The next task, or null if none could be taken
     * @see TaskOrder#FIFO
     * @see TaskOrder#LIFO
     */
    private Runnable nextTask() {
        // Same lock as execute, so the queue is never changed while a task is being removed.
        synchronized (this) {
            Runnable runnable = null;
            try {
                if (order == TaskOrder.FIFO) {
                    runnable = tasks.removeFirst();
                } else if (order == TaskOrder.LIFO) {
                    // On an empty queue this throws NoSuchElementException, which is caught, and
                    // null is returned.
                    runnable = tasks.removeLast();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return runnable;
        }
    }

    /**
     * <p>
     * Adds the task to the queue and signals {@link #handler} on
     * {@link #looperThread} to dispatch it to the pool. Waits for the
     * handler to be created if it is not ready yet.
     * <p />
     * 
     * @param runnable
     */
    public void execute(Runnable runnable) {
        // The lock is held while waiting for the handler, so later callers queue up behind the
        // first one.
        synchronized (this) {
            try {
                if (handler == null) {
                    startSignal.acquire();
                }
            } catch (InterruptedException e) {
            }

            tasks.add(runnable);
            // handleMessage ignores the message's what value; any message triggers one dispatch.
            handler.sendEmptyMessage(0x110);
        }
    }

    public enum TaskOrder {
        FIFO, LIFO
    }
}
