/*
 * Shared setters that let one piece of configuration code apply control values to a whole client
 * or to one method; a supplier that yields an empty Optional means no value at that level.
 */
package com.calvitro.charon.model;

import com.calvitro.charon.annotations.ExhaustedPoolStrategy;

import java.util.Optional;
import java.util.function.Supplier;

public interface ControlModel {
    void setTimeout(Supplier<Optional<Long>> timeoutMethod);

    void setRetries(Supplier<Optional<Long>> retriesMethod);

    void setIntervalRetries(Supplier<Optional<Long>> intervalRetriesMethod);

    void setMaxConcurrentRequests(Supplier<Optional<Long>> maxConcurrentRequests);

    void setPoolExhaustedStrategy(ExhaustedPoolStrategy poolExhaustedStrategy);

    void setBlockWait(Supplier<Optional<Long>> blockWait);

}
