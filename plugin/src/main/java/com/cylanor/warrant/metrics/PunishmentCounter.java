package com.cylanor.warrant.metrics;

import java.util.concurrent.atomic.AtomicInteger;

/** Punishments issued since the metrics last read the count. */
public final class PunishmentCounter {
    private final AtomicInteger issued = new AtomicInteger();

    public void increment() {
        issued.incrementAndGet();
    }

    /** The count since the last call; reading resets it. */
    public int drain() {
        // getAndSet reads and resets in one step, so no increment between them is lost.
        return issued.getAndSet(0);
    }
}
