/*
 * Holds immutable pool settings that the factory passes into each method's Options, along with
 * proxy options. The no-argument constructor sets maxConcurrentRequests to -1, the exhausted-pool
 * strategy to exceptionOnError and blockWait to 1000. The other constructor takes all three values
 * as given, without checking them.
 */
package com.calvitro.charon;

import com.calvitro.charon.annotations.ExhaustedPoolStrategy;

public class ClientOptions {
    private final int maxConcurrentRequests;
    private final ExhaustedPoolStrategy exhaustedPoolStrategy;

    private final int blockWait;
    public ClientOptions() {
        this.maxConcurrentRequests = -1;
        this.exhaustedPoolStrategy = ExhaustedPoolStrategy.exceptionOnError;

        this.blockWait = 1000;
    }

    public ClientOptions(int maxConcurrentRequests, ExhaustedPoolStrategy exhaustedPoolStrategy, int blockWait) {
        this.maxConcurrentRequests = maxConcurrentRequests;
        this.exhaustedPoolStrategy = exhaustedPoolStrategy;
        this.blockWait = blockWait;
    }

    public int getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public ExhaustedPoolStrategy getExhaustedPoolStrategy() {
        return exhaustedPoolStrategy;
    }

    public int getBlockWait() {
        return blockWait;
    }
}
