package kd.tmc.fbp.common.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

/** Treasury base library stand-in: runs an operation on batches of data, one pool thread per batch. */
public class MultiThreadOperationExecutor {
    private static final int MAX_THREADS = 4;

    /**
     * Splits the data into batches of {@code batchSize}, runs the operation on each batch in a
     * thread pool and waits for all; the first failure is rethrown.
     */
    public <T, R> void doBatchOperation(List<T> dataList, int batchSize, Function<List<T>, R> operation) {
        if (dataList.isEmpty()) {
            return;
        }
        int batches = (dataList.size() + batchSize - 1) / batchSize;
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(batches, MAX_THREADS));
        try {
            List<Future<R>> futures = new ArrayList<>(batches);
            for (int i = 0; i < dataList.size(); i += batchSize) {
                List<T> batch = dataList.subList(i, Math.min(i + batchSize, dataList.size()));
                futures.add(executor.submit(() -> operation.apply(batch)));
            }
            for (Future<R> future : futures) {
                future.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } finally {
            executor.shutdown();
        }
    }
}
