package com.dorralin.mlops.common.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsAggregationUtils {
    /**
     * Turns reported predictions into numeric columns for the stats aggregator: regression
     * predictions (no class names) under "PREDICTION", classification probability lists as one
     * column per class name.
     */
    public static Map<String, List<Double>> convertPredictionsForAggregation(
            List<?> predictions, List<String> classNames) {
        Map<String, List<Double>> predictionsMap = new HashMap<>();
        // Null or empty class names mean regression. Each prediction must then be a Double, or the
        // cast throws ClassCastException.
        if (classNames == null || classNames.isEmpty()) {
            List<Double> values = new ArrayList<>();
            predictions.forEach(prediction -> values.add((Double) prediction));
            predictionsMap.put("PREDICTION", values);
            return predictionsMap;
        }
        for (int classIndex = 0; classIndex < classNames.size(); classIndex++) {
            List<Double> values = new ArrayList<>();
            for (Object row : predictions) {
                // Each row must be a list with at least one entry per class name, in the order of
                // classNames. A shorter row throws.
                values.add((Double) ((List<?>) row).get(classIndex));
            }
            predictionsMap.put(classNames.get(classIndex), values);
        }
        return predictionsMap;
    }
}
