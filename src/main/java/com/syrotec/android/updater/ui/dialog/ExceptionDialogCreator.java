/*
 * Turns an exception into a non-cancelable error dialog for an activity by double dispatch.
 * createDialog records a package description when the exception carries package info. A
 * VisitableException then calls back the matching visit method, which builds a dialog and stores
 * it in createdDialog; any other exception gets a generic message. Every dialog built by
 * createErrorDialog shows a string resource, optionally merged with extra text or the package
 * description, and offers the exception's stack-trace message as details. On OK it removes itself
 * by dialogId and, unless the visit method passed false, finishes the activity. Because
 * createdDialog and packageDescription are shared fields, calls to createDialog must not overlap.
 */
package com.syrotec.android.updater.ui.dialog;

import android.app.Activity;
import android.content.res.Resources;

import com.syrotec.android.updater.R;
import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.networkservice.HttpStatus;
import com.syrotec.android.updater.service.DefaultUpdaterService;
import com.syrotec.android.updater.service.Updater;
import com.syrotec.android.updater.service.VisitableException;
import com.syrotec.android.updater.service.afsfile.AfsFileCommon;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesDownloader;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesInfoFetcher;
import com.syrotec.android.updater.service.packageexecutor.AndroidFeActionsLoader;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackagesExecutor;
import com.syrotec.android.updater.service.packageexecutor.command.AndroidFeCommandCreator;
import com.syrotec.android.updater.service.packageexecutor.command.AndroidFeCommandsLoader;
import com.syrotec.android.updater.service.packageexecutor.command.CopyCommand;
import com.syrotec.android.updater.service.packageexecutor.command.ExecuteCommand;
import com.syrotec.android.updater.service.packageexecutor.command.MoveCommand;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesLoader;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesSaver;
import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;
import com.syrotec.android.updater.ui.activity.SettingsActivity;
import com.syrotec.android.updater.utils.ConnectionSettingsHelper;

public class ExceptionDialogCreator implements UpdaterExceptionVisitor {
    private final Activity activity;
    /**
     * Id passed to Activity.removeDialog when OK is pressed, so it must match the id under which
     * the activity shows this dialog.
     */
    private final int dialogId;
    /**
     * Holds a dialog only between the visitBy call and the read in createSpecificErrorDialog,
     * which clears it again.
     */
    private CorrectedDialog createdDialog;
    /**
     * Set on each createDialog call. Each dialog copies it at construction, so clearing it
     * afterwards does not change text that is already captured.
     */
    private String packageDescription;

