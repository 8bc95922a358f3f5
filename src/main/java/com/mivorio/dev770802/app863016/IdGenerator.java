package com.mivorio.dev770802.app863016;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other for the PendingIntents of one run. */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
