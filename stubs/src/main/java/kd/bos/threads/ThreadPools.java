package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Host platform stand-in: real thread pools; the launcher waits for the tasks run once. */
public class ThreadPools {
    private static final ExecutorService ONCE = newExecutorService("once", 4);
    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static ExecutorService newExecutorService(String name, int threads) {
        return Executors.newFixedThreadPool(threads, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs the task on a pool thread (the request context is shared in process). */
    public static synchronized void executeOnceIncludeRequestContext(String name, Runnable task) {
        PENDING.add(ONCE.submit(task));
    }

    /** Host use: waits until every task run once has ended; rethrows the first failure. */
    public static void awaitTasks() throws InterruptedException, ExecutionException {
        while (true) {
            Future<?> next;
            synchronized (ThreadPools.class) {
                if (PENDING.isEmpty()) {
                    return;
                }
                next = PENDING.remove(0);
            }
            next.get();
        }
    }
}
