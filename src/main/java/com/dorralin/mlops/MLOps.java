/*
 * Collects monitoring records in one process-wide MLOps object and appends each one as a JSON line
 * to a spool file. Setters store the deployment, model and channel settings. init() turns the
 * channel config into a spool directory and must succeed before any report, or report() refuses.
 * The public report methods wrap their payload in a type/deploymentId/modelId/data record and pass
 * it to the synchronized report(), which opens the file lazily in append mode and writes through
 * one buffered writer. shutdown() closes that writer but keeps the spool path, so a later report
 * reopens the file and appends.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MLOps client: one shared instance per JVM that writes deployment stats, predictions data,
 * aggregated stats and actuals as JSON lines to the spool file of its channel, where a monitoring
 * agent reads them. Writes are synchronized, so tasks running at once can share the instance; a
 * report after shutdown() opens the spool file again.
 */
public class MLOps {
    private static final Logger logger = LoggerFactory.getLogger(MLOps.class);
    /**
     * Created eagerly when the class loads, so getInstance() never returns null and every caller
     * shares the same settings and writer.
     */
    private static final MLOps instance = new MLOps();
    /**
     * Joined to the spool directory in init(); MLOpsReportingTest reads its records back under
     * this same name.
     */
    private static final String SPOOL_FILE_NAME = "mlops-spool.jsonl";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private String deploymentId;
    private String modelId;
    private String channelConfig;
    private boolean syncReporting;
    private Map<String, FeatureType> statsAggregationFeatureTypes;
    private int distinctCategoryCount = StatsAggregator.DEFAULT_DISTINCT_CATEGORY_COUNT;
    private int histogramBinCount = StatsAggregator.DEFAULT_HISTOGRAM_BIN_COUNT;
    private int aggregationMaxRecords;
    /**
     * Null until init() succeeds; report() refuses while it is null.
     */
    private Path spoolFile;
    /**
     * Null while closed: the first report() after init() or shutdown() opens it, and shutdown()
     * sets it back to null.
     */
    private Writer writer;

    public static MLOps getInstance() {
        return instance;
    }

    public synchronized void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public synchronized void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /** ";"-separated key=value pairs, read at init(): "spooler_type=filesystem;directory=DIR". */
    public synchronized void setChannelConfig(String channelConfig) {
        this.channelConfig = channelConfig;
    }

    /** Flushes each record before its report call returns, instead of at shutdown(). */
    public synchronized void setSyncReporting() {
        // Nothing here clears the flag, so once set it holds for the shared instance for the rest
        // of the JVM's life.
        this.syncReporting = true;
    }

    public synchronized void setStatsAggregationFeatureTypes(
            Map<String, FeatureType> featureTypes) {
        this.statsAggregationFeatureTypes = featureTypes;
    }

    public synchronized void setDistinctCategoryCount(int distinctCategoryCount) {
        this.distinctCategoryCount = distinctCategoryCount;
    }

    public synchronized void setHistogramBinCount(int histogramBinCount) {
        this.histogramBinCount = histogramBinCount;
    }

    public synchronized void setAggregationMaxRecords(int aggregationMaxRecords) {
        this.aggregationMaxRecords = aggregationMaxRecords;
    }

