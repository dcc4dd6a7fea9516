package com.dorralin.mlops_spark_utils;

import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.StatsAggregationUtils;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.TaskContext;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility for reporting data, metrics, stats and predictions to MLOps<br>
 *
 * <ul>
 *   <li>{@link #reportPredictions(Dataset, String, String, String, Double, List, String, Integer,
 *       int)}
 *   <li>{@link #reportAggregatedStats(Dataset, Double, List, Integer, String, String, String, Map,
 *       Integer, Integer, Integer, Integer)}
 *   <li>{@link #reportActuals(Dataset, String, String, String)}
 * </ul>
 */
public class MLOpsReporting {
    /** Initialises the logging for MLOpsReporting. */
    private static final Logger logger = LoggerFactory.getLogger(MLOpsReporting.class);

    /**
     * Check the validity of input dataframe and MLOps reporting parameters.
     *
     * @param dataFrame Input dataframe.
     * @param targetColumnNames List of names of columns containng predictions.
     * @param assocIdColName Column name containing unique identifiers for each row.
     * @return Boolean to indicate whether association ids has been provided.
     * @throws DRCommonException On invalid inputs.
     */
    private static boolean checkDataframe(
            Dataset<Row> dataFrame, List<String> targetColumnNames, String assocIdColName)
            throws DRCommonException {
        // Validates that every target column exists and is DoubleType, since rows later cast
        // prediction values straight to Double.
        boolean hasAssocId;

        // check target column
        if (targetColumnNames.size() == 0) {
            throw new DRCommonException("Must provide target columns names");
        }

        List<String> columns = Arrays.asList(dataFrame.columns());

        for (String targetName : targetColumnNames) {
            logger.debug("Target: " + targetName);

            if (!columns.contains(targetName)) {
                throw new DRCommonException(
                        "Column: " + targetName + " is not part of input Dataframe");
            }
            DataType targetColType = dataFrame.schema().apply(targetName).dataType();
            if (!targetColType.equals(DataTypes.DoubleType)) {
                throw new DRCommonException(
                        String.format(
                                "Type of target column is not a double, got type [%s] for column %s",
                                targetColType, targetName));
            }
        }

        // check assoc id column
        if (assocIdColName == null || assocIdColName.isEmpty()) {
            hasAssocId = false;
        } else {
            if (!columns.contains(assocIdColName)) {
                throw new DRCommonException(
                        "assocIdColName " + assocIdColName + " is not part of input dataframe");
            }

            // make sure assoc id column appear no more than once in dataframe
            int assocIdColCount = Collections.frequency(columns, assocIdColName);
            if (assocIdColCount != 1) {
                throw new DRCommonException(
                        "Error assocIdColName "
                                + assocIdColName
                                + "appear more than once in dataframe (count "
                                + assocIdColCount);
            }
            hasAssocId = true;
        }

        return hasAssocId;
    }

    /**
     * Check the validity of input dataframe and MLOps reporting parameters for reporting actuals.
     *
     * @param dataFrame Input dataframe.
     * @return Boolean to indicate whether "wasActedOn" column name has been provided.
     * @throws DRCommonException On invalid inputs.
     */
    private static boolean checkActualsDataframe(Dataset<Row> dataFrame) throws DRCommonException {

        List<String> columns = Arrays.asList(dataFrame.columns());
        // Actuals use fixed column names that the task lambda reads back by name with getAs.
        String assocIdColName = "associationId";

        if (!columns.contains(assocIdColName)) {
            throw new DRCommonException(
                    String.format(
                            "Association ID column [%s] is not part of input dataframe",
                            assocIdColName));
        }

        String valueColumnName = "actualValue";
        if (!columns.contains(valueColumnName)) {
            throw new DRCommonException(
                    String.format(
                            "Value column [%s] is not part of input dataframe", valueColumnName));
        }

        String timestampColName = "timestamp";
        if (!columns.contains(timestampColName)) {
            throw new DRCommonException(
                    String.format(
                            "Timestamp column [%s] is not part of input dataframe",
                            timestampColName));
        }

        boolean hasActOn = false;
        String actedOnColName = "wasActedOn";
        if (columns.contains(actedOnColName)) {
            hasActOn = true;
            StructType schema = dataFrame.schema();
            StructField field = schema.apply(actedOnColName);
            // The acted-on value is cast to Boolean per row, so a non-boolean column must be
            // rejected up front.
            if (!(field.dataType().equals(DataTypes.BooleanType))) {
                throw new DRCommonException(
                        String.format("column [%s] type is not boolean", actedOnColName));
            }
        }
        return hasActOn;
    }

    /**
     * Configure an MLOps instance for immediate reporting.<br>
     *
     * @param deploymentID DorraLin deployment ID
     * @param modelId DorraLin deployed model's ID
     * @param channelConfig MLOps external channel config, if provided local file spooler will not
     *     be used.
     * @return Configured MLOps instance.
     * @throws DRCommonException On fatal error configuring MLOps.
     */
    private static MLOps configureMLOps(String deploymentID, String modelId, String channelConfig)
            throws DRCommonException {
        // MLOps is a singleton; every configure call mutates the same shared instance in this JVM.
        MLOps mlops = MLOps.getInstance();

        // Synchronous reporting makes each report call complete before the task moves on or shuts
        // down.
        mlops.setSyncReporting();

        // only set if not empty
        if (deploymentID != null && !deploymentID.isEmpty()) {
            mlops.setDeploymentId(deploymentID);
        }
        if (modelId != null && !modelId.isEmpty()) {
            mlops.setModelId(modelId);
        }
        if (channelConfig != null && !channelConfig.isEmpty()) {
            mlops.setChannelConfig(channelConfig);
        }

        return mlops;
    }

    /**
     * Configure an MLOps instance for locally aggregated stats reporting.<br>
     *
     * @param deploymentID DorraLin deployment ID
     * @param modelId DorraLin deployed model's ID
     * @param channelConfig MLOps external channel config, if provided local file spooler will not
     *     be used.
     * @param featureTypes List of features to aggregate.
     * @param distinctCategoryCount Maximum number of unique categories.
     * @param histogramBinCount Number of histogram bins to create per feature.
     * @param aggregationMaxRecords Maximum records aggregated before sending out metrics.
     * @return Configured MLOps instance.
     * @throws DRCommonException On fatal error configuring MLOps.
     */
    private static MLOps configureMLOpsWithAggregation(
            String deploymentID,
            String modelId,
            String channelConfig,
            Map<String, FeatureType> featureTypes,
            Integer distinctCategoryCount,
            Integer histogramBinCount,
            Integer aggregationMaxRecords)
            throws DRCommonException {
        MLOps mlops = configureMLOps(deploymentID, modelId, channelConfig);
        mlops.setStatsAggregationFeatureTypes(featureTypes);

        // Null limits keep the library defaults.
        if (distinctCategoryCount != null) {
            mlops.setDistinctCategoryCount(distinctCategoryCount);
        }
        if (histogramBinCount != null) {
            mlops.setHistogramBinCount(histogramBinCount);
        }
        if (aggregationMaxRecords != null) {
            mlops.setAggregationMaxRecords(aggregationMaxRecords);
        }

        return mlops;
    }

    /**
     * Configure an MLOps object and report deployment stats to DorraLin MonitoringAgent.
     *
     * @param deploymentID DorraLin deployment ID to report metrics.
     * @param modelId DorraLin deployed model's ID to report metrics.
     * @param channelConfig MLOps external channel config, if provided local file spooler will not
     *     be used.
     * @param predictionsToReport Predictions report in metrics.
     * @param scoringTime Scoring time taken.
     * @throws DRCommonException On fatal error reporting to MLOps.
     */
    private static void configureAndReportDeploymentStats(
            String deploymentID,
            String modelId,
            String channelConfig,
            Long predictionsToReport,
            Double scoringTime)
            throws DRCommonException {
        // Deployment stats are sent once from the driver, separately from per-partition prediction
        // reporting.
        MLOps mlops = configureMLOps(deploymentID, modelId, channelConfig);

        mlops.init();
        mlops.reportDeploymentStats(predictionsToReport, scoringTime);
        mlops.shutdown();
    }

    /**
     * Reports features, pediction and metrics to MLOps immediately.<br>
     *
     * @param dataFrame Input dataframe with feature, prediction and exection time.
     * @param deploymentID DorraLin deployment ID to report metrics.
     * @param modelId DorraLin deployed model's ID to report metrics.
     * @param channelConfig MLOps external channel config, if provided local file spooler will not
     *     be used.
     * @param scoringTime Scoring time taken in milliseconds.
     * @param targetColumnNames List of names of columns containng predictions.
     * @param assocIdColName Column name containing unique identifiers for each row.
     * @param predictionsServiced Number of predictions to report in metrics. If none provided, will
     *     use the total number of rows in dataframe.
     * @param groupSize Number of rows to process as a batch.
     * @throws DRCommonException On fatal error reporting to MLOps.
     */
    public static void reportPredictions(
            Dataset<Row> dataFrame,
            String deploymentID,
            String modelId,
            String channelConfig,
            Double scoringTime,
            List<String> targetColumnNames,
            String assocIdColName,
            Integer predictionsServiced,
            int groupSize)
            throws DRCommonException {
        boolean hasAssocId = checkDataframe(dataFrame, targetColumnNames, assocIdColName);
        // A single target column means regression; several mean one probability column per class.
        boolean isRegression = (targetColumnNames.size() == 1);
        StructType featureSchema = dataFrame.schema();
        List<String> fieldNames = Arrays.asList(featureSchema.fieldNames());
        // count() runs a full Spark job; it is done before any reporting so totals are known.
        long predictionsToReport = dataFrame.count();

        // override number of predictions to report if specificed by the caller
        if (predictionsServiced != null) {
            predictionsToReport = predictionsServiced;
        }

        logger.info("isRegression: " + isRegression);
        logger.info("predictionColName.size: " + targetColumnNames.size());
        logger.info("predictionColName: " + targetColumnNames);
        logger.info("assocIdColName: " + assocIdColName);
        logger.info("hasAssocId: " + hasAssocId);

        configureAndReportDeploymentStats(
                deploymentID, modelId, channelConfig, predictionsToReport, scoringTime);

        // returns a dummy output dataframe
        Dataset<Integer> outputDf =
                dataFrame.mapPartitions(
                        (MapPartitionsFunction<Row, Integer>)
                                it -> {
                                    Logger taskLogger = LoggerFactory.getLogger(MLOpsReporting.class);
                                    int partId = TaskContext.getPartitionId();
                                    taskLogger.info("Inside map iter: " + partId);
                                    MLOps mlopsTask =
                                            configureMLOps(deploymentID, modelId, channelConfig)
                                                    .init();
                                    // Add callback
                                    TaskContext.get()
                                            .addTaskCompletionListener((TaskContext t) -> mlopsTask.shutdown());

                                    // All rows of a partition are buffered in memory before any
                                    // group is reported.
                                    List<List<Row>> groupedCollection =
                                            groupIteratorByGroupSize(groupSize, it);

                                    for (List<Row> rowList : groupedCollection) {
                                        // for each column, contains all the values (row)
                                        Map<String, List<Object>> reportedFeaturesRow =
                                                new HashMap<>();
                                        List<Double> regressionPredictionList = new ArrayList<>();
                                        List<List<?>> classificationPrediction = new ArrayList<>();
                                        List<String> assocIdList = new ArrayList<>();
                                        List<String> classNames = null;

                                        // create map for features
                                        for (String field : fieldNames) {
                                            if (!targetColumnNames.contains(field)
                                                    && !field.equals(assocIdColName)) {
                                                reportedFeaturesRow.put(field, new ArrayList<>());
                                            }
                                        }

                                        for (Row row : rowList) {
                                            List<Double> predictionList = new ArrayList<>();
                                            for (int position = 0;
                                                    position < fieldNames.size();
                                                    position++) {
                                                String fieldName = fieldNames.get(position);
                                                // handles associationID
                                                if (hasAssocId && fieldName.equals(assocIdColName)) {
                                                    // toString throws on a null id value.
                                                    assocIdList.add(row.get(position).toString());
                                                } else if (targetColumnNames.contains(fieldName)) {
                                                    predictionList.add((Double) row.get(position));
                                                } else {
                                                    reportedFeaturesRow
                                                            .get(fieldName)
                                                            .add(row.get(position));
                                                }
                                            }

                                            if (isRegression) {
                                                regressionPredictionList.addAll(predictionList);
                                            } else {
                                                // Class names are rebuilt from target column names
                                                // by removing "target_" and "_PREDICTION", e.g.
                                                // "target_yes_PREDICTION" becomes "yes".
                                                classificationPrediction.add(predictionList);
                                                // class names are in prediction column
                                                classNames =
                                                        targetColumnNames
                                                                .stream()
                                                                .map(
                                                                        s ->
                                                                                s.replace(
                                                                                        "target_",
                                                                                        ""))
                                                                .map(
                                                                        s ->
                                                                                s.replace(
                                                                                        "_PREDICTION",
                                                                                        ""))
                                                                .collect(Collectors.toList());
                                            }
                                        }

                                        try {
                                            mlopsTask.reportPredictionsData(
                                                    reportedFeaturesRow,
                                                    isRegression
                                                            ? regressionPredictionList
                                                            : classificationPrediction,
                                                    assocIdList,
                                                    classNames);
                                        } catch (DRCommonException e) {
                                            taskLogger.error(
                                                    "Fail to report MLOps metric: "
                                                            + e.getMessage());
                                        }
                                    }
                                    mlopsTask.shutdown();
                                    // Each partition emits one number, its group count; the output
                                    // only exists to force execution.
                                    return Collections.singletonList(groupedCollection.size())
                                            .iterator();
                                },
                        Encoders.INT());
        // fire the execution
        outputDf.count();
    }

    /**
     * Reports locally aggregated features, predictions and metrics to MLOps immediately.<br>
     *
     * <ul>
     *   <li>Aggregation statistics of features and predictions indicated in the column names and
     *       types which in <code>featureTypes</code>.
     *   <li>Scoring time in milliseconds.
     * </ul>
     *
     * @param dataFrame Input dataframe with feature, prediction and exection time.
     * @param scoringTime Scoring time taken in milliseconds.
     * @param targetColumnNames List of names of columns containng predictions.
     * @param predictionsServiced: Number of predictions to report in metrics. If none provided,
     *     will use the total number of rows in dataframe.
     * @param deploymentID DorraLin deployment ID to report metrics.
     * @param modelId DorraLin deployed model's ID to report metrics.
     * @param channelConfig MLOps external channel config, if provided local file spooler will not
     *     be used.
     * @param featureTypes List of features to aggregate by name and type.
     * @param distinctCategoryCount Maximum number of unique categories, threshold to turn a string
     *     column type to category.
     * @param histogramBinCount Number of histogram bins to create per feature.
     * @param aggregationMaxRecords Maximum records aggregated before sending out metrics.
     * @param groupSize Number of rows to process as a batch.
     * @throws DRCommonException On fatal error reporting to MLOps.
     */
    public static void reportAggregatedStats(
            Dataset<Row> dataFrame,
            Double scoringTime,
            List<String> targetColumnNames,
            Integer predictionsServiced,
            String deploymentID,
            String modelId,
            String channelConfig,
            Map<String, FeatureType> featureTypes,
            Integer distinctCategoryCount,
            Integer histogramBinCount,
            Integer aggregationMaxRecords,
            Integer groupSize)
            throws DRCommonException {
        // No association id here, so null skips that check.
        checkDataframe(dataFrame, targetColumnNames, null); // validate input dataframe

        StructType featureSchema = dataFrame.schema();
        List<String> fieldNames = Arrays.asList(featureSchema.fieldNames());
        boolean isRegression = (targetColumnNames.size() == 1);
        long predictionsToReport =
                (predictionsServiced != null) ? predictionsServiced : dataFrame.count();

        logger.info("isRegression: " + isRegression);
        logger.info("predictionColName.size: " + targetColumnNames.size());
        logger.info("predictionColName: " + targetColumnNames);

        configureAndReportDeploymentStats(
                deploymentID, modelId, channelConfig, predictionsToReport, scoringTime);

        // returns a dummy output dataframe
        Dataset<Integer> outputDf =
                dataFrame.mapPartitions(
                        (MapPartitionsFunction<Row, Integer>)
                                it -> {
                                    Logger taskLogger = LoggerFactory.getLogger(MLOpsReporting.class);
                                    int partId = TaskContext.getPartitionId();
                                    taskLogger.info(
                                            "Report aggregated stats inside map iter: " + partId);
                                    MLOps mlopsTask =
                                            configureMLOpsWithAggregation(
                                                            deploymentID,
                                                            modelId,
                                                            channelConfig,
                                                            featureTypes,
                                                            distinctCategoryCount,
                                                            histogramBinCount,
                                                            aggregationMaxRecords)
                                                    .init();
                                    // Add callback
                                    TaskContext.get()
                                            .addTaskCompletionListener((TaskContext t) -> mlopsTask.shutdown());

                                    List<List<Row>> groupedCollection =
                                            groupIteratorByGroupSize(groupSize, it);

                                    for (List<Row> rowList : groupedCollection) {
                                        // use raw data
                                        Map<String, List<Object>> featureDataMap = new HashMap<>();
                                        List<Double> regressionPredictionList = new ArrayList<>();
                                        List<List<?>> classificationPrediction = new ArrayList<>();
                                        List<String> classNames = new ArrayList<>();

                                        // create map for features
                                        fieldNames.forEach(
                                                field -> {
                                                    // Every non-target column is aggregated, and
                                                    // featureTypes supplies the type per name.
                                                    if (!targetColumnNames.contains(field)) {
                                                        featureDataMap.put(
                                                                field, new ArrayList<Object>());
                                                    }
                                                });

                                        for (Row row : rowList) {
                                            List<Double> predictionList = new ArrayList<>();
                                            for (int position = 0;
                                                    position < fieldNames.size();
                                                    position++) {
                                                String fieldName = fieldNames.get(position);
                                                if (targetColumnNames.contains(fieldName)) {
                                                    predictionList.add((Double) row.get(position));
                                                } else {
                                                    featureDataMap
                                                            .get(fieldName)
                                                            .add(row.get(position));
                                                }
                                            }

                                            if (isRegression) {
                                                regressionPredictionList.addAll(predictionList);
                                            } else {
                                                classificationPrediction.add(predictionList);
                                                // prediction col name contains class names
                                                classNames =
                                                        targetColumnNames
                                                                .stream()
                                                                .map(
                                                                        s ->
                                                                                s.replace(
                                                                                        "target_",
                                                                                        ""))
                                                                .map(
                                                                        s ->
                                                                                s.replace(
                                                                                        "_PREDICTION",
                                                                                        ""))
                                                                .collect(Collectors.toList());
                                            }
                                        }

                                        taskLogger.info("-------------------------------");
                                        taskLogger.info(
                                                "regressionPredictionList.size: "
                                                        + regressionPredictionList.size());
                                        taskLogger.info(
                                                "classificationPredictionList.size: "
                                                        + classificationPrediction.size());
                                        taskLogger.info(
                                                "reportedFeatures.size: " + featureDataMap.size());
                                        taskLogger.info(
                                                "partId: "
                                                        + TaskContext.getPartitionId()
                                                        + ", size: "
                                                        + rowList.size());
                                        taskLogger.info("--------------------------------");

                                        // A fresh aggregator per group keeps each report limited
                                        // to that group's rows.
                                        StatsAggregator statsAggregator = new StatsAggregator();
                                        Map<String, List<Double>> predictionsMap =
                                                StatsAggregationUtils
                                                        .convertPredictionsForAggregation(
                                                                isRegression
                                                                        ? regressionPredictionList
                                                                        : classificationPrediction,
                                                                classNames);

                                        statsAggregator.aggregate(
                                                featureDataMap,
                                                featureTypes,
                                                predictionsMap,
                                                histogramBinCount,
                                                distinctCategoryCount);
                                        mlopsTask.reportAggregatedStats(
                                                statsAggregator, deploymentID, modelId);
                                    }
                                    mlopsTask.shutdown();
                                    return Collections.singletonList(groupedCollection.size())
                                            .iterator();
                                },
                        Encoders.INT());
        // fire the execution
        long count = outputDf.count();
        logger.info("Done running mapPartitions count: " + count);
    }

    /**
     * Reports actuals to MLOps.<br>
     *
     * @param dataFrame Input dataframe containing association IDs with actual values.
     * @param deploymentID DorraLin deployment ID to report metrics.
     * @param modelId DorraLin deployed model's ID to report metrics.
     * @param channelConfig MLOps external channel config, if provided local file spooler will not
     *     be used.
     * @throws DRCommonException On fatal error reporting to MLOps.
     */
    public static void reportActuals(
            Dataset<Row> dataFrame, String deploymentID, String modelId, String channelConfig)
            throws DRCommonException {
        // Actuals are always sent in fixed groups of 500 rows.
        int groupSize = 500;
        boolean hasActOn = checkActualsDataframe(dataFrame);

        // returns a dummy output dataframe
        Dataset<Integer> outputDf =
                dataFrame.mapPartitions(
                        (MapPartitionsFunction<Row, Integer>)
                                it -> {
                                    Logger taskLogger = LoggerFactory.getLogger(MLOpsReporting.class);
                                    int partId = TaskContext.getPartitionId();
                                    taskLogger.info("Scala Actuals Inside map iter: " + partId);
                                    MLOps mlops = configureMLOps(deploymentID, modelId, channelConfig).init();
                                    // Add callback
                                    TaskContext.get().addTaskCompletionListener((TaskContext t) -> mlops.shutdown());

                                    List<List<Row>> groupedCollection =
                                            groupIteratorByGroupSize(groupSize, it);

                                    for (List<Row> rowList : groupedCollection) {
                                        List<Map<String, Object>> actualsList = new ArrayList<>();

                                        for (Row row : rowList) {
                                            // A null wasActedOn value fails when unboxed to
                                            // boolean.
                                            boolean actOnValue =
                                                    hasActOn
                                                            ? (Boolean) row.getAs("wasActedOn")
                                                            : false;
                                            Map<String, Object> actualMap =
                                                    MLOps.getActualMap(
                                                            row.getAs("associationId").toString(),
                                                            row.getAs("actualValue"),
                                                            actOnValue,
                                                            row.getAs("timestamp").toString());
                                            actualsList.add(actualMap);
                                        }

                                        taskLogger.info("-------------------------------");
                                        taskLogger.info("actualsList.size: " + actualsList.size());
                                        taskLogger.info(
                                                "partId: "
                                                        + TaskContext.getPartitionId()
                                                        + ", size: "
                                                        + rowList.size());
                                        taskLogger.info("--------------------------------");
                                        taskLogger.info("calling mlops.reportActuals");
                                        mlops.reportActuals(actualsList);
                                    }
                                    return Collections.singletonList(groupedCollection.size())
                                            .iterator();
                                },
                        Encoders.INT());
        // fire the execution
        long count = outputDf.count();
        logger.info("Done running mapPartitions count: " + count);
    }

    /**
     * Splits rows into consecutive lists of groupSize with a shorter final list; an empty iterator
     * gives no groups. A groupSize of zero or less never matches, so all rows form one group.
     */
    private static List<List<Row>> groupIteratorByGroupSize(int groupSize, Iterator<Row> it) {
        List<List<Row>> groupedCollection = new ArrayList<>();
        List<Row> currentList = new ArrayList<>();
        while (it.hasNext()) {
            currentList.add(it.next());
            if (currentList.size() == groupSize) {
                groupedCollection.add(currentList);
                currentList = new ArrayList<>();
            }
        }
        if (currentList.size() > 0) groupedCollection.add(currentList);
        return groupedCollection;
    }
}
