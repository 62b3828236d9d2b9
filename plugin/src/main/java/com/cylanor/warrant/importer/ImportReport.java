/*
 * Immutable import totals; plus adds each count pairwise into a new report.
 */
package com.cylanor.warrant.importer;

/** Host-neutral import totals. */
public record ImportReport(int imported, int skipped, int failed) {
    public ImportReport plus(final ImportReport other) {
        return new ImportReport(imported + other.imported, skipped + other.skipped, failed + other.failed);
    }
}
