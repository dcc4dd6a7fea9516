/*
 * Checks StatsAggregator's numeric histograms, capped category counts and typing of undeclared
 * columns on small hand-made columns.
 */
package com.dorralin.mlops.stats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatsAggregatorTest {
    private static Map<String, Map<String, Object>> aggregate(
            Map<String, List<Object>> features, Map<String, FeatureType> featureTypes) {
        StatsAggregator statsAggregator = new StatsAggregator();
        // Two histogram bins and a distinct-category limit of 2 keep the expected numbers small;
        // no predictions are aggregated.
        statsAggregator.aggregate(features, featureTypes, Map.of(), 2, 2);
        return statsAggregator.getFeatureStats();
    }

    private static Object histogram(Map<String, Object> stats, String key) {
        return ((Map<?, ?>) stats.get("histogram")).get(key);
    }

    @Test
    void histogramPutsMaxInLastBinAndEqualValuesInFirst() {
        Map<String, Map<String, Object>> stats =
                aggregate(
                        Map.of(
                                "spread", Arrays.asList(0.0, 1.0, 2.0, 4.0, null, Double.NaN),
                                "flat", List.of(3, 3)),
                        Map.of());

        Map<String, Object> spread = stats.get("spread");
        // null and NaN are the 2 missing values; the other four sum to 7, so the mean is 7 / 4 =
        // 1.75.
        assertEquals(4, spread.get("count"));
        assertEquals(2, spread.get("missingCount"));
        assertEquals(1.75, spread.get("mean"));
        assertArrayEquals(new double[] {0.0, 2.0, 4.0}, (double[]) histogram(spread, "binEdges"));
        assertArrayEquals(new int[] {2, 2}, (int[]) histogram(spread, "counts"));
        // Two equal values give a zero width, so both land in the first bin.
        assertArrayEquals(new int[] {2, 0}, (int[]) histogram(stats.get("flat"), "counts"));
    }

    @Test
    void categoryCountsStopAtDistinctCategoryCount() {
        Map<String, Object> city =
                aggregate(
                                Map.of("city", Arrays.asList("a", "b", "c", "a", null)),
                                Map.of("city", FeatureType.CATEGORY))
                        .get("city");

        assertEquals(4, city.get("count"));
        assertEquals(1, city.get("missingCount"));
        // c is the third distinct value, over the limit of 2, so it adds to count but gets no
        // entry.
        assertEquals(Map.of("a", 2, "b", 1), city.get("categoryCounts"));
    }

    @Test
    void undeclaredColumnsAreTypedByTheirValues() {
        Map<String, Map<String, Object>> stats =
                aggregate(
                        Map.of(
                                "few", List.of("x", "y", "x"),
                                "many", List.of("x", "y", "z"),
                                "numbers", Arrays.asList(1, null, 2L)),
                        Map.of());

        // few has 2 distinct values, within the limit; many has 3 and is dropped; numbers mixes
        // Integer, Long and null, and all of them are accepted as numeric.
        assertEquals("CATEGORY", stats.get("few").get("type"));
        assertFalse(stats.containsKey("many"));
        assertEquals("NUMERIC", stats.get("numbers").get("type"));
    }
}
