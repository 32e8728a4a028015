/*
 * Reads a package's action list from an XML file with the Simple XML serializer: the file is
 * deserialized into a PackageContent and its actions are returned. Any failure while reading is
 * printed and rethrown as ActionsLoadingException, so callers deal with a single updater exception
 * type.
 */
package com.syrotec.android.updater.service.packageexecutor;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.Actions;
import com.syrotec.android.updater.model.PackageContent;
import com.syrotec.android.updater.service.UpdaterException;

import java.io.File;

import org.simpleframework.xml.Serializer;

public class AndroidFeActionsLoader {
	private final Serializer serializer;

	public AndroidFeActionsLoader(Serializer serializer) {
		this.serializer = serializer;
	}
	
	public Actions loadActions(File xmlFile) throws ActionsLoadingException   {
		PackageContent packageContent;
		try {
			// Every exception the serializer throws, whether from bad XML or from reading the
			// file, ends up in the catch below.
			packageContent = serializer.read(PackageContent.class, xmlFile);
        } catch (Exception e) {
        	e.printStackTrace();
        	
        	throw new ActionsLoadingException(e);
        }
        return packageContent.getActions();
	}

	/**
	 * The private constructor means only loadActions creates this exception, and visitBy
	 * dispatches to the visitor overload for this exact type.
	 */
	public static class ActionsLoadingException extends UpdaterException {
		private static final long serialVersionUID = 1L;

		private ActionsLoadingException(Exception e) {
			super(e);
		}

		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
	}
}
