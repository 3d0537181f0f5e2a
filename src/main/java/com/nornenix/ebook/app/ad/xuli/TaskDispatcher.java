/*
 * Runs submitted Runnables on a fixed thread pool while capping how many run at once, and picks
 * the next waiting task from the front or the back of a shared queue. execute() appends a wrapped
 * task and signals a Handler on a private looper thread. That thread blocks on the slots semaphore
 * until a permit is free, then hands whichever task is next to the pool. The wrapper returns the
 * permit when its task ends. The singleton uses one slot and LIFO, so the newest waiting task runs
 * first: with A running and B then C queued, C runs before B.
 */
package com.nornenix.ebook.app.ad.xuli;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class TaskDispatcher {

    private ExecutorService executor;
    /**
     * Holds one permit per pool thread; the handler thread takes a permit before each dispatch and
     * each finished task gives one back.
     */
    private volatile Semaphore slots;
    private Handler handler;
    private LinkedList<Runnable> queue;
    private QueueOrder order = QueueOrder.FIFO;

    private Thread looperThread;

    /**
     * Starts at zero so that the first execute() blocks until the looper thread has built the
     * handler and released its one permit.
     */
    private volatile Semaphore handlerReady = new Semaphore(0);

    private static volatile TaskDispatcher instance;

    public static enum QueueOrder {
        FIFO, LIFO
    }

    private TaskDispatcher() {
        // The singleton always gets one worker thread and newest-first order.
        init(1, QueueOrder.LIFO);
    }

    public static TaskDispatcher getInstance() {
        if (instance == null) {
            synchronized (TaskDispatcher.class) {
                if (instance == null) {
                    instance = new TaskDispatcher();
                }
            }
        }
        return instance;
    }

    private void init(int threads, QueueOrder queueOrder) {
        looperThread = new Thread() {
            public void run() {
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // Blocking here holds the looper thread, so later messages wait until
                            // a running task frees its slot.
                            slots.acquire();
                        } catch (InterruptedException e) {

                        }
                        // Each message takes whatever task is next at that moment, not the task
                        // that sent it. Because one message is sent per queued task, every task is
                        // still taken exactly once.
                        executor.execute(takeNextTask());
                    }
                };
                handlerReady.release();
                Looper.loop();
            }
        };
        looperThread.start();
        executor = Executors.newFixedThreadPool(threads);
        slots = new Semaphore(threads);
        queue = new LinkedList<Runnable>();
        // A null order falls back to LIFO.
        order = queueOrder != null ? queueOrder : QueueOrder.LIFO;
    }

    private Runnable takeNextTask() {
        // Shares the dispatcher lock with execute(), because LinkedList is not thread-safe and two
        // threads touch it.
        synchronized (this) {
            if (order == QueueOrder.FIFO) {
                return queue.removeFirst();
            } else if (order == QueueOrder.LIFO) {
                return queue.removeLast();
            }
        }

        return null;
    }

    public void execute(Runnable runnable) {
        synchronized (this) {
            try {
                if (handler == null) {
                    // Only the first caller, the one that sees a null handler, consumes the single
                    // readiness permit.
                    handlerReady.acquire();
                }
            } catch (InterruptedException e) {
            }

            final Runnable task = runnable;
            queue.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // Releasing in finally frees the slot even when the task throws; otherwise
                        // the handler thread would wait in acquire() forever.
                        slots.release();
                    }
                }
            });
            // The message is only a wake-up signal; handleMessage ignores its contents.
            handler.sendEmptyMessage(0x110);
        }
    }
}
