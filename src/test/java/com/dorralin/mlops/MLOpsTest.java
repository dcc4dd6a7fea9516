/*
 * Checks that MLOps.init() rejects a non-filesystem spooler and a filesystem spooler without a
 * directory, each with its exact message.
 */
package com.dorralin.mlops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorralin.mlops.common.exceptions.DRCommonException;

import org.junit.jupiter.api.Test;

class MLOpsTest {
    /**
     * Sets the config on the shared singleton and leaves it there, so later init() calls in the
     * same JVM see it unless another config is set.
     */
    private static String initError(String channelConfig) {
        MLOps mlops = MLOps.getInstance();
        mlops.setChannelConfig(channelConfig);
        return assertThrows(DRCommonException.class, mlops::init).getMessage();
    }

    @Test
    void channelConfigNeedsFilesystemSpoolerWithDirectory() {
        assertEquals(
                "Unsupported spooler_type: kafka", initError("spooler_type=kafka;directory=/tmp"));
        assertEquals(
                "Channel config has no directory for the filesystem spooler",
                initError("spooler_type=filesystem"));
    }
}
