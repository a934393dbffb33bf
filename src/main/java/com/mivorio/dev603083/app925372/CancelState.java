package com.mivorio.dev603083.app925372;

/**
 * A CancelSignal that, once cancelled, stays cancelled.
 */
public class CancelState implements CancelSignal {
    /**
     * Volatile so the worker thread sees a cancel() made on another thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
