/*
 * Lets an updater exception pass itself to an UpdaterExceptionVisitor, so the matching visit
 * overload is chosen by the exception's own type.
 */
package com.syrotec.android.updater.service;

import com.syrotec.android.updater.UpdaterExceptionVisitor;

public interface VisitableException {
    public void visitBy(UpdaterExceptionVisitor visitor);    
}
