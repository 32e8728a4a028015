/*
 * Contract for fetching the server's package list, plus the exceptions for failed and unauthorized
 * fetches, each carrying an HTTP status.
 */
package com.syrotec.android.updater.service.packagedownloader;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.PackagesInfo;
import com.syrotec.android.updater.networkservice.HttpStatus;
import com.syrotec.android.updater.service.UpdaterException;

public interface AndroidFePackagesInfoFetcher
{
  PackagesInfo fetchPackagesInfo()
    throws FetchingPackagesInfoException;

  public static class FetchingPackagesInfoException extends UpdaterException
  {
    private static final long serialVersionUID = 1L;
    private final HttpStatus httpStatusCode;

    public FetchingPackagesInfoException(Throwable cause, HttpStatus httpStatusCode)
    {
      // The message is taken from the cause's own cause when there is one, else from the cause
      // itself. A null cause throws NullPointerException here.
      super(cause.getCause() == null ? cause.getMessage() : cause.getCause().getMessage(), cause);
      this.httpStatusCode = httpStatusCode; }

    public void visitBy(UpdaterExceptionVisitor v) {
      v.visit(this);
    }

    public HttpStatus getHttpStatusCode() {
      return this.httpStatusCode;
    }
  }

  /**
   * Uses the inherited visitBy, so visitors treat it as an
   * UnauthorizedFetchingPackagesInfoException; only the stack-trace flag differs.
   */
  public static class UnauthorizedFetchingPackagesInfoDueToNotAcceptedSyrotecSfaCredentialsException extends UnauthorizedFetchingPackagesInfoException
  {
    private static final long serialVersionUID = 1L;

    public UnauthorizedFetchingPackagesInfoDueToNotAcceptedSyrotecSfaCredentialsException(Throwable cause)
    {
      super(cause);
    }

    public boolean showStackTrace()
    {
      return false;
    }
  }

  public static class UnauthorizedFetchingPackagesInfoException extends FetchingPackagesInfoException
  {
    private static final long serialVersionUID = 1L;

    public UnauthorizedFetchingPackagesInfoException(Throwable cause)
    {
      // The status is fixed to UNAUTHORIZED whatever the cause was.
      super(cause, HttpStatus.UNAUTHORIZED);
    }

    /**
     * Overridden so the visitor overload for the unauthorized type is chosen rather than the
     * general fetching one.
     */
    public void visitBy(UpdaterExceptionVisitor v)
    {
      v.visit(this);
    }
  }
}
