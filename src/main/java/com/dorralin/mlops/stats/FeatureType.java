package com.dorralin.mlops.stats;

/** How the stats aggregator treats a feature column. */
public enum FeatureType {
    /**
     * The aggregator computes stats only for NUMERIC and CATEGORY. The other types are converted
     * to NUMERIC before aggregation.
     */
    NUMERIC,
    CATEGORY,
    DATE,
    LENGTH,
    CURRENCY,
    PERCENTAGE
}
