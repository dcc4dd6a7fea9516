/*
 * Turns one group of column values into per-column statistic maps held on the aggregator.
 * aggregate() first passes the features through TypeConversion, whose converted values and types
 * drive the rest. It then types each column and hands it to numericStats or categoryStats, while
 * every prediction column goes to numericStats. Results accumulate in two insertion-ordered maps
 * that the getters return as they are, so a later aggregate() call on the same object replaces
 * columns of the same name and adds the rest.
 */
package com.dorralin.mlops.stats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Aggregates a group of feature values and predictions into per-column statistics: count, missing
 * count, min, max, mean and an equal-width histogram for numeric columns, and value counts for
 * category columns.
 */
public class StatsAggregator {
    public static final int DEFAULT_HISTOGRAM_BIN_COUNT = 10;
    public static final int DEFAULT_DISTINCT_CATEGORY_COUNT = 10;

    private final Map<String, Map<String, Object>> featureStats = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> predictionStats = new LinkedHashMap<>();

    /**
     * Aggregates the given columns. Special types are converted to NUMERIC first; a column with no
     * declared type is NUMERIC when all its non-null values are numbers, else CATEGORY, and is left
     * out when it holds more distinct values than distinctCategoryCount.
     */
    public void aggregate(
            Map<String, List<Object>> features,
            Map<String, FeatureType> featureTypes,
            Map<String, List<Double>> predictions,
            Integer histogramBinCount,
            Integer distinctCategoryCount) {
        // A null argument falls back to the default of 10 for both limits.
        int binCount = histogramBinCount != null ? histogramBinCount : DEFAULT_HISTOGRAM_BIN_COUNT;
        int categoryCount =
                distinctCategoryCount != null
                        ? distinctCategoryCount
                        : DEFAULT_DISTINCT_CATEGORY_COUNT;
        TypeConversion.ConvertedFeatureTypes converted =
                TypeConversion.convertFeaturesForAggregation(features, featureTypes, null);

        converted.features.forEach(
                (featureName, values) -> {
                    if (values == null) {
                        return;
                    }
                    FeatureType featureType = converted.featureTypes.get(featureName);
                    if (featureType == null) {
                        // An all-null column also counts as NUMERIC and gets only count and
                        // missingCount. An undeclared column that is neither numeric nor above the
                        // distinct limit keeps a null type and so takes the category branch below.
                        // A declared CATEGORY column is never dropped for having too many values.
                        if (values.stream().allMatch(v -> v == null || v instanceof Number)) {
                            featureType = FeatureType.NUMERIC;
                        } else if (values.stream().filter(Objects::nonNull).distinct().count()
                                > categoryCount) {
                            return;
                        }
                    }
                    featureStats.put(
                            featureName,
                            featureType == FeatureType.NUMERIC
                                    ? numericStats(values, binCount)
                                    : categoryStats(values, categoryCount));
                });
        // Prediction columns are always treated as numeric; a null predictions map throws
        // NullPointerException here.
        predictions.forEach(
                (name, values) -> predictionStats.put(name, numericStats(values, binCount)));
    }

    public Map<String, Map<String, Object>> getFeatureStats() {
        return featureStats;
    }

    public Map<String, Map<String, Object>> getPredictionStats() {
        return predictionStats;
    }

    private static Map<String, Object> numericStats(List<?> values, int binCount) {
        List<Double> numbers = new ArrayList<>();
        for (Object value : values) {
            // NaN values and anything that is not a Number, such as a string in a declared NUMERIC
            // column, count toward missingCount rather than count.
            if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue())) {
                numbers.add(((Number) value).doubleValue());
            }
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("type", FeatureType.NUMERIC.name());
        stats.put("count", numbers.size());
        stats.put("missingCount", values.size() - numbers.size());
        // With no usable numbers, only type, count and missingCount are reported.
        if (numbers.isEmpty()) {
            return stats;
        }

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        double sum = 0;
        for (double number : numbers) {
            min = Math.min(min, number);
            max = Math.max(max, number);
            sum += number;
        }
        // With values 0, 1, 2, 4 and 2 bins, the width is (4 - 0) / 2 = 2 and the edges come out
        // as 0, 2, 4.
        double width = (max - min) / binCount;
        double[] binEdges = new double[binCount + 1];
        for (int i = 0; i < binCount; i++) {
            binEdges[i] = min + i * width;
        }
        // The last edge is set to max itself rather than min + binCount * width, which rounding
        // could leave slightly off.
        binEdges[binCount] = max;
        int[] counts = new int[binCount];
        for (double number : numbers) {
            // max falls in the last bin; with min equal to max every value is in the first.
            int bin = width == 0 ? 0 : Math.min((int) ((number - min) / width), binCount - 1);
            // In that example 0 and 1 land in bin 0, 2 gives (2 - 0) / 2 = 1, and 4 gives 2, which
            // is clamped to 1, so the counts are 2 and 2.
            counts[bin]++;
        }
        Map<String, Object> histogram = new LinkedHashMap<>();
        histogram.put("binEdges", binEdges);
        histogram.put("counts", counts);

        stats.put("min", min);
        stats.put("max", max);
        // For 0, 1, 2, 4 the mean is 7 / 4 = 1.75.
        stats.put("mean", sum / numbers.size());
        stats.put("histogram", histogram);
        return stats;
    }

    /** Counts at most distinctCategoryCount values; later new values add to count only. */
    private static Map<String, Object> categoryStats(List<?> values, int distinctCategoryCount) {
        Map<String, Integer> categoryCounts = new LinkedHashMap<>();
        int count = 0;
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            count++;
            // Values are compared by their string form, so the number 1 and the string "1" share
            // one entry.
            String category = String.valueOf(value);
            // A value already counted keeps counting after the limit is reached. With a limit of 2
            // and values a, b, c, a, null, a and b are kept and c only raises count, giving a:2,
            // b:1, count 4 and missingCount 1.
            if (categoryCounts.containsKey(category)
                    || categoryCounts.size() < distinctCategoryCount) {
                categoryCounts.merge(category, 1, Integer::sum);
            }
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("type", FeatureType.CATEGORY.name());
        stats.put("count", count);
        stats.put("missingCount", values.size() - count);
        stats.put("categoryCounts", categoryCounts);
        return stats;
    }
}