    public ExceptionDialogCreator(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    public CorrectedDialog createDialog(final Exception exception) {
        // The exception is dereferenced here, so a null argument fails before any dialog is built.
        exception.printStackTrace();
        CorrectedDialog dialog;

        // Reset first so that a description from an earlier call never appears in a dialog for an
        // exception that has no package info.
        packageDescription = null;
        // Only a PackageUpdateProcessException can add the installation-interrupted prefix, and
        // only when its PackageInfo is non-null.
        if (exception instanceof Updater.PackageUpdateProcessException) {
            PackageInfo packageInfo = ((Updater.PackageUpdateProcessException) exception).getPackageInfo();
            if (packageInfo != null) {
                packageDescription = packageInfo.getDescription();
            }
        }

        if (exception instanceof VisitableException) {
            dialog = createSpecificErrorDialog((VisitableException) exception);
        } else {
            dialog = createErrorDialog(R.string.screen__packages__errorDialogGenericException, null);
        }
        // Applied to the built dialog before it is shown, so neither Back nor a touch outside the
        // window can dismiss it; only OK closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private CorrectedDialog createSpecificErrorDialog(VisitableException e) {
        // The exception calls back into this visitor, and the visit method it picks stores its
        // dialog in createdDialog.
        e.visitBy(this);
        CorrectedDialog result = createdDialog;
        // Cleared so that each call returns only a dialog built during its own visit, never one
        // left over from before.
        createdDialog = null;
        packageDescription = null; // it is used after visit() methods are invoked
        return result;
    }

    /**
     * Short form: no additional info, and OK finishes the activity.
     */
    private GenericOkDialog createErrorDialog(final int messageStringId, final String detailMessage) {
        return createErrorDialog(messageStringId, detailMessage, true);
    }

    /**
     * No additional info; the caller chooses whether OK finishes the activity.
     */
    private GenericOkDialog createErrorDialog(final int messageStringId, final String detailMessage, final boolean finishActivity) {
        return createErrorDialog(messageStringId, null, detailMessage, finishActivity);
    }

    private GenericOkDialog createErrorDialog(
            final int messageStringId,
            final String additionalInfo,
            final String detailMessage,
            final boolean finishActivity) {
        return createErrorDialog(messageStringId, additionalInfo, detailMessage, finishActivity, null);
    }

    /**
     * Full form. The anonymous dialog captures all arguments; GenericOkDialog reads them through
     * its hooks only when onCreate runs, which is after this method has returned.
     */
    private GenericOkDialog createErrorDialog(
            final int messageStringId,
            final String additionalInfo,
            final String detailMessage,
            final boolean finishActivity,
            final Runnable runBeforeFinish) {
        return new GenericOkDialog(activity) {
            // Copied when the dialog object is constructed, because the outer field is reset right
            // after the visit and getStringText runs later, in onCreate.
            private String packageDescription = ExceptionDialogCreator.this.packageDescription;

            @Override
            protected int getText() {
                return messageStringId;
            }

            // With description "Foo" and no additional info, the text is the interruption prefix
            // formatted with "Foo", a space, and then the message. With additional info "x", the
            // text is the message, a newline, and "(x)", and any description is ignored.
            @Override
            protected String getStringText() {
                String ret;
                if (additionalInfo == null) {
                    if (packageDescription == null) {
                        // Usual case when no additional info and description
                        ret = null;   // This will cause superclass to set message from res id
                    } else {
                        // Case of a package installation error
                        Resources res = activity.getResources();
                        String errorMessage = res.getString(getText());
                        // Passes the description as the format argument of the prefix resource.
                        String errorPrefix = res.getString(R.string.screen__packages__errorPackageInstallationInterrupted, packageDescription);
                        ret = errorPrefix + " " + errorMessage;

                    }
                } else {
                    // Additional info is added to the base message
                    Resources res = activity.getResources();
                    String errorMessage = res.getString(getText());
                    ret = errorMessage + "\n(" + additionalInfo + ")";
                }
                return ret;
            }

            @Override
            protected String getDetailMessage() {
                return detailMessage;
            }

            // Order matters: the runnable runs first so that it can set the activity result before
            // finish is called.
            @Override
            protected void doOnClick() {
                if (runBeforeFinish != null) {
                    runBeforeFinish.run();
                }
                // Dismisses the managed dialog and drops the activity's cached copy, so the next
                // showDialog with this id builds a fresh dialog for the next exception.
                activity.removeDialog(dialogId);
                if (finishActivity) {
                    activity.finish();
                }
            }
        };
    }

    @Override
    public void visit(SettingsActivity.CertificateFileNotFoundException e) {
        // Settings and URL errors pass false, so the activity stays open and the user can correct
        // the input.
        createdDialog = createErrorDialog(R.string.screen__settings__errorDialogCertificateFileNotFound, e.getStackTraceMessage(), false);
    }

    @Override
    public void visit(SettingsActivity.FileIsNotCertificateException e) {
        createdDialog = createErrorDialog(R.string.screen__settings__errorDialogFileIsNotCertificateException, e.getStackTraceMessage(), false);
    }

    @Override
    public void visit(SettingsActivity.SavingUserDefinedSettingsException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogSavingSiteSettingsException, e.getStackTraceMessage(), false);
    }

