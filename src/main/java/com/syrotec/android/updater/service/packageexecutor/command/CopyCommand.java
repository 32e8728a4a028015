/*
 * Copies one file extracted from a package to its destination through the AfsFile helper, using
 * the source file that IoCommand passes to doIo. Because doIo declares no checked exceptions, an
 * IOException from the copy is rethrown as the unchecked PackageFileCannotBeCopiedException, with
 * the source file and the helper attached.
 */
package com.syrotec.android.updater.service.packageexecutor.command;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.service.afsfile.AfsFile;

import java.io.File;
import java.io.IOException;

public class CopyCommand extends IoCommand {

	public CopyCommand(AfsFile afsFile, File extractDir, String source, String destination) {
		super(afsFile, extractDir, source, destination);
	}

	@Override
	protected void doIo(File sourceFile) {
		try {
			afsFile.copy(sourceFile, destination);
		} catch (IOException e) {
			throw new PackageFileCannotBeCopiedException(e, sourceFile, afsFile);
		}
	}

	public static class PackageFileCannotBeCopiedException extends PackageIoException {
		private static final long serialVersionUID = 1L;

		private PackageFileCannotBeCopiedException(IOException e, File sourceFile, AfsFile afsFile) {
			super(e, sourceFile, afsFile);
		}

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
	}
}
