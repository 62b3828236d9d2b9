/*
 * Immutable record of a revocation: the revoking UUID, an optional reason and the instant it
 * happened.
 */
package com.cylanor.warrant.api.model;

import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Who cleared the punishment, why, and when. */
public record Revocation(@NotNull UUID by, @Nullable String reason, @NotNull Instant at) {
    @SuppressWarnings("override")
    public @NotNull UUID by() {
        return by;
    }

    /**
     * Reason is the only component that may be null, so callers must handle a revocation without
     * one.
     */
    @SuppressWarnings("override")
    public @Nullable String reason() {
        return reason;
    }

    @SuppressWarnings("override")
    public @NotNull Instant at() {
        return at;
    }
}
