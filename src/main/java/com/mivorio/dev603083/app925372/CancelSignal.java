package com.mivorio.dev603083.app925372;

/**
 * Lets one thread ask a load or save running on another to stop.
 */
public interface CancelSignal {
    /**
     * Only a request: the work stops when it next checks isCancelled().
     */
    void cancel();

    boolean isCancelled();
}
