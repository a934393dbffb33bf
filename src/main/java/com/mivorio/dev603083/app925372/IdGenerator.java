package com.mivorio.dev603083.app925372;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in this process, so PendingIntents never replace each
 * other.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The first call returns 1; after Integer.MAX_VALUE calls the ids wrap to negative
        // numbers.
        return lastId.incrementAndGet();
    }
}
