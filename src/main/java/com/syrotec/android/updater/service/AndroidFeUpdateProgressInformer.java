/*
 * Keeps one mutable UpdateProgressInfo for the current update and, after each change except reset,
 * hands a snapshot of it to the registered publisher. Each inform method updates one part of the
 * state and then publishes. With no publisher set, the state still changes but nothing is sent.
 */
package com.syrotec.android.updater.service;

import com.syrotec.android.updater.model.PackagesInfo;
import com.syrotec.android.updater.model.UpdateProgressInfo;
import com.syrotec.android.updater.model.UpdateProgressInfo.CurrentAction;

/**
 * maintains {@link UpdateProgressInfo} and publishes it to {@link UpdateProgressPublisher}
 *
 */
public class AndroidFeUpdateProgressInformer {
    public static interface UpdateProgressPublisher{
        void publishUpdateProgress(UpdateProgressInfo progressInfo);
    }
    
    /**
     * Replaced wholesale by reset, so earlier parts such as the needed packages and download sizes
     * are cleared together.
     */
    private UpdateProgressInfo progressInfo = new UpdateProgressInfo();
    
    private UpdateProgressPublisher progressPublisher;
    
    public void setPublisher(UpdateProgressPublisher publisher){
        progressPublisher = publisher;
    }
    
    public void informNeededPackagesFound(PackagesInfo neededPackages) {
        progressInfo.setNeededPackagesInfo(neededPackages);
        publishProgress();
    }

    public void informNextPackage(String packageName) {
        progressInfo.setNextPackage(packageName);
        publishProgress();
    }

    public void informPackageDownloadingStarted(long size) {
        progressInfo.setPackageDownloadStarted(size);
        publishProgress();
    }

    public void informAboutPackageDownloadProgress(long totalRead) {
        progressInfo.setPackageDownloadedSize(totalRead);
        publishProgress();
    }

    public void reset() {
        progressInfo = new UpdateProgressInfo();
    }

    public void informActionStarted(CurrentAction action) {
        progressInfo.setCurrentAction(action);
        publishProgress();
    }

    private void publishProgress() {
        if(progressPublisher != null){
            // A new UpdateProgressInfo is built from the live one, so the receiver is handed a
            // different object from the field that later inform calls keep changing.
            UpdateProgressInfo info = new UpdateProgressInfo(progressInfo);
            progressPublisher.publishUpdateProgress(info);
        }
    }

}
