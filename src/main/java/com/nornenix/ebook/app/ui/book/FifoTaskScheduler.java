/*
 * Runs queued Runnables on a thread pool of one worker, in FIFO order, through a Handler on a
 * dedicated Looper thread. execute appends the task, releases one permit and posts a message. For
 * each message, the handler takes the next task by the configured order, passes it to the pool,
 * then acquires one permit. The tasks list is accessed only under the instance lock, and
 * startSignal lets execute wait until the Looper thread has created the handler.
 */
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
public class FifoTaskScheduler {
    /**
     * 任务顺序
     */
    public enum TaskOrder {
        FIFO, LIFO
    }

    /**
     * 线程的单例实例对象
     */
    private static volatile FifoTaskScheduler instance;
    /**
     * 线程任务队列
     */
    private LinkedList<Runnable> tasks;
    /**
     *  创建固定数量线程的线程池
     */
    private ExecutorService pool;
    /**
     *  计数信号量可以用来控制同时访问特定资源的线程数量
     */
    private volatile Semaphore permits;
    /**
     * 运行Looper并分发任务的线程
     */
    private Thread looperThread;
    /**
     * 在looper线程中分发任务的Handler
     */
    private Handler handler;
    /**
     * 线程任务执行的顺序
     */
    private TaskOrder order = TaskOrder.FIFO;

    /***
     * 初始化设置
     *
     */
    private FifoTaskScheduler() {
        // Field initializers run before this body, so startSignal already exists when init starts
        // the Looper thread.
        init(1, TaskOrder.FIFO);
    }

    /***
     * 获取单例，首次调用时创建
     */
    public static FifoTaskScheduler getInstance() {
        // The volatile field plus the second null check inside the lock ensure that only one
        // instance is ever created.
        if (instance == null) {
            synchronized (FifoTaskScheduler.class) {
                if (instance == null) {
                    instance = new FifoTaskScheduler();
                }
            }
        }
        return instance;
    }
    /**
     * Handler创建完成前用于阻塞execute()的信号量
     */
    private volatile Semaphore startSignal = new Semaphore(0);
    /**
     * 初始化信息主要就是开启线程，直接继承Thread
     * @param poolSize 创建的线程数量
     * @param order    任务的执行顺序
     */
    private void init(int poolSize, TaskOrder order) {
        looperThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Each message dequeues exactly one task, because execute sends one
                        // message for every task it adds.
                        pool.execute(nextTask());
                        try {
                            permits.acquire();
                        } catch (InterruptedException e) {
                        }
                    }
                };

                // Wakes an execute call that is waiting because it saw handler as null.
                startSignal.release();
                Looper.loop();
            }
        };
        looperThread.start();
        // The pool, permits and tasks are assigned after the thread starts. The handler reads them
        // only when a message arrives, which happens only after getInstance has returned.
        pool = Executors.newFixedThreadPool(poolSize);
        permits = new Semaphore(poolSize);
        tasks = new LinkedList<Runnable>();
        // default
        if (order == null) {
            // A null order falls back to LIFO. The constructor always passes FIFO, so this
            // fallback is not used.
            order = TaskOrder.LIFO;
        }
        this.order = order;
    }

    /**
     * 按任务顺序从队列中取出下一个任务
     * @return 下一个任务，取不到时为null
     */
    private Runnable nextTask() {
        synchronized (this) {
            Runnable runnable = null;
            try {
                if (order == TaskOrder.FIFO) {
                    // removeFirst and removeLast throw on an empty list; the catch turns that into
                    // a null return.
                    runnable = tasks.removeFirst();
                } else if (order == TaskOrder.LIFO) {
                    runnable = tasks.removeLast();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return runnable;
        }
    }

    /**
     * 将任务加入队列，并通知Handler将其分发到线程池执行
     * @param runnable
     */
    public void execute(Runnable runnable) {
        synchronized (this) {
            try {
                if (handler == null) {
                    // Blocks only while handler is still null; once the Looper thread has created
                    // the handler, execute skips the wait.
                    startSignal.acquire();
                }
            } catch (InterruptedException e) {
            }
            tasks.add(runnable);
            // One permit is released per queued task, matching the one acquired per dispatched
            // message.
            permits.release();
            handler.sendEmptyMessage(0x110);
        }
    }
}
