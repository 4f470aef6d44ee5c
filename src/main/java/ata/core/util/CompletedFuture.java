/*
 * Adapts a value that is already known to the Future interface, so callers that expect a future
 * get it without an executor.
 */
package ata.core.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that already holds its value.
 */
public class CompletedFuture<T> implements Future<T> {
    private final T value;

    public CompletedFuture(T value) {
        this.value = value;
    }

    /**
     * Cancellation always fails because the value already exists, which is why isCancelled reports
     * false.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * Returns at once, and timeout and unit are ignored.
     */
    @Override
    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
