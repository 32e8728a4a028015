/*
 * Installs an APK found in the extracted package, first deciding whether an install is needed and
 * whether an uninstall must come before it. The APK's package info is read from the archive and
 * compared with the copy the tracker finds on the device. The uninstaller and installer open
 * system screens, and the blocker parks this thread until resume is called. After that the tracker
 * confirms the result. Every failure is thrown as a PackageExecutionException subtype.
 */
package com.syrotec.android.updater.service.packageexecutor.command;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.Command;
import com.syrotec.android.updater.service.packageexecutor.AndroidFeInstalledPackagesInSystemTracker;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageBlocker;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageInstaller;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageUninstaller;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackagesExecutor;
import com.syrotec.android.updater.utils.MinSdkHelper;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ExecuteCommand implements Command {
	private final File extractDir;
	private final String executable;
	private final String parameters;
	private final PackageManager packageManager;
	private final AndroidFeInstalledPackagesInSystemTracker installedPackagesInSystemTracker;
	private final AndroidFePackageInstaller packageInstaller;
	private final AndroidFePackageUninstaller packageUninstaller;
	private final AndroidFePackageBlocker packageBlocker;

	ExecuteCommand(File extractDir, String executable, String parameters, PackageManager packageManager, AndroidFeInstalledPackagesInSystemTracker installedPackagesInSystemTracker, AndroidFePackageInstaller packageInstaller, AndroidFePackageUninstaller packageUninstaller, AndroidFePackageBlocker packageBlocker) {
		this.extractDir = extractDir;
		this.executable = executable;
		this.parameters = parameters;
		this.packageManager = packageManager;
		this.installedPackagesInSystemTracker = installedPackagesInSystemTracker;
		this.packageInstaller = packageInstaller;
		this.packageUninstaller = packageUninstaller;
		this.packageBlocker = packageBlocker;
	}
	
	@Override
	public void execute() {
		File applicationPackage = new File(extractDir, executable);
		
		// The canonical-path check rejects an executable such as "../other.apk" that points
		// outside the extract folder. Both that case and a missing file give
		// ApplicationPackageNotFoundException.
		if (!isInside(extractDir, applicationPackage) || !applicationPackage.exists()) 
			throw new ApplicationPackageNotFoundException();

		String applicationPackagePath = applicationPackage.getAbsolutePath();
		// A null result means the archive could not be read as a package, which leads to the
		// min-SDK branch at the end.
		PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(applicationPackagePath, 0);

		if (packageArchiveInfo != null) {
			boolean uninstallIfRequired = false;
			boolean mustInstall = false;
			String packageName = packageArchiveInfo.packageName;
			// The lookup is by name only; versions are compared below.
			PackageInfo packageFound = installedPackagesInSystemTracker.findPackage(packageName);
			if (packageFound != null) {
				// A copy is already installed, so the install starts out as needed. It is cleared
				// below when versions match or when the package is the updater itself.
				mustInstall = true;

				// the updater itself is never reinstalled while it is already present
				String updaterPackageName = "com.syrotec.android.updater";
				if (!updaterPackageName.equals(packageFound.packageName)) {
					boolean versionDiffers = false;
					boolean versionCodeDiffers = packageFound.versionCode != packageArchiveInfo.versionCode;
					
					// Null-safe name comparison: two null names count as equal.
					boolean versionNameDiffers = (packageFound.versionName == null) ? packageArchiveInfo.versionName != null : !packageFound.versionName.equals(packageArchiveInfo.versionName);
			
					if (versionCodeDiffers || versionNameDiffers) {
						versionDiffers = true;
						
						// Downgrade case, for example installed code 12 and archive code 10. An
						// uninstall is scheduled only when doesNotAllowInstallationOfOlderPackages
						// returns true. Otherwise the downgrade goes on to the target SDK check
						// and then to a direct install.
						if (packageArchiveInfo.versionCode < packageFound.versionCode) {
							if (UpdaterApplication.doesNotAllowInstallationOfOlderPackages())
								uninstallIfRequired = true;
						}

						if (!uninstallIfRequired)
							if (packageFound.applicationInfo != null && packageArchiveInfo.applicationInfo != null) {
								int installedTargetSdkVersion = packageFound.applicationInfo.targetSdkVersion;
								int archiveTargetSdkVersion = packageArchiveInfo.applicationInfo.targetSdkVersion;
							
								// An installed copy targeting 23 (M) or higher and an archive
								// targeting 22 or lower forces an uninstall first. This check
								// needs applicationInfo on both sides.
								if (installedTargetSdkVersion >= Build.VERSION_CODES.M && archiveTargetSdkVersion < Build.VERSION_CODES.M) {
									uninstallIfRequired = true;
								}
							}
					}
				
					// The same code and the same name means there is nothing to do. No uninstall
					// was set either.
					if (!versionDiffers) 
						mustInstall = false;
				}
				else
					mustInstall = false;
			}
			else
				mustInstall = true;

			if (uninstallIfRequired) {
				// packageFound is non-null here, because uninstallIfRequired is only set in the
				// branch where an installed copy was found.
				String packageToUninstall = packageFound.packageName;
		
				if (!"com.syrotec.android.updater".equals(packageToUninstall)) {
					packageUninstaller.uninstallApplication(packageToUninstall);
					packageBlocker.waitUntilPackageScreenCloses();

					// The lookup runs after resume wakes the blocked thread. A copy still present
					// raises PackageWasNotUninstalledException, and the install is then never
					// reached.
					packageFound = installedPackagesInSystemTracker.findPackage(packageToUninstall);

					if (packageFound != null)
						throw new PackageWasNotUninstalledException();
				}
				else
					mustInstall = false;
			}

			if (mustInstall) {
				packageInstaller.installApplication(applicationPackage);
				packageBlocker.waitUntilPackageScreenCloses();
		
				// Confirms using the archive's exact name, version code and version name, so an
				// older copy left in place counts as not installed.
				packageFound = installedPackagesInSystemTracker.findPackage(packageArchiveInfo);
				if (packageFound == null) 
					throw new PackageWasNotInstalledException();
			}
		}
		else {
			try {
				// With no readable package info, the APK's minimum SDK is read. A device below it
				// gets MinSdkException. Every other outcome, including read or parse errors, gives
				// NoPackageInfoFoundException.
				int minSdkVersion = MinSdkHelper.getMinSdkVersion(applicationPackage);
				if (Build.VERSION.SDK_INT < minSdkVersion)
					throw new MinSdkException();
				else
					throw new NoPackageInfoFoundException();
			} catch (IOException e) {
				throw new NoPackageInfoFoundException();
			} catch (XmlPullParserException e) {
				throw new NoPackageInfoFoundException();
			}
		}
	}

	/**
	 * Wakes the thread waiting in execute on the shared blocker.
	 */
	@Override
	public void resume() {
		packageBlocker.resumeAfterPackageScreen();
	}

	/**
	 * The same canonical prefix test as the executor's, except that an IOException counts as
	 * outside instead of being thrown.
	 */
	private static boolean isInside(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * This text is what the executor logs for the current command in resume.
	 */
	@Override
	public String toString() {
		return "Executable: " + executable + ", Parameters: " + parameters;
	}
	
	public static class PackageWasNotInstalledException extends AndroidFePackagesExecutor.PackageExecutionException {
		private static final long serialVersionUID = 1L;

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public boolean showStackTrace() {
			return false;
		}
	}
	
	public static class PackageWasNotUninstalledException extends AndroidFePackagesExecutor.PackageExecutionException {
		private static final long serialVersionUID = 1L;

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public boolean showStackTrace() {
			return false;
		}
	}

	public static class MinSdkException extends AndroidFePackagesExecutor.PackageExecutionException {
		private static final long serialVersionUID = 1L;

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
	}

	public static class NoPackageInfoFoundException extends AndroidFePackagesExecutor.PackageExecutionException {
		private static final long serialVersionUID = 1L;

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
	}

	public static class ApplicationPackageNotFoundException extends AndroidFePackagesExecutor.PackageExecutionException {
		private static final long serialVersionUID = 1L;

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
	}
}
