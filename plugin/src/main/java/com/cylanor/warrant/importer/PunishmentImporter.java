/*
 * Writes the records of one ImportBatch to the PunishmentRepository, keyed by source name and
 * sourceId, and tallies an ImportReport. The counts start from the skipped and failed totals the
 * reader already found. onImported runs only for records actually stored. A dry run writes nothing
 * and only checks hasImported.
 */
package com.cylanor.warrant.importer;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.storage.PunishmentRepository;
import com.cylanor.warrant.storage.StorageException;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes import batches to the repository, reporting progress every
 * PROGRESS_INTERVAL records. A dry run only checks which records were
 * already imported.
 */
public final class PunishmentImporter {
	public static final int PROGRESS_INTERVAL = 1_000;

	private final PunishmentRepository repository;
	private final Consumer<Punishment> onImported;
	private final Logger logger;

	public PunishmentImporter(
			final PunishmentRepository repository,
			final Consumer<Punishment> onImported,
			final Logger logger
	) {
		this.repository = repository;
		this.onImported = onImported;
		this.logger = logger;
	}

	public ImportReport run(
			final ImportSource source,
			final ImportBatch batch,
			final boolean dryRun,
			final IntConsumer progress
	) {
		var sourceName = source.name();
		var imported = 0;
		var skipped = batch.skipped();
		var failed = batch.failed();
		var processed = 0;

		for (var record : batch.records()) {
			try {
				// A false result from createImported counts as skipped. In a dry run, records the
				// repository does not yet have count as imported and the rest as skipped.
				if (!dryRun && this.repository.createImported(record.punishment(), sourceName, record.sourceId())) {
					++imported;
					this.onImported.accept(record.punishment());
				} else if (dryRun && !this.repository.hasImported(sourceName, record.sourceId()))
					++imported;
				else
					++skipped;
			} catch (final StorageException exception) {
				// A StorageException fails only this record and the loop goes on; other exceptions
				// leave run.
				this.logger.log(Level.SEVERE, "Could not import " + sourceName + " row " + record.sourceId(), exception);
				++failed;
			}
			++processed;
			// With 2,500 records, progress gets 1000 and 2000; the remainder is not reported.
			if (processed % PROGRESS_INTERVAL == 0)
				progress.accept(processed);
		}

		return new ImportReport(imported, skipped, failed);
	}
}
