/*
 * Combines the two steps that turn a package's XML file into commands. Actions are read with the
 * actions loader and then converted by the command creator, using the extract folder and file
 * helper. A read failure is rewrapped as CommandsLoadingException, which is a package execution
 * failure and can therefore carry package info. UnknownCommandException from the creator passes
 * through unchanged.
 */
package com.syrotec.android.updater.service.packageexecutor.command;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.Actions;
import com.syrotec.android.updater.model.Command;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packageexecutor.AndroidFeActionsLoader;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackagesExecutor;

import java.io.File;
import java.util.List;

public class AndroidFeCommandsLoader {
	private final AndroidFeActionsLoader androidFeActionsLoader;
	private final AndroidFeCommandCreator androidFeCommandCreator;

	public AndroidFeCommandsLoader(AndroidFeActionsLoader androidFeActionsLoader, AndroidFeCommandCreator androidFeCommandCreator) {
		this.androidFeActionsLoader = androidFeActionsLoader;
		this.androidFeCommandCreator = androidFeCommandCreator;
	}
	
	public List<Command> loadCommands(File extractDir, File xmlFile, AfsFile afsFile) throws CommandsLoadingException, AndroidFeCommandCreator.UnknownCommandException {
		Actions actions;
		try {
			actions = androidFeActionsLoader.loadActions(xmlFile);
		} catch (AndroidFeActionsLoader.ActionsLoadingException e) {
			throw new CommandsLoadingException(e);
		}

		return androidFeCommandCreator.createCommands(extractDir, actions, afsFile);
	}

	/**
	 * The private constructor means this exception is created only in loadCommands, always around
	 * an ActionsLoadingException.
	 */
	public static class CommandsLoadingException extends AndroidFePackagesExecutor.PackageExecutionException {
		private static final long serialVersionUID = 1L;

		private CommandsLoadingException(AndroidFeActionsLoader.ActionsLoadingException e) {
			super(e);
		}

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
	}
}
