package com.NorveNia;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes, so no PendingIntent replaces another. */
public class IdGenerator {
    /**
     * Starts at 0, so the first code is 1; the count starts over in each process.
     */
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
