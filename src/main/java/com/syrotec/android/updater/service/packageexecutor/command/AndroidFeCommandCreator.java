/*
 * Turns a package's action list into executable commands. Each action marked for Android becomes a
 * CopyCommand, MoveCommand or ExecuteCommand, in the order of the list, and all other actions are
 * skipped. The creator holds the Android services that execute commands need and hands the same
 * instances to every ExecuteCommand it builds. Copy and move commands get only the file helper and
 * the extract folder. An action type with no case aborts the whole list with
 * UnknownCommandException.
 */
package com.syrotec.android.updater.service.packageexecutor.command;

import android.content.pm.PackageManager;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.Action;
import com.syrotec.android.updater.model.Actions;
import com.syrotec.android.updater.model.Command;
import com.syrotec.android.updater.service.UpdaterException;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packageexecutor.AndroidFeInstalledPackagesInSystemTracker;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageBlocker;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageInstaller;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageUninstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidFeCommandCreator {
	private final AndroidFeInstalledPackagesInSystemTracker installedPackagesInSystemTracker;
	private final AndroidFePackageInstaller packageInstaller;
	private final AndroidFePackageUninstaller packageUninstaller;
	private final PackageManager packageManager;
	private final AndroidFePackageBlocker packageBlocker;

	public AndroidFeCommandCreator(AndroidFeInstalledPackagesInSystemTracker installedPackagesInSystemTracker, AndroidFePackageInstaller packageInstaller, AndroidFePackageUninstaller packageUninstaller, PackageManager packageManager, AndroidFePackageBlocker packageBlocker) {
		this.installedPackagesInSystemTracker = installedPackagesInSystemTracker;
		this.packageInstaller = packageInstaller;
		this.packageUninstaller = packageUninstaller;
		this.packageManager = packageManager;
		this.packageBlocker = packageBlocker;
	}
	
	public List<Command> createCommands(File extractDir, Actions actions, AfsFile afsFile) {
		// The capacity is the full action count even though non-Android actions are left out; it
		// only sizes the list.
		List<Command> commands = new ArrayList<Command>(actions.size());
		for (Action action : actions) {
			Action.ActionType actionType = action.getActionType();
			// Actions not meant for Android are skipped before the switch, so an unknown type on
			// such an action raises nothing.
			if (!action.isForAndroid())
				continue;

			Command command;
			// A null action type throws NullPointerException here instead of reaching the default
			// case.
			switch (actionType) {
			case Copy:
				command = createCopyCommand(afsFile, extractDir, action);
				break;

			case Move:
				command = createMoveCommand(afsFile, extractDir, action);
				break;

			case Execute:
				command = createExecuteCommand(extractDir, action, packageManager,
						installedPackagesInSystemTracker, packageInstaller, packageUninstaller, packageBlocker);
				break;

			// Any type without a case stops creation, and the commands built so far are never
			// returned.
			default:
				throw new UnknownCommandException(action);
			}

			commands.add(command);
		}
		return commands;
	}

	/**
	 * Source and destination are handed to the command as the raw strings from the action,
	 * together with the extract folder.
	 */
	private static Command createCopyCommand(AfsFile afsFile, File extractDir, Action action) {
		String source = action.getSource();
		String destination = action.getDestination();
		return new CopyCommand(afsFile, extractDir, source, destination);
	}

	private static Command createMoveCommand(AfsFile afsFile, File extractDir, Action action) {
		String source = action.getSource();
		String destination = action.getDestination();
		return new MoveCommand(afsFile, extractDir, source, destination);
	}

	/**
	 * Every execute command shares the creator's tracker, installer, uninstaller and blocker.
	 * Waits and resumes of all these commands therefore go through one blocker.
	 */
	private static Command createExecuteCommand(File extractDir, Action action, PackageManager packageManager, AndroidFeInstalledPackagesInSystemTracker installedPackagesInSystemTracker, AndroidFePackageInstaller packageInstaller, AndroidFePackageUninstaller packageUninstaller, AndroidFePackageBlocker packageBlocker) {
		String executable = action.getExecutable();
		String parameters = action.getParameters();
		return new ExecuteCommand(extractDir, executable, parameters, packageManager, installedPackagesInSystemTracker, packageInstaller, packageUninstaller, packageBlocker);
	}

	/**
	 * Keeps the offending action, so handlers can read its type through getActionType.
	 */
	public static class UnknownCommandException extends UpdaterException {
		private static final long serialVersionUID = 1L;

		private final Action action;

		public UnknownCommandException(Action action) {
			this.action = action;
		}

		public Action getAction() {
			return action;
		}

		public Action.ActionType getActionType() {
			return action.getActionType();
		}

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
	}
}
