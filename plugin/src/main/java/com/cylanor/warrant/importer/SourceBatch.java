package com.cylanor.warrant.importer;

/**
 * An import batch paired with the source it was read from.
 */
public record SourceBatch(ImportSource source, ImportBatch batch) {
}