    @Override
    public void visit(MainActivity.LoadingSiteSettingsException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogLoadingSiteSettingsException, e.getStackTraceMessage(), false);
    }

    @Override
    public void visit(AndroidFeActionsLoader.ActionsLoadingException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogActionsLoadingException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFeCommandsLoader.CommandsLoadingException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogCommandsLoadingException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFePackagesDownloader.DownloadingPackageException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogDownloadingPackageException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFePackagesInfoFetcher.FetchingPackagesInfoException e) {
        // Status 404 selects its own message; every other status code, including success codes,
        // falls through to the general fetch message.
        int stringId = e.getHttpStatusCode() == HttpStatus.NOT_FOUND
                ? R.string.screen__packages__errorDialogFetchingPackagesInfoHttpNotFoundException
                : R.string.screen__packages__errorDialogFetchingPackagesInfoException;
        createdDialog = createErrorDialog(stringId, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFePackagesInfoFetcher.UnauthorizedFetchingPackagesInfoException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogFetchingPackagesInfoHttpUnauthorizedException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFeInstalledPackagesLoader.InstalledPackagesFileCannotBeReadException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogInstalledPackagesFileCannotBeReadException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFeInstalledPackagesLoader.InstalledPackagesFileHasWrongFormatException e) {
        // The file that could not be parsed is deleted as soon as the exception is visited, before
        // the dialog is built and not when OK is pressed.
        e.getInstalledPackagesFile().deleteFile(AfsFileCommon.AfsFileType.INSTALLED_PACKAGES_FILE);
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogInstalledPackagesFileHasWrongFormatException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFeInstalledPackagesSaver.InstalledPackagesSavingException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogInstalledPackagesSavingException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFeInstalledPackagesSaver.CreatingInstalledPackagesBackupException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogCreatingInstalledPackagesBackupException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFeInstalledPackagesSaver.InstalledPackagesFileCannotBeRestoredAfterFailedSavingException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogInstalledPackagesFileCannotBeRestoredAfterFailedSavingException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFePackagesExecutor.PackageExtractionException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogPackageExtractionException, e.getStackTraceMessage());
    }

    @Override
    public void visit(ExecuteCommand.ApplicationPackageNotFoundException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogApplicationPackageNotFoundException, e.getStackTraceMessage());
    }

    @Override
    public void visit(ExecuteCommand.NoPackageInfoFoundException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogNoPackageInfoFoundException, e.getStackTraceMessage());
    }

    @Override
    public void visit(ExecuteCommand.MinSdkException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogMinSdkException, e.getStackTraceMessage());
    }

    @Override
    public void visit(ExecuteCommand.PackageWasNotUninstalledException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogPackageWasNotUninstalledException, e.getStackTraceMessage());
    }

    @Override
    public void visit(ExecuteCommand.PackageWasNotInstalledException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogPackageWasNotInstalledException, e.getStackTraceMessage());
    }

    @Override
    public void visit(DefaultUpdaterService.MissingCompanyFolderException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogMissingParentFolderException, e.getStackTraceMessage());
    }

    @Override
    public void visit(CopyCommand.PackageFileCannotBeCopiedException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogPackageFileCannotBeCopiedException, e.getStackTraceMessage());
    }

    @Override
    public void visit(MoveCommand.PackageFileCannotBeMovedException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogPackageFileCannotBeMovedException, e.getStackTraceMessage());
    }

    @Override
    public void visit(DefaultUpdaterService.ParsingServiceUriException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogParsingServiceUriException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFeCommandCreator.UnknownCommandException e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogUnknownCommandException, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFePackagesInfoFetcher.UnauthorizedFetchingPackagesInfoDueToNotAcceptedSyrotecSfaCredentialsException e) {
        // Sets RESULT_BAD_CREDENTIALS before the activity finishes, so the caller receives it for the
        // rejected credentials.
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogCannotAuthorize, null, e.getStackTraceMessage(), true, new Runnable() {
            @Override
            public void run() {
                // Runs from doOnClick just before finish, because finishActivity is true here.
                activity.setResult(PackagesActivity.RESULT_BAD_CREDENTIALS);
            }
        });
    }

    @Override
    public void visit(AndroidFeInstalledPackagesSaver.AcknowledgementFailToSend e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogUpdateFailToComplete, e.getStackTraceMessage());
    }

    @Override
    public void visit(AndroidFeInstalledPackagesSaver.AcknowledgementWasRefused e) {
        createdDialog = createErrorDialog(R.string.screen__packages__errorDialogDeploymentManagementNotConfirmed, e.getStackTraceMessage());
    }

    @Override
    public void visit(ConnectionSettingsHelper.EmptyBaseUrlException e) {
        createdDialog = createErrorDialog(R.string.screen__base_url__empty, e.getStackTraceMessage(), false);
    }

    @Override
    public void visit(ConnectionSettingsHelper.InvalidBaseUrlException e) {
        createdDialog = createErrorDialog(R.string.screen__base_url__not_valid, e.getStackTraceMessage(), false);
    }
}
