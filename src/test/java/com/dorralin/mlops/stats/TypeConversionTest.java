/*
 * Checks TypeConversion: special feature types given as strings come back as numbers typed
 * NUMERIC, and strftime-style date formats map to Java date patterns.
 */
package com.dorralin.mlops.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TypeConversionTest {
    @Test
    void convertsSpecialFeaturesToNumeric() {
        // Heights mix feet and inches forms, and the expected values are inches: 5'10" is 5 * 12 +
        // 10 = 70 and 6' is 72.
        Map<String, List<Object>> features =
                Map.of(
                        "date", List.of("1970-01-02"),
                        "dateWithoutFormat", List.of("1970-01-02"),
                        "price", List.of("$1,234.50"),
                        "priceWithoutSeparator", List.of("$12.50"),
                        "priceWithoutSymbol", List.of("1,234.50"),
                        "height", List.of("5'10\"", "6'", "3\"", "5'10"),
                        "share", List.of("45%"),
                        "note", List.of("x"));
        Map<String, FeatureType> featureTypes =
                Map.of(
                        "date", FeatureType.DATE,
                        "dateWithoutFormat", FeatureType.DATE,
                        "price", FeatureType.CURRENCY,
                        "priceWithoutSeparator", FeatureType.CURRENCY,
                        "priceWithoutSymbol", FeatureType.CURRENCY,
                        "height", FeatureType.LENGTH,
                        "share", FeatureType.PERCENTAGE);
        // Only some columns get a format; dateWithoutFormat has none.
        Map<String, String> formats =
                Map.of(
                        "date", "%Y-%m-%d",
                        "price", "x__$__.",
                        "priceWithoutSeparator", "x__$",
                        "priceWithoutSymbol", "USD");

        TypeConversion.ConvertedFeatureTypes converted =
                TypeConversion.convertFeaturesForAggregation(features, featureTypes, formats);

        // The DATE column without a format is expected to be missing from the converted features,
        // while the untyped note column passes through unchanged.
        assertEquals(
                Map.of(
                        "date", List.of(719164.0),
                        "price", List.of(1234.5),
                        "priceWithoutSeparator", List.of(12.5),
                        "priceWithoutSymbol", List.of(1234.5),
                        "height", List.of(70.0, 72.0, 3.0, 70.0),
                        "share", List.of(45.0),
                        "note", List.of("x")),
                converted.features);
        // Only the converted columns appear in the returned types, each as NUMERIC; neither note
        // nor dateWithoutFormat has an entry.
        assertEquals(
                Map.of(
                        "date", FeatureType.NUMERIC,
                        "price", FeatureType.NUMERIC,
                        "priceWithoutSeparator", FeatureType.NUMERIC,
                        "priceWithoutSymbol", FeatureType.NUMERIC,
                        "height", FeatureType.NUMERIC,
                        "share", FeatureType.NUMERIC),
                converted.featureTypes);
    }

    @Test
    void translatesStrftimeFormat() {
        // Each strftime field maps to its Java counterpart (%Y to yyyy, %m to MM, %d to dd, %H to
        // HH, %M to mm, %S to ss), and the separators are kept.
        assertEquals(
                "yyyy-MM-dd HH:mm:ss",
                TypeConversion.convertFormatDateUnixToJava("%Y-%m-%d %H:%M:%S"));
    }
}
