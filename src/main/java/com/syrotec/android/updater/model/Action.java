/*
 * Maps one Action XML element to a typed step: Type is a required attribute, and the platform,
 * paths, executable and parameters are optional. The Simple XML library fills the fields by
 * reflection, so the class has only getters.
 */
package com.syrotec.android.updater.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Action")
public class Action {

	/**
	 * Parsing fails when Type is missing or does not match an ActionType constant name.
	 */
	@Attribute(name = "Type")
	private ActionType type;
	@Attribute(name = "Platform", required = false)
	private String platform;
	@Element(name = "Source", required = false)
	private String source;
	@Element(name = "Destination", required = false)
	private String destination;
	@Element(name = "Executable", required = false)
	private String executable;
    @Element(name = "Params", required = false)
    private String params;

    public ActionType getActionType() {
        return type;
    }

    /**
     * Case-insensitive, so "android" also matches; a missing Platform (null) gives false.
     */
    public boolean isForAndroid() {
        return "ANDROID".equalsIgnoreCase(platform);
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getExecutable() {
        return executable;
    }

    public String getParameters() {
        return params;
    }

    @Override
    public String toString() {
        return "ActionType: " + type + ", Platform: " + platform + ", Source: " + source + ", Destination: " + destination + ", Executable: " + executable + ", Params: " + params;
    }

	/**
	 * The XML text must match these names exactly, for example Type="Copy".
	 */
	public enum ActionType {
        Execute, Copy, Move
    }
}
