/*
 * Runs an update on an AsyncTask. The background step checks the company folder, loads the
 * installed-package record, fetches package info and filters it down to the needed packages. It
 * then downloads, executes and records each package in turn, and finally reports installed
 * versions to the backend. Progress goes from the shared informer to whichever task was last
 * registered as its publisher, which forwards it to the UI thread and the listener. Any exception
 * is returned from the background step and delivered on the UI thread to the listener, or rethrown
 * there when no listener is set.
 */
package com.syrotec.android.updater.service;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.DownloadedPackage;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.model.PackagesInfo;
import com.syrotec.android.updater.model.UpdateProgressInfo;
import com.syrotec.android.updater.model.UpdateProgressInfo.CurrentAction;
import com.syrotec.android.updater.model.UpdateType;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesDownloader;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesFilter;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesInfoFetcher;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackagesExecutor;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesSaver;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesTracker;

import java.net.URISyntaxException;

public class DefaultUpdaterService extends UpdaterService {

    /**
     * Thrown at the start of an update when the AfsFile reports that its parent folder does not
     * exist; no other update step runs in that case.
     */
    public static class MissingCompanyFolderException extends UpdaterException{
        private static final long serialVersionUID = 1L;

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);            
        }
        
    }
    
    public static class ParsingServiceUriException extends UpdaterException{
        private static final long serialVersionUID = 1L;

        public ParsingServiceUriException(URISyntaxException e){
            super(e);
        }
        
        @Override
        public void visitBy(UpdaterExceptionVisitor visitor){
            visitor.visit(this);
        }
    }
    
    
    /**
     * Non-static inner class, so its callbacks read the service's current updateListener at
     * delivery time, not the one set when the task was created.
     */
    public class UpdaterAsyncTask extends AsyncTask<Void, UpdateProgressInfo, Exception> implements AndroidFeUpdateProgressInformer.UpdateProgressPublisher{

        private final UpdateType updateType;
        private UpdaterAsyncTask(UpdateType updateType){
            this.updateType = updateType;
        }
        
        @Override
        protected Exception doInBackground(Void... params) throws RuntimeException {
            try{
                DefaultUpdaterService.this.executeAsyncUpdate(updateType);
                return null;
            }catch(Exception e){
                return e;
            }
        }
        
        /**
         * Called on the worker thread through the informer. AsyncTask.publishProgress queues
         * onProgressUpdate on the UI thread and skips it once the task is cancelled.
         */
        public void publishUpdateProgress(UpdateProgressInfo progressInfo){
            publishProgress(progressInfo);
        }
        
        @Override
        protected void onProgressUpdate(UpdateProgressInfo... progress) {
            if(updateListener != null){
                // Only the first element is read, which matches publishUpdateProgress passing a
                // single value each time.
                updateListener.update(progress[0]);
            }   
        }
        
        @Override
        protected void onPostExecute(Exception result) {
            if(result != null){
                // Without a listener, the failure is rethrown on the UI thread wrapped in a
                // RuntimeException.
                if(updateListener == null){
                    throw new RuntimeException(result);
                }else{
                    updateListener.handleException(result);
                }
            }
        }
    }
  
    private final AndroidFeUpdateProgressInformer progressInformer;
    private final AndroidFePackagesInfoFetcher packagesInfoFetcher;
    private final AndroidFePackagesFilter androidFePackagesFilter;
    private final AndroidFePackagesDownloader packageDownloader;
    private final AndroidFePackagesExecutor packagesExecutor;
    private final AndroidFeInstalledPackagesTracker installedPackagesTracker;
    private final AfsFile afsFile;
    
    
    /**
     * Null until the first executeUpdate; afterwards it holds the latest task, whether finished or
     * not.
     */
    private UpdaterAsyncTask updaterAsyncTask;
    private UpdateListener updateListener;


    public DefaultUpdaterService(AndroidFePackagesInfoFetcher androidFePackagesInfoFetcher,
            AndroidFePackagesFilter androidFePackagesFilter, AndroidFePackagesDownloader packageDownloader, 
            AndroidFePackagesExecutor androidFePackagesExecutor, AndroidFeInstalledPackagesTracker installedPackagesTracker, 
            AndroidFeUpdateProgressInformer updateProgressInformer, AfsFile afsFile) {
        this.packagesInfoFetcher = androidFePackagesInfoFetcher;
        this.androidFePackagesFilter = androidFePackagesFilter;
        this.packageDownloader = packageDownloader;
        this.packagesExecutor = androidFePackagesExecutor;
        this.installedPackagesTracker = installedPackagesTracker;
        this.progressInformer = updateProgressInformer;
        this.afsFile = afsFile;
    }

    
    @Override
    public void executeUpdate(UpdateType updateType) {
        // Reuses whatever listener is currently stored, so setListener must have been called
        // earlier for progress and errors to be seen.
        executeUpdate(updateType, this.updateListener);
    }

    @Override
    public void executeUpdate(UpdateType updateType, UpdateListener updateListener) {
        if (updaterAsyncTask != null) {
            // cancel(false) does not interrupt the running background work. It stops that task's
            // later progress updates and makes AsyncTask call onCancelled instead of
            // onPostExecute, so its result is dropped.
            updaterAsyncTask.cancel(false);
        }
        
        this.updateListener = updateListener;
        updaterAsyncTask = new UpdaterAsyncTask(updateType);
        // The publisher is switched before execute so the new task receives the very first
        // progress message.
        progressInformer.setPublisher(updaterAsyncTask);
        updaterAsyncTask.execute();
    }

    /**
     * 
     * @param listener
     *            лиснер изменений состояния обновлений
     */
    @Override
    public void setListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    @Override
    public boolean startedUpdating() {
        // Stays true after an update finishes or fails, since the task reference is never cleared.
        return updaterAsyncTask != null;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void mainScreenBecomeVisible() {
        boolean executionRunning = packagesExecutor.isRunning();
        Log.d("packageExecutionIsRunning", executionRunning + "");
        // Resumes the executor only when it reports a run in progress.
        if (executionRunning) {
            packagesExecutor.resume();
        }
    }

    
    private void executeAsyncUpdate(UpdateType updateType) {
        // Checked before reset, so a missing folder publishes nothing and leaves the previous
        // progress state in place.
        if(!afsFile.isParentFolderExists()){
            throw new MissingCompanyFolderException();
        }
        
        progressInformer.reset();
        progressInformer.informActionStarted(CurrentAction.STARTING_UPDATE);
        
        loadInstalledPackages();
        PackagesInfo packagesInfo = fetchPackagesInfo();
        // For a Full update the latest installed package is set to null and saved before packages
        // are chosen; a save failure here throws with null package info.
        if(updateType == UpdateType.Full){
            saveInfoAboutInstalledPackage(null);
        }
        PackagesInfo neededPackages = chooseNeededPackages(packagesInfo);
        
        RuntimeException ex = null;
        // The first RuntimeException ends the loop. For example, with three needed packages where
        // the second download fails: the first is executed and saved, and the second's exception
        // carries its PackageInfo. The third is never tried, versions are still sent, and then the
        // exception is rethrown.
        try{
            for (PackageInfo packageInfo : neededPackages) {
                progressInformer.informNextPackage(packageInfo.getDescription());
                DownloadedPackage downloadedPackage = downloadPackage(packageInfo);
                executePackage(downloadedPackage);
                saveInfoAboutInstalledPackage(packageInfo);
            }
        }catch(RuntimeException e){
            ex = e;
        }
        
        // the installed versions are reported even if a package failed
        boolean acknowledged = installedPackagesTracker.sendPkgVersionToBackend();
        
        // A loop failure takes precedence over a refused acknowledgement; only one of them is
        // thrown.
        if(ex != null){
            throw ex;
        }
        
        if(!acknowledged){
            throw new AndroidFeInstalledPackagesSaver.AcknowledgementWasRefused(null);            
        }
        
        // ENDING_UPDATE is published only when every needed package succeeded and the backend
        // acknowledged.
        endUpdate();
    }

    
    private void loadInstalledPackages() {
        progressInformer.informActionStarted(CurrentAction.FETCHING_INSTALLED_PACKAGES);
        installedPackagesTracker.load();
    }
    
    private PackagesInfo fetchPackagesInfo() {
        progressInformer.informActionStarted(CurrentAction.FETCHING_PACKAGES_INFO);
        return packagesInfoFetcher.fetchPackagesInfo();
    }

    private PackagesInfo chooseNeededPackages(PackagesInfo packagesInfo) {
        progressInformer.informActionStarted(CurrentAction.CHOOSING_NEEDED_PACKAGES);
        PackagesInfo neededPackages = androidFePackagesFilter.filter(packagesInfo);
        progressInformer.informNeededPackagesFound(neededPackages);
        return neededPackages;
    }
    
    private DownloadedPackage downloadPackage(PackageInfo packageInfo) {
        DownloadedPackage downloadedPackage;
        try{
            downloadedPackage = packageDownloader.downloadPackage(packageInfo);
        }catch(AndroidFePackagesDownloader.DownloadingPackageException dpe){
            // Attaches the failing package so the listener can tell which one broke; the same
            // exception object is rethrown.
            dpe.setPackageInfo(packageInfo);
            throw dpe;
        }
        return downloadedPackage;
    }
    
    private void executePackage(DownloadedPackage downloadedPackage) {
        try{
            packagesExecutor.execute(downloadedPackage);
        }catch(AndroidFePackagesExecutor.PackageExecutionException pee){
            // Takes the package info from the downloaded package rather than from the loop
            // variable.
            pee.setPackageInfo(downloadedPackage.getPackageInfo());
            throw pee;
        }
    }
    
    private void saveInfoAboutInstalledPackage(PackageInfo lastInstalledPackage) {
        progressInformer.informActionStarted(CurrentAction.SAVING_PACKAGE_INFO);
        // Called after each executed package, so a failure later in the loop leaves earlier
        // packages recorded.
        installedPackagesTracker.setLatestInstalledPackage(lastInstalledPackage);
        try{
            installedPackagesTracker.save();
        }catch(AndroidFeInstalledPackagesSaver.PackageSavingException pse){
            pse.setPackageInfo(lastInstalledPackage);
            throw pse;
        } 
    }
    
    private void endUpdate(){
        progressInformer.informActionStarted(CurrentAction.ENDING_UPDATE);
    }
    
}
