package com.cylanor.warrant.importer;

import java.util.ArrayList;
import java.util.List;

/** Rows read from one ban-plugin source, plus the amount skipped or failed while reading. */
public record ImportBatch(List<ImportRecord> records, int skipped, int failed) {
    public ImportBatch {
        // A defensive copy keeps the batch immutable; List.copyOf throws if a record is null.
        records = List.copyOf(records);
    }

    /**
     * Concatenates the two batches in order, this batch's records first, and sums their counters.
     */
    public ImportBatch plus(final ImportBatch other) {
        final List<ImportRecord> merged = new ArrayList<>(records);
        merged.addAll(other.records);
        return new ImportBatch(merged, skipped + other.skipped, failed + other.failed);
    }
}
