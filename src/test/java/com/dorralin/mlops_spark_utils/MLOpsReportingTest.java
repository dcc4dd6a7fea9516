/*
 * Exercises MLOpsReporting end to end on a local Spark session and reads the JSON lines it leaves
 * in the spool file back through Jackson. Each test passes its own fresh temporary directory as
 * the channel directory, while one Spark session serves all tests. The tests cover prediction
 * batching across partitions, class names for classification, per-group aggregated stats, actuals
 * with and without the wasActedOn column, and the refusal messages for malformed frames.
 */
package com.dorralin.mlops_spark_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.stats.FeatureType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MLOpsReportingTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static SparkSession spark;

    /**
     * JUnit injects a new temporary directory for each test, so spool lines from one test never
     * show up in another.
     */
    @TempDir Path spoolDir;

    @BeforeAll
    static void startSpark() {
        // Binding to the loopback address and disabling the UI let the session start without
        // network setup or a UI port.
        spark =
                SparkSession.builder()
                        .master("local[2]")
                        .config("spark.driver.host", "127.0.0.1")
                        .config("spark.driver.bindAddress", "127.0.0.1")
                        .config("spark.ui.enabled", "false")
                        .getOrCreate();
    }

    @AfterAll
    static void stopSpark() {
        spark.stop();
    }

    /** Builds a frame from "name type" column specs and rows of values. */
    private static Dataset<Row> frame(String columns, Object[]... rows) {
        List<Row> rowList = new ArrayList<>();
        for (Object[] row : rows) {
            rowList.add(RowFactory.create(row));
        }
        // fromDDL reads a column spec such as "id STRING, age INT"; called with no rows, it yields
        // an empty frame that still has the schema, which the refusal tests rely on.
        return spark.createDataFrame(rowList, StructType.fromDDL(columns));
    }

    private String channelConfig() {
        return "spooler_type=filesystem;directory=" + spoolDir;
    }

    /**
     * Rereads the whole spool file on each call and keeps, in file order, only the lines whose
     * type field matches; the file must exist, or readAllLines throws.
     */
    private List<JsonNode> records(String type) throws IOException {
        List<JsonNode> records = new ArrayList<>();
        for (String line : Files.readAllLines(spoolDir.resolve("mlops-spool.jsonl"))) {
            JsonNode record = MAPPER.readTree(line);
            if (record.get("type").asText().equals(type)) {
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Runs reportPredictions with ids d and m and returns the message of the DRCommonException it
     * must throw.
     */
    private String predictionsRefusal(
            Dataset<Row> dataFrame, List<String> targets, String assocIdColName) {
        String config = channelConfig();
        return assertThrows(
                        DRCommonException.class,
                        () ->
                                MLOpsReporting.reportPredictions(
                                        dataFrame,
                                        "d",
                                        "m",
                                        config,
                                        null,
                                        targets,
                                        assocIdColName,
                                        null,
                                        1))
                .getMessage();
    }

    /**
     * Same pattern for reportActuals: the test fails unless a DRCommonException is thrown.
     */
    private String actualsRefusal(Dataset<Row> dataFrame) {
        String config = channelConfig();
        return assertThrows(
                        DRCommonException.class,
                        () -> MLOpsReporting.reportActuals(dataFrame, "d", "m", config))
                .getMessage();
    }

    @Test
    void reportPredictionsReportsEveryRowOfEveryPartition() throws Exception {
        // 90 rows where row i has id a<i>, age i and target i / 10.0, for example a37, 37 and 3.7.
        Object[][] rows = new Object[90][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {"a" + i, i, i / 10.0};
        }
        // 30 partitions leave only a few rows in each, so with at most 2 rows per record the rows
        // of one partition spread over several records.
        Dataset<Row> regression = frame("id STRING, age INT, target DOUBLE", rows).repartition(30);

        // 12.5 is the execution time that must come back in DEPLOYMENT_STATS; "id" is the
        // association id column, and 2 is the largest number of rows the test accepts per
        // PREDICTIONS_DATA record.
        MLOpsReporting.reportPredictions(
                regression, "d", "m", channelConfig(), 12.5, List.of("target"), "id", null, 2);

        // Only the first DEPLOYMENT_STATS line is read, and it must count all 90 rows.
        JsonNode stats = records("DEPLOYMENT_STATS").get(0).get("data");
        assertEquals(90, stats.get("numPredictions").asLong());
        assertEquals(12.5, stats.get("executionTime").asDouble());
        Map<String, String> reported = new HashMap<>();
        for (JsonNode record : records("PREDICTIONS_DATA")) {
            assertEquals("d", record.get("deploymentId").asText());
            JsonNode data = record.get("data");
            assertTrue(data.get("associationIds").size() <= 2);
            for (int i = 0; i < data.get("associationIds").size(); i++) {
                // Keys each row by its association id together with its age and prediction, such
                // as a37 -> "37 3.7", so the check below holds whatever record or order a row came
                // in.
                reported.put(
                        data.get("associationIds").get(i).asText(),
                        data.get("features").get("age").get(i)
                                + " "
                                + data.get("predictions").get(i));
            }
        }
        for (int i = 0; i < rows.length; i++) {
            assertEquals(i + " " + i / 10.0, reported.get("a" + i));
        }
        // Equal size with every id found means no association id outside a0 to a89 was reported.
        assertEquals(rows.length, reported.size());

        // Removing the file makes the next records() call see only the classification run.
        Files.delete(spoolDir.resolve("mlops-spool.jsonl"));
        // Class names come from the target column names: target_yes_PREDICTION is expected to be
        // reported as yes.
        Dataset<Row> classification =
                frame(
                                "f DOUBLE, target_yes_PREDICTION DOUBLE,"
                                        + " target_no_PREDICTION DOUBLE",
                                new Object[] {1.0, 0.75, 0.25})
                        .coalesce(1);
        MLOpsReporting.reportPredictions(
                classification,
                "d",
                "m",
                channelConfig(),
                null,
                List.of("target_yes_PREDICTION", "target_no_PREDICTION"),
                null,
                null,
                10);
        JsonNode data = records("PREDICTIONS_DATA").get(0).get("data");
        // Each prediction is the row's probabilities in the order of the target list, here 0.75
        // for yes, then 0.25 for no.
        assertEquals("[\"yes\",\"no\"]", data.get("classNames").toString());
        assertEquals("[[0.75,0.25]]", data.get("predictions").toString());
    }

    @Test
    void reportPredictionsChecksTheFrame() {
        // An empty frame with just the schema is enough to draw each refusal.
        Dataset<Row> dataFrame = frame("id STRING, count INT, target DOUBLE");
        assertEquals(
                "Must provide target columns names",
                predictionsRefusal(dataFrame, List.of(), null));
        assertEquals(
                "Column: score is not part of input Dataframe",
                predictionsRefusal(dataFrame, List.of("score"), null));
        // count is an INT column, so it is refused as a target, which must be a double.
        assertEquals(
                "Type of target column is not a double, got type [IntegerType] for column count",
                predictionsRefusal(dataFrame, List.of("count"), null));
        assertEquals(
                "assocIdColName key is not part of input dataframe",
                predictionsRefusal(dataFrame, List.of("target"), "key"));
    }

    @Test
    void reportAggregatedStatsReportsEachGroup() throws Exception {
        // Four rows in one partition; with the last argument 2 below they form two groups of two
        // rows, rows 1 and 2, then rows 3 and 4.
        Dataset<Row> regression =
                frame(
                                "age DOUBLE, city STRING, height STRING, share STRING, note STRING,"
                                        + " target DOUBLE",
                                new Object[] {1.0, "Paris", "5'10\"", "40%", "n1", 0.0},
                                new Object[] {3.0, "Rome", "6'", "50%", "n1", 1.0},
                                new Object[] {5.0, "Paris", "5'", null, "n2", 0.5},
                                new Object[] {5.0, null, "6'", "10%", "n3", 0.5})
                        .coalesce(1);
        Map<String, FeatureType> featureTypes =
                Map.of(
                        "city", FeatureType.CATEGORY,
                        "height", FeatureType.LENGTH,
                        "share", FeatureType.PERCENTAGE);

        // Only city, height and share get declared types; age and note are typed from their
        // values.
        MLOpsReporting.reportAggregatedStats(
                regression,
                null,
                List.of("target"),
                null,
                "d",
                "m",
                channelConfig(),
                featureTypes,
                5,
                2,
                null,
                2);

        assertEquals(
                4, records("DEPLOYMENT_STATS").get(0).get("data").get("numPredictions").asLong());
        List<JsonNode> groups = records("AGGREGATED_STATS");
        assertEquals(2, groups.size());
        // In the first group, ages 1.0 and 3.0 with 2 bins give width 1, edges 1, 2, 3 and one
        // value per bin.
        JsonNode first = groups.get(0).get("data").get("features");
        assertEquals("NUMERIC", first.get("age").get("type").asText());
        assertEquals(2, first.get("age").get("count").asInt());
        assertEquals("[1.0,2.0,3.0]", first.get("age").get("histogram").get("binEdges").toString());
        assertEquals("[1,1]", first.get("age").get("histogram").get("counts").toString());
        assertEquals(
                "{\"Paris\":1,\"Rome\":1}", first.get("city").get("categoryCounts").toString());
        // Heights 5'10" and 6' become 70 and 72, shares 40% and 50% average to 45, and note holds
        // n1 twice.
        assertEquals(70.0, first.get("height").get("min").asDouble());
        assertEquals(72.0, first.get("height").get("max").asDouble());
        assertEquals(45.0, first.get("share").get("mean").asDouble());
        assertEquals("{\"n1\":2}", first.get("note").get("categoryCounts").toString());
        // A regression target is reported under PREDICTION; its first-group values 0.0 and 1.0
        // give a max of 1.0.
        assertEquals(
                1.0,
                groups.get(0)
                        .get("data")
                        .get("predictions")
                        .get("PREDICTION")
                        .get("max")
                        .asDouble());
        JsonNode second = groups.get(1).get("data").get("features");
        // In the second group, ages 5.0 and 5.0 give zero width, so both land in the first bin;
        // the null city and the null share each count as missing.
        assertEquals("[2,0]", second.get("age").get("histogram").get("counts").toString());
        assertEquals(1, second.get("city").get("missingCount").asInt());
        assertEquals(1, second.get("share").get("missingCount").asInt());
        assertEquals("d", groups.get(1).get("deploymentId").asText());

        Files.delete(spoolDir.resolve("mlops-spool.jsonl"));
        Dataset<Row> classification =
                frame(
                                "f DOUBLE, target_yes_PREDICTION DOUBLE,"
                                        + " target_no_PREDICTION DOUBLE",
                                new Object[] {1.0, 0.75, 0.25},
                                new Object[] {2.0, 0.5, 0.5})
                        .coalesce(1);
        // Both rows fit in one group under a limit of 10, so the means are (0.75 + 0.5) / 2 =
        // 0.625 for yes and (0.25 + 0.5) / 2 = 0.375 for no.
        MLOpsReporting.reportAggregatedStats(
                classification,
                null,
                List.of("target_yes_PREDICTION", "target_no_PREDICTION"),
                null,
                "d",
                "m",
                channelConfig(),
                Map.of(),
                null,
                null,
                null,
                10);
        JsonNode predictions = records("AGGREGATED_STATS").get(0).get("data").get("predictions");
        assertEquals(0.625, predictions.get("yes").get("mean").asDouble());
        assertEquals(0.375, predictions.get("no").get("mean").asDouble());
    }

    @Test
    void reportActualsReportsEveryRow() throws Exception {
        Dataset<Row> actuals =
                frame(
                        "associationId STRING, actualValue DOUBLE, timestamp STRING,"
                                + " wasActedOn BOOLEAN",
                        new Object[] {"a1", 1.0, "2024-05-01 10:00:00", true},
                        new Object[] {"a2", 0.0, "2024-05-01 11:00:00", false});

        // Both calls append to the same spool file; the second drops wasActedOn, and its rows are
        // expected to report false.
        MLOpsReporting.reportActuals(actuals, "d", "m", channelConfig());
        MLOpsReporting.reportActuals(actuals.drop("wasActedOn"), "d", "m", channelConfig());

        List<String> reported = new ArrayList<>();
        for (JsonNode record : records("ACTUALS")) {
            assertEquals("m", record.get("modelId").asText());
            for (JsonNode actual : record.get("data")) {
                reported.add(
                        String.format(
                                "%s %s %s %s",
                                actual.get("associationId").asText(),
                                actual.get("actualValue"),
                                actual.get("wasActedOn"),
                                actual.get("timestamp").asText()));
            }
        }
        // Sorting makes the comparison independent of the order in which rows were written; a2
        // appears twice as false, once from each call.
        reported.sort(null);
        assertEquals(
                List.of(
                        "a1 1.0 false 2024-05-01 10:00:00",
                        "a1 1.0 true 2024-05-01 10:00:00",
                        "a2 0.0 false 2024-05-01 11:00:00",
                        "a2 0.0 false 2024-05-01 11:00:00"),
                reported);
    }

    @Test
    void reportActualsChecksTheColumns() {
        // wasActedOn is declared STRING, so the complete frame is refused for its type, while each
        // drop below tests one missing required column.
        Dataset<Row> actuals =
                frame(
                        "associationId STRING, actualValue DOUBLE, timestamp STRING,"
                                + " wasActedOn STRING");
        assertEquals(
                "Association ID column [associationId] is not part of input dataframe",
                actualsRefusal(actuals.drop("associationId")));
        assertEquals(
                "Value column [actualValue] is not part of input dataframe",
                actualsRefusal(actuals.drop("actualValue")));
        assertEquals(
                "Timestamp column [timestamp] is not part of input dataframe",
                actualsRefusal(actuals.drop("timestamp")));
        assertEquals("column [wasActedOn] type is not boolean", actualsRefusal(actuals));
    }
}
