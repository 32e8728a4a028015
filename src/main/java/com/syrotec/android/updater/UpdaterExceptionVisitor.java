/*
 * Declares one visit overload for each exception type raised by the updater's commands, package
 * loaders and savers, downloaders, service, settings helper and activities. An implementation
 * handles every one of these types in one place. Java picks an overload at compile time from the
 * static type of the argument, so the caller must hold the exception as its concrete type for the
 * matching method to run. Adding a new exception type here forces every implementation to add a
 * matching method before it compiles.
 */
package com.syrotec.android.updater;

import com.syrotec.android.updater.service.DefaultUpdaterService;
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
import com.syrotec.android.updater.ui.activity.SettingsActivity;
import com.syrotec.android.updater.utils.ConnectionSettingsHelper;

/**
 * Interface for visitors of all exceptions within Android updater service.
 */
public interface UpdaterExceptionVisitor {

	/**
	 * Failures of the copy and move package commands.
	 */
	void visit(CopyCommand.PackageFileCannotBeCopiedException ex);

	void visit(MoveCommand.PackageFileCannotBeMovedException ex);

	/**
	 * Failures from the installed-packages saver when sending an acknowledgement.
	 */
	void visit(AndroidFeInstalledPackagesSaver.AcknowledgementFailToSend ex);

	void visit(AndroidFeInstalledPackagesSaver.AcknowledgementWasRefused ex);

	/**
	 * Failures raised by the execute command, covering install, uninstall, package info, minimum
	 * SDK and package lookup.
	 */
	void visit(ExecuteCommand.PackageWasNotInstalledException ex);

	void visit(ExecuteCommand.PackageWasNotUninstalledException ex);

	void visit(ExecuteCommand.NoPackageInfoFoundException ex);

	void visit(ExecuteCommand.MinSdkException ex);

	void visit(ExecuteCommand.ApplicationPackageNotFoundException ex);

	/**
	 * Failures while extracting a package and while loading its actions or commands, including an
	 * unrecognised command.
	 */
	void visit(AndroidFePackagesExecutor.PackageExtractionException ex);

	void visit(AndroidFeCommandCreator.UnknownCommandException ex);

	void visit(AndroidFeActionsLoader.ActionsLoadingException ex);

	void visit(AndroidFeCommandsLoader.CommandsLoadingException ex);

	/**
	 * Failures while reading the installed-packages file or parsing its content.
	 */
	void visit(AndroidFeInstalledPackagesLoader.InstalledPackagesFileCannotBeReadException ex);

	void visit(AndroidFeInstalledPackagesLoader.InstalledPackagesFileHasWrongFormatException ex);

	/**
	 * Failures while backing up, saving or restoring the installed-packages file.
	 */
	void visit(AndroidFeInstalledPackagesSaver.CreatingInstalledPackagesBackupException ex);

	void visit(AndroidFeInstalledPackagesSaver.InstalledPackagesFileCannotBeRestoredAfterFailedSavingException ex);

	void visit(AndroidFeInstalledPackagesSaver.InstalledPackagesSavingException ex);

	/**
	 * Failures while downloading packages and fetching package info, with separate types for the
	 * unauthorized cases.
	 */
	void visit(AndroidFePackagesDownloader.DownloadingPackageException ex);

	void visit(AndroidFePackagesInfoFetcher.FetchingPackagesInfoException ex);

	void visit(AndroidFePackagesInfoFetcher.UnauthorizedFetchingPackagesInfoException ex);

	void visit(AndroidFePackagesInfoFetcher.UnauthorizedFetchingPackagesInfoDueToNotAcceptedSyrotecSfaCredentialsException ex);

	/**
	 * Failures in the service and connection settings helper about the service URI, the base URL
	 * and the company folder.
	 */
	void visit(DefaultUpdaterService.ParsingServiceUriException parsingServiceUriException);

	void visit(ConnectionSettingsHelper.EmptyBaseUrlException ex);

	void visit(ConnectionSettingsHelper.InvalidBaseUrlException ex);

	void visit(DefaultUpdaterService.MissingCompanyFolderException ex);

	/**
	 * Failures raised by the settings and main activities about certificate files and site or user
	 * settings.
	 */
	void visit(SettingsActivity.FileIsNotCertificateException ex);

	void visit(SettingsActivity.CertificateFileNotFoundException ex);

	void visit(MainActivity.LoadingSiteSettingsException ex);

	void visit(SettingsActivity.SavingUserDefinedSettingsException ex);
}