    /**
     * Reads the channel config and creates the spool directory; without a channel config records go
     * to the local file spooler under java.io.tmpdir.
     */
    public synchronized MLOps init() throws DRCommonException {
        // Used only when no channel config has been set.
        Path directory = Paths.get(System.getProperty("java.io.tmpdir"), "mlops-spool");
        if (channelConfig != null) {
            Map<String, String> config = new HashMap<>();
            // Pairs without '=' are dropped, the split limit of 2 keeps any further '=' inside the
            // value, and a repeated key keeps its last value; "spooler_type=filesystem;
            // directory=/d" gives spooler_type -> filesystem and directory -> /d after trimming.
            for (String pair : channelConfig.split(";")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    config.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
            String spoolerType = config.get("spooler_type");
            // The comparison is exact and case-sensitive; a config with no spooler_type key fails
            // here with a message ending in null.
            if (!"filesystem".equals(spoolerType)) {
                throw new DRCommonException("Unsupported spooler_type: " + spoolerType);
            }
            String directoryName = config.get("directory");
            if (directoryName == null || directoryName.isEmpty()) {
                throw new DRCommonException(
                        "Channel config has no directory for the filesystem spooler");
            }
            directory = Paths.get(directoryName);
        }
        try {
            // Succeeds when the directory already exists; an I/O failure surfaces as
            // DRCommonException carrying the IOException's message.
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new DRCommonException(e.getMessage());
        }
        Path file = directory.resolve(SPOOL_FILE_NAME);
        // A config rejected above throws before this point, so the previous spool file and writer
        // stay in use. On a new path the open writer is closed, and the next report opens the new
        // file. A repeated init() with the same directory keeps the writer and its buffered lines.
        if (!file.equals(spoolFile)) {
            shutdown();
            spoolFile = file;
        }
        return this;
    }

    /** Writes out what is buffered and closes the spool file. */
    public synchronized void shutdown() {
        if (writer == null) {
            return;
        }
        try {
            // Closing the buffered writer writes out lines not yet flushed, which matters when
            // sync reporting is off.
            writer.close();
        } catch (IOException e) {
            logger.error("Failed to close the MLOps spool file: " + e.getMessage());
        }
        // Cleared even when close failed, so the next report opens a fresh writer instead of
        // reusing this one.
        writer = null;
    }

    public void reportDeploymentStats(Long numPredictions, Double executionTime)
            throws DRCommonException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("numPredictions", numPredictions);
        data.put("executionTime", executionTime);
        report("DEPLOYMENT_STATS", deploymentId, modelId, data);
    }

    /**
     * Reports a group of rows: feature values by column, one prediction per row (a list of class
     * probabilities in the order of classNames for classification) and the rows' association ids.
     */
    public void reportPredictionsData(
            Map<String, List<Object>> features,
            List<?> predictions,
            List<String> associationIds,
            List<String> classNames)
            throws DRCommonException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("features", features);
        data.put("predictions", predictions);
        data.put("associationIds", associationIds);
        data.put("classNames", classNames);
        report("PREDICTIONS_DATA", deploymentId, modelId, data);
    }

    public void reportAggregatedStats(
            StatsAggregator statsAggregator, String deploymentId, String modelId)
            throws DRCommonException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("features", statsAggregator.getFeatureStats());
        data.put("predictions", statsAggregator.getPredictionStats());
        // Unlike the other reports, this one takes its ids from the arguments rather than from
        // setDeploymentId and setModelId.
        report("AGGREGATED_STATS", deploymentId, modelId, data);
    }

    public void reportActuals(List<Map<String, Object>> actuals) throws DRCommonException {
        // Each list element is expected to be a map such as getActualMap builds; the list becomes
        // the record's data array.
        report("ACTUALS", deploymentId, modelId, actuals);
    }

    public static Map<String, Object> getActualMap(
            String associationId, Object actualValue, boolean wasActedOn, String timestamp) {
        Map<String, Object> actual = new LinkedHashMap<>();
        actual.put("associationId", associationId);
        actual.put("actualValue", actualValue);
        actual.put("wasActedOn", wasActedOn);
        actual.put("timestamp", timestamp);
        return actual;
    }

    /**
     * Synchronized so that lines from tasks running at once never interleave inside the file and
     * the lazy open below happens once.
     */
    private synchronized void report(String type, String deploymentId, String modelId, Object data)
            throws DRCommonException {
        if (spoolFile == null) {
            throw new DRCommonException("MLOps is not initialized: call init() before reporting");
        }
        // Jackson writes a LinkedHashMap's keys in insertion order, so each line starts with type,
        // deploymentId and modelId, then data.
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", type);
        record.put("deploymentId", deploymentId);
        record.put("modelId", modelId);
        record.put("data", data);
        try {
            if (writer == null) {
                // CREATE with APPEND keeps lines written before a shutdown() or by an earlier run
                // and adds new ones after them.
                writer =
                        Files.newBufferedWriter(
                                spoolFile,
                                StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE,
                                StandardOpenOption.APPEND);
            }
            writer.write(objectMapper.writeValueAsString(record) + "\n");
            // Without sync reporting, a line may sit in the buffer until the buffer fills or
            // shutdown() closes the writer.
            if (syncReporting) {
                writer.flush();
            }
        } catch (IOException e) {
            throw new DRCommonException(e.getMessage());
        }
    }
}
