/*
 * Command-line driver that reads a CSV file into a Spark frame and hands it to one of three
 * MLOpsReporting calls, chosen by the first argument, with fixed deployment and model ids. The
 * spool directory argument becomes a filesystem channel config. The Spark session is stopped
 * whether or not the report succeeds.
 */
package com.dorralin.mlops_spark_utils.example;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops_spark_utils.MLOpsReporting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Reports a CSV file through MLOpsReporting on a local Spark session:
 *
 * <pre>
 * predictions CSV SPOOL_DIR TARGETS [ASSOC_ID_COLUMN]
 * stats CSV SPOOL_DIR TARGETS [FEATURE=TYPE,...]
 * actuals CSV SPOOL_DIR
 * </pre>
 */
public class ReportingExample {
    public static void main(String[] args) throws DRCommonException {
        String mode = args[0];
        // Builds the same key=value config form that MLOps.init() parses.
        String channelConfig = "spooler_type=filesystem;directory=" + args[2];
        // Runs Spark in-process with two threads, bound to the loopback address and without the
        // web UI.
        SparkSession spark =
                SparkSession.builder()
                        .master("local[2]")
                        .appName("mlops-reporting-example")
                        .config("spark.driver.host", "127.0.0.1")
                        .config("spark.driver.bindAddress", "127.0.0.1")
                        .config("spark.ui.enabled", "false")
                        .getOrCreate();
        try {
            // With inferSchema, a column of whole numbers comes out as an integer type, which
            // reportPredictions refuses as a target because it requires a double.
            Dataset<Row> dataFrame =
                    spark.read()
                            .option("header", "true")
                            .option("inferSchema", "true")
                            .csv(args[1]);
            switch (mode) {
                case "predictions":
                    // The trailing 100 limits how many rows go into one record, the way
                    // MLOpsReportingTest checks with 2; the optional fifth argument names the
                    // association id column.
                    MLOpsReporting.reportPredictions(
                            dataFrame,
                            "example-deployment",
                            "example-model",
                            channelConfig,
                            null,
                            targets(args[3]),
                            args.length > 4 ? args[4] : null,
                            null,
                            100);
                    break;
                case "stats":
                    Map<String, FeatureType> featureTypes = new HashMap<>();
                    if (args.length > 4) {
                        // Each entry is NAME=TYPE, with TYPE matched case-insensitively against
                        // FeatureType; an unknown type makes valueOf throw
                        // IllegalArgumentException, and an entry without '=' fails with an index
                        // error.
                        for (String featureType : args[4].split(",")) {
                            String[] nameAndType = featureType.split("=");
                            featureTypes.put(
                                    nameAndType[0],
                                    FeatureType.valueOf(nameAndType[1].toUpperCase()));
                        }
                    }
                    MLOpsReporting.reportAggregatedStats(
                            dataFrame,
                            null,
                            targets(args[3]),
                            null,
                            "example-deployment",
                            "example-model",
                            channelConfig,
                            featureTypes,
                            null,
                            null,
                            null,
                            100);
                    break;
                case "actuals":
                    MLOpsReporting.reportActuals(
                            dataFrame, "example-deployment", "example-model", channelConfig);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown mode: " + mode);
            }
        } finally {
            // Placed in finally so the session stops even when a report throws or the mode is
            // unknown.
            spark.stop();
        }
    }

    private static List<String> targets(String targets) {
        // No trimming is done: "a, b" yields the names "a" and " b".
        return Arrays.asList(targets.split(","));
    }
}
