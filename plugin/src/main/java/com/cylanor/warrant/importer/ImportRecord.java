package com.cylanor.warrant.importer;

import com.cylanor.warrant.api.model.Punishment;

/** One source row and the Warrant record it would become. */
public record ImportRecord(String sourceId, Punishment punishment) {
}
