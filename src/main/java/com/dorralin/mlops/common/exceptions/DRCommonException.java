package com.dorralin.mlops.common.exceptions;

/** Raised when MLOps cannot be configured or a report cannot be written. */
public class DRCommonException extends Exception {
    /**
     * Checked exception, so every caller of init() and the report methods must handle or declare
     * it.
     */
    public DRCommonException(String message) {
        super(message);
    }
}
