package com.syrotec.android.updater.utils;

/**
 * Wraps the cause of a failed import, and the flag separates validation failures from other
 * errors.
 */
public class ImporterFailException extends Exception {

    private boolean validationError;

    public ImporterFailException(Throwable e, boolean validationError) {
        super(e);
        this.validationError = validationError;
    }

    /**
     * Was the failure caused by a validation error?
     * @return true if validation failed
     */
    public boolean isValidationError() {
        return validationError;
    }

}
