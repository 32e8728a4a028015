/*
 * Runs one downloaded update package. Its zip is extracted into a folder under the internal temp
 * folder named after the package id, then the commands described by the XML file inside are loaded
 * and executed in list order. Progress is reported first as extracting and then as executing. The
 * temp folder is cleaned for the package file whether the run succeeds or throws. While a command
 * runs it is held in currentCommand, so isRunning and resume can reach it.
 */
package com.syrotec.android.updater.service.packageexecutor;

import android.util.Log;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.Command;
import com.syrotec.android.updater.model.DownloadedPackage;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.model.UpdateProgressInfo;
import com.syrotec.android.updater.service.AndroidFeUpdateProgressInformer;
import com.syrotec.android.updater.service.Updater;
import com.syrotec.android.updater.service.UpdaterException;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packageexecutor.command.AndroidFeCommandsLoader;
import com.syrotec.android.updater.utils.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AndroidFePackagesExecutor {
	private final ZipExtractor zipExtractor;
	private final AfsFile afsFile;
	private final String xmlFileLocationInPackage;
	private final AndroidFeCommandsLoader androidFeCommandLoader;
	private final AndroidFeUpdateProgressInformer progressInformer;
	private Command currentCommand;

	public AndroidFePackagesExecutor(ZipExtractor zipExtractor, AfsFile afsFile, String xmlFileLocationInPackage, AndroidFeCommandsLoader androidFeCommandLoader, AndroidFeUpdateProgressInformer progressInformer) {
		this.zipExtractor = zipExtractor;
		this.afsFile = afsFile;
		this.xmlFileLocationInPackage = xmlFileLocationInPackage;
		this.androidFeCommandLoader = androidFeCommandLoader;
		this.progressInformer = progressInformer;
	}
	
	public void execute(DownloadedPackage packageToExecute) {
		progressInformer.informActionStarted(UpdateProgressInfo.CurrentAction.EXTRACTING_PACKAGE);
		
		PackageInfo packageInfo = packageToExecute.getPackageInfo();
		String packageId = packageInfo.getId();
		// The folder name is the id without its last dot suffix, so id "pkg.v2.zip" gives
		// "pkg.v2". An id with no dot makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		String extractDirRelativeToTempFolder = packageId.substring(0, packageId.lastIndexOf("."));
		File packageFile = packageToExecute.getFile();

		// Resolving "." under the temp folder gives the base that the canonical-path check
		// compares against.
		File tempFolder = new File(afsFile.getInternalTempFolder(), ".");
		File extractDir = new File(afsFile.getInternalTempFolder(), extractDirRelativeToTempFolder);

		try {
			try {
				// Rejects ids whose folder resolves outside the temp folder, such as "../x.zip".
				// It also rejects "..zip", whose folder "." resolves to the temp folder itself and
				// so lacks the trailing separator prefix.
				if (!isInside(tempFolder, extractDir))
					throw new IOException("Invalid package id: " + packageId);
				zipExtractor.extract(packageFile, extractDir);
			} catch (IOException e) {
				throw new PackageExtractionException(e);
			}

			progressInformer.informActionStarted(UpdateProgressInfo.CurrentAction.EXECUTING_PACKAGE);
			File packageExecutionXmlFile = new File(extractDir, xmlFileLocationInPackage);
			// This may throw CommandsLoadingException or UnknownCommandException. No command has
			// run yet in either case, and the outer finally still cleans up.
			List<Command> commands = androidFeCommandLoader.loadCommands(extractDir, packageExecutionXmlFile, afsFile);

			// currentCommand refers to a command only while that command runs, so isRunning and
			// resume act on it, also when the command throws.
			for (Command command : commands) {
				currentCommand = command;
				try {
					command.execute();
				} finally {
					currentCommand = null;
				}
			}
		}
		finally {
			// Runs after success or any exception, including a command that fails partway through
			// the list.
			afsFile.cleanTempFolder(packageFile);
		}
	}
	
	/**
	 * Returns true only while some command's execute call is in progress.
	 */
	public boolean isRunning() {
		return currentCommand != null;
	}

	private static boolean isInside(File baseDir, File file) throws IOException {
		// Canonical paths resolve ".." and links. The added trailing separator keeps a sibling
		// such as "/tmp/ab" from matching the base "/tmp/a".
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	public void resume() {
		// The field is copied into a local, so the null check and the resume call act on the same
		// command.
		Command command = currentCommand;
		Log.d("currentCommand", String.valueOf(command));
		
		if (command != null)
			command.resume();
	}

	public static class PackageExtractionException extends PackageExecutionException {
		private static final long serialVersionUID = 1L;

		public PackageExtractionException(IOException packageExtractionException) {
			super(packageExtractionException);
		}

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
	}
	
	/**
	 * Base type for failures while running a package. It carries a PackageInfo that stays null
	 * until setPackageInfo is called.
	 */
	public static abstract class PackageExecutionException extends UpdaterException implements Updater.PackageUpdateProcessException {
		private static final long serialVersionUID = 1L;

		public PackageExecutionException() {}
		
		public PackageExecutionException(Throwable throwable) {
			super(throwable);
		}

		private PackageInfo packageInfo;
		
		@Override
		public void setPackageInfo(PackageInfo packageInfo) {
			this.packageInfo = packageInfo;
		}
		
		@Override
		public PackageInfo getPackageInfo() {
			return packageInfo;
		}
	}
}
