/*
 * Immutable pair of the issuing player's UUID and the instant the record was issued.
 */
package com.cylanor.warrant.api.model;

import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** Who issued the record and when. */
public record PunishmentIssuer(@NotNull UUID issuer, @NotNull Instant issuedAt) {
    @SuppressWarnings("override")
    public @NotNull UUID issuer() {
        return issuer;
    }

    @SuppressWarnings("override")
    public @NotNull Instant issuedAt() {
        return issuedAt;
    }
}
