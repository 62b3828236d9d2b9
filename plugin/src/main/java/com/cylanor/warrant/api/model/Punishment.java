package com.cylanor.warrant.api.model;

import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One punishment record: whom, what, who issued it, why, until when, and whether it was lifted. */
public record Punishment(
        @NotNull UUID id,
        @NotNull UUID target,
        @NotNull PunishmentType type,
        @NotNull PunishmentIssuer issuer,
        @Nullable String reason,
        @Nullable Instant expiresAt,
        @Nullable Revocation revocation
) {
    public boolean revoked() {
        return revocation != null;
    }

    /** A permanent punishment never expires; a timed one has expired once its expiry is not after now. */
    public boolean expired() {
        return expiresAt != null && !expiresAt.isAfter(Instant.now());
    }
}
