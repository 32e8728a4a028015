/*
 * Base unchecked exception for updater failures. It is dispatched to an UpdaterExceptionVisitor
 * through VisitableException and can render its stack trace as text for an error report.
 */
package com.syrotec.android.updater.service;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class UpdaterException extends RuntimeException implements VisitableException {
    private static final long serialVersionUID = 1L;

    public UpdaterException() {
        super();
    }

    public UpdaterException(Throwable throwable) {
        super(throwable);
    }

    public UpdaterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);

    }

    /**
     * возможность убрать Stacktrace из сообщения отчета
     * (см. {@link #getStackTraceMessage()})
     */
    public boolean showStackTrace() {
        return true;
    }

    public String getStackTraceMessage() {
        String errorReportMessage = null;
        // Returns null instead of a trace when a subclass overrides showStackTrace to return
        // false; printStackTrace also writes any cause.
        if (showStackTrace()) {
            StringWriter sw = new StringWriter();
            printStackTrace(new PrintWriter(sw));
            errorReportMessage = sw.toString();
        }
        return errorReportMessage;
    }

}
