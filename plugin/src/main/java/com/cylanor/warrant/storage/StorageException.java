package com.cylanor.warrant.storage;

/** Unchecked wrapper for a failed database call, so callers decide per record or per command. */
public final class StorageException extends RuntimeException {
    /**
     * The database error is kept as the cause.
     */
    public StorageException(final Throwable cause) {
        super(cause);
    }
}
