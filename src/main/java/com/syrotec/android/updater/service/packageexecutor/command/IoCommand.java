/*
 * Moves or copies a file from an unpacked package into a target location through AfsFile. The work
 * is split across two levels: execute resolves the source name against the package's internal
 * folder, and a subclass's doIo does the actual I/O on that File. The destination stays a raw
 * string that each subclass reads from the protected field. resume does nothing, so re-running a
 * command means calling execute again.
 */
package com.syrotec.android.updater.service.packageexecutor.command;

import com.syrotec.android.updater.model.Command;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackagesExecutor;

import java.io.File;
import java.io.IOException;

public abstract class IoCommand implements Command {
    protected final AfsFile afsFile;
    private final File internalPackageFolder;
    private final String source;
    protected final String destination;

    public IoCommand(AfsFile afsFile, File internalPackageFolder, String source, String destination) {
        this.afsFile = afsFile;
        this.internalPackageFolder = internalPackageFolder;
        this.source = source;
        this.destination = destination;
    }

    @Override
    public void execute() {
        // The source is resolved as a child of the package folder, so folder "pkg" and source
        // "a/b.txt" give the file "pkg/a/b.txt".
        doIo(new File(internalPackageFolder, source));
    }

    @Override
    public void resume() {
        // do nothing
    }
    
    @Override
    public String toString() {
    	return "Source: " + source + ", Destination: " + destination;
    }

    /**
     * Only the resolved source is passed in, so implementations take the destination from the
     * protected field.
     */
    protected abstract void doIo(File internalFile);

    /**
     * Pairs an IOException cause with the local source file and the AfsFile target. Concrete
     * subclasses, such as the move failure, supply the visitor dispatch.
     */
    public abstract static class PackageIoException extends AndroidFePackagesExecutor.PackageExecutionException {
        private static final long serialVersionUID = 1L;
        private final File sourceFile;
        private final AfsFile destinationFile;

        protected PackageIoException(IOException e, File sourceFile, AfsFile destinationFile) {
            super(e);
            this.sourceFile = sourceFile;
            this.destinationFile = destinationFile;
        }

        public File getSourceFile() {
            return sourceFile;
        }

        public AfsFile getDestinationFile() {
            return destinationFile;
        }
    }
}
