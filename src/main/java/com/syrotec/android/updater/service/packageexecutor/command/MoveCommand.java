/*
 * Moves a resolved package file to its destination by calling AfsFile.move. Any IOException is
 * rethrown as an unchecked package execution exception, so the failure reaches the visitor-based
 * error handling.
 */
package com.syrotec.android.updater.service.packageexecutor.command;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.service.afsfile.AfsFile;

import java.io.File;
import java.io.IOException;

public class MoveCommand extends IoCommand {
    public MoveCommand(AfsFile afsFile, File internalPackageFolder, String source, String destination) {
        super(afsFile, internalPackageFolder, source, destination);
    }

    @Override
    protected void doIo(File internalFile) {
        try {
            // The destination string is passed unchanged. How it is mapped to a real path is left
            // to AfsFile.
            afsFile.move(internalFile, destination);
        }
        catch (IOException e) {
            // This records the AfsFile instance as the destination, not the destination string,
            // together with the resolved source file.
            throw new PackageFileCannotBeMovedException(e, internalFile, afsFile);
        }
    }

    public static class PackageFileCannotBeMovedException extends PackageIoException {
        private static final long serialVersionUID = 1L;

        /**
         * The constructor is private, so only doIo in this class creates this exception.
         */
        private PackageFileCannotBeMovedException(IOException e, File sourceFile, AfsFile destinationFile) {
            super(e, sourceFile, destinationFile);
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            // Double dispatch lets the visitor pick the overload written for a failed move.
            visitor.visit(this);
        }
    }

}
