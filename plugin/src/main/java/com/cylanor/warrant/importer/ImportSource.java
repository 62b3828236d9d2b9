package com.cylanor.warrant.importer;

/** A source Warrant can import punishments from. */
public enum ImportSource {
    /**
     * ESSENTIALS also brings in VANILLA results, as handled in ImportSources.
     */
    VANILLA,
    ADVANCEDBAN,
    LITEBANS,
    ESSENTIALS,
    LIBERTYBANS
}
