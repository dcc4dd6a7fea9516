/*
 * Turns raw feature columns of dates, lengths, currency amounts and percentages into numbers so
 * they can be aggregated as numeric features. convertFeaturesForAggregation picks a converter for
 * each typed feature by its FeatureType, hands it that feature's format string from
 * featureFormats, and records the converted column as NUMERIC. The length, percentage and date
 * converters pass Double values through, widen Integer values, parse String values, and give NaN
 * for other types or text that fails to parse. The currency converter treats every value as a
 * string. Date formats written with strftime directives are first rewritten into DateTimeFormatter
 * patterns by convertFormatDateUnixToJava. Both output maps come back together in a
 * ConvertedFeatureTypes holder.
 */
package com.dorralin.mlops.stats;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TypeConversion {
    /**
     * Rewrites the format by plain substring replacement, so "%Y-%m-%dT%H:%M:%S" becomes
     * "yyyy-MM-dd'T'HH:mm:ss".
     */
    public static String convertFormatDateUnixToJava(String unixFormat) {
        String javaFormat = unixFormat;
        // maps strftime directives to DateTimeFormatter pattern letters
        Map<String, String> replaceMap = new HashMap<String, String>() {
            {
                put("%Y", "yyyy");
                put("%y", "yy");
                put("%m", "MM");
                put("%d", "dd");
                put("%H", "HH");
                put("%M", "mm");
                put("%S", "ss");
                put("%f", "SSSSSS");
                put("T", "'T'");
                put("%p", "a");
                put("Z", "XXX");
                put("%I", "hh");
            }
        };
        // The HashMap visits entries in no fixed order, but the result does not depend on it,
        // because no replacement text contains another entry's key. Any literal uppercase T or Z
        // in the input is replaced as well.
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            javaFormat = javaFormat.replace(entry.getKey(), entry.getValue());
        }
        return javaFormat;
    }

    /**
     * Pairs the converted columns with their resulting types. The features map can also hold
     * untyped columns that have no entry in featureTypes.
     */
    public static class ConvertedFeatureTypes {
        public Map<String, List<Object>> features;
        public Map<String, FeatureType> featureTypes;

        public ConvertedFeatureTypes(
                Map<String, List<Object>> features, Map<String, FeatureType> featureTypes) {
            this.features = features;
            this.featureTypes = featureTypes;
        }
    }

    /**
     * Builds new output maps and leaves the input maps unmodified. A column with no entry in
     * featureTypes goes into the output under its own list but gets no output type.
     */
    public static ConvertedFeatureTypes convertFeaturesForAggregation(
            Map<String, List<Object>> features,
            Map<String, FeatureType> featureTypes,
            Map<String, String> featureFormats) {
        Map<String, List<Object>> featuresOutput = new HashMap<>();
        Map<String, FeatureType> featureTypesOutput = new HashMap<>();

        features.forEach(
                (featureName, feature) -> {
                    if (!featureTypes.containsKey(featureName)) {
                        featuresOutput.put(featureName, feature);
                    }
                });

        featureTypes.forEach(
                (featureName, featureType) -> {
                    List<Object> feature = features.get(featureName);
                    String format = null;
                    if (featureFormats != null && featureFormats.containsKey(featureName)) {
                        format = featureFormats.get(featureName);
                    }

                    // DATE and CURRENCY columns need a non-empty format; without one they are left
                    // out of both output maps. LENGTH and PERCENTAGE columns are converted with or
                    // without a format. Any other type passes through with its type unchanged.
                    switch (featureType) {
                        case DATE:
                            if (format != null && !format.isEmpty()) {
                                featuresOutput.put(featureName, convertDate(feature, format));
                                featureTypesOutput.put(featureName, FeatureType.NUMERIC);
                            }
                            break;
                        case LENGTH:
                            feature = convertLength(feature, format);
                            featuresOutput.put(featureName, feature);
                            featureTypesOutput.put(featureName, FeatureType.NUMERIC);
                            break;
                        case CURRENCY:
                            if (format != null && !format.isEmpty()) {
                                featuresOutput.put(featureName, convertCurrency(feature, format));
                                featureTypesOutput.put(featureName, FeatureType.NUMERIC);
                            }
                            break;
                        case PERCENTAGE:
                            feature = convertPercentages(feature, format);
                            featuresOutput.put(featureName, feature);
                            featureTypesOutput.put(featureName, FeatureType.NUMERIC);
                            break;
                        default:
                            featuresOutput.put(featureName, features.get(featureName));
                            featureTypesOutput.put(featureName, featureType);
                            break;
                    }
                });

        return new ConvertedFeatureTypes(featuresOutput, featureTypesOutput);
    }

    /**
     * Gives NaN instead of throwing when the text is not a number, so one bad value does not stop
     * the conversion of a whole column.
     */
    private static Double parseDoubleOrNan(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static List<Object> convertCurrency(List<Object> feature, String format) {
        if (format != null && !format.isEmpty()) {
            String currencySymbol;
            String centsSeparator;

            // The format is split on "__": the second part is the currency symbol and an optional
            // third part is the cents separator. For example, "currency__€__," gives symbol "€"
            // and separator ",". Any other part count leaves the symbol empty and the separator
            // null.
            String[] currencyFormat = format.split("__");
            if (currencyFormat.length == 2) {
                currencySymbol = currencyFormat[1];
                centsSeparator = null;
            } else if (currencyFormat.length == 3) {
                currencySymbol = currencyFormat[1];
                centsSeparator = currencyFormat[2];
            } else {
                currencySymbol = "";
                centsSeparator = null;
            }
            return feature
                    .stream()
                    .map((obj) -> convertCurrency(obj, currencySymbol, centsSeparator))
                    .collect(Collectors.toList());
        }
        // Only reached with a null or empty format, which the caller never passes here.
        return null;
    }

    private static Object convertCurrency(
            Object obj, String currencySymbol, String centsSeparator) {
        String val = (String) obj;

        if (val != null && !val.isEmpty()) {
            val = val.replace(currencySymbol, "").replace(" ", "");
            // With "," as the cents separator, "." is the thousands mark. Because spaces were
            // already removed, "€1.234,50" and "1 234,50" both become "1234.50" and then 1234.5.
            if (",".equals(centsSeparator)) {
                val = val.replace(".", "").replace(",", ".");
            } else {
                // Otherwise, with or without a cents separator, "." is the decimal mark, so
                // "$1,234.50" becomes 1234.5.
                val = val.replace(",", "");
            }
            return parseDoubleOrNan(val);
        }
        // A null or empty value gives NaN.
        return Double.NaN;
    }

    /**
     * Converts lengths to inches: "5'10\"" and "5'10" give 5*12+10 = 70.0, "6'" gives 72.0, "3\""
     * gives 3.0; plain numbers pass through.
     */
    private static List<Object> convertLength(List<Object> feature, String format) {
        // Each element is mapped on its own. A String is first tried as a plain number and only
        // then read by its foot (') and inch (") marks.
        return feature
                .stream()
                .map(
                        (obj) -> {
                            if (obj instanceof Double) {
                                return obj;
                            } else if (obj instanceof Integer) {
                                return Double.valueOf((Integer) obj);
                            } else if (obj instanceof String) {
                                String objStr = (String) obj;
                                try {
                                    return Double.parseDouble(objStr);
                                } catch (NumberFormatException e) {
                                    if (objStr.contains("'") && !objStr.trim().endsWith("'")) {
                                        // Text follows the foot mark, so the split has inches.
                                        String[] splitStr = objStr.split("'");
                                        return parseDoubleOrNan(splitStr[0]) * 12
                                                + parseDoubleOrNan(splitStr[1].replace("\"", ""));
                                    } else if (objStr.contains("'")) {
                                        // The trim check also sends "6' " here; Double.parseDouble
                                        // ignores the leftover space, which gives 6*12 = 72.0.
                                        return parseDoubleOrNan(objStr.replace("'", "")) * 12;
                                    } else {
                                        // With no foot mark, only the inch mark is removed. Text
                                        // with neither mark that already failed the plain parse
                                        // gives NaN.
                                        return parseDoubleOrNan(objStr.replace("\"", ""));
                                    }
                                }
                            } else {
                                return Double.NaN;
                            }
                        })
                .collect(Collectors.toList());
    }

    /**
     * Double and Integer elements are taken as already converted; only strings are parsed with the
     * pattern.
     */
    private static List<Object> convertDate(List<Object> featureList, String format) {
        if (format == null || format.isEmpty()) {
            return null;
        }
        List<Object> convertedList = new ArrayList<>();
        // A format containing "%" is read as strftime and rewritten. Any other format is used as a
        // DateTimeFormatter pattern as given.
        if (format.contains("%")) {
            format = convertFormatDateUnixToJava(format);
        }

        for (Object obj : featureList) {
            if (obj instanceof Double) {
                convertedList.add(obj);
            } else if (obj instanceof Integer) {
                convertedList.add(Double.valueOf((Integer) obj));
            } else if (obj instanceof String) {
                Double date = convertStringToDate((String) obj, format);
                convertedList.add(date);
            } else convertedList.add(Double.NaN);
        }
        return convertedList;
    }

    /**
     * The branch is chosen from the pattern text, case-sensitively: "mm" means minutes and "yy" a
     * year. So "yyyy-MM-dd" contains no "mm" and is parsed as a date only.
     */
    private static Double convertStringToDate(String dateStr, String format) {
        LocalDate epoch = LocalDate.ofEpochDay(0);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        try {
            long time;
            // For a time-only pattern, the time is placed on 1900-01-01 and counted in UTC epoch
            // seconds, so results are negative. For example, "05:30" with "mm:ss" gives
            // -2208988800 + 330 = -2208988470.0.
            if (!format.contains("yy") && format.contains("mm")) {
                LocalTime localTime;

                // LocalTime cannot be built without an hour field, so a zero hour is prepended to
                // both the pattern and the text.
                if (!(format.contains("H") || format.contains("h"))) {
                    DateTimeFormatter updateFormatter =
                            DateTimeFormatter.ofPattern("HH:" + format);
                    localTime = LocalTime.parse("00:" + dateStr, updateFormatter);
                } else {
                    localTime = LocalTime.parse(dateStr, formatter);
                }

                LocalDate dateZero = LocalDate.of(1900, 1, 1);
                LocalDateTime date = LocalDateTime.of(dateZero, localTime);
                time = date.toEpochSecond(ZoneOffset.UTC);

            } else if (format.contains("mm")) {
                LocalDateTime date = LocalDateTime.parse(dateStr, formatter);
                time = date.toEpochSecond(ZoneOffset.UTC);
            } else {
                LocalDate date = LocalDate.parse(dateStr, formatter);
                // For a date-only pattern, the result is the day count since 1970-01-01 shifted by
                // 719163, so "1970-01-02" gives 1 + 719163 = 719164.0.
                time = ChronoUnit.DAYS.between(epoch, date) + 719163;
            }
            return Double.valueOf(time);
        } catch (DateTimeParseException e) {
            return Double.NaN;
        }
    }

    private static List<Object> convertPercentages(List<Object> feature, String format) {
        return feature
                .stream()
                .map(
                        (obj) -> {
                            if (obj instanceof Double) {
                                return obj;
                            } else if (obj instanceof Integer) {
                                return Double.valueOf((Integer) obj);
                            } else if (obj instanceof String) {
                                String str = (String) obj;
                                // Only the percent sign is removed, so "12.5%" becomes 12.5, not
                                // 0.125.
                                return parseDoubleOrNan(str.replace("%", ""));
                            } else {
                                return Double.NaN;
                            }
                        })
                .collect(Collectors.toList());
    }
}
