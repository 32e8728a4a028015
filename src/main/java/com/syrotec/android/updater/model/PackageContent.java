/*
 * Simple XML model of a Package document, with a required Actions element holding the package's
 * actions and an optional Format attribute kept as text.
 */
package com.syrotec.android.updater.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Package")
public class PackageContent
{
	@Element(name = "Actions")
	private Actions actions;

	@Attribute(name = "Format", required = false)
	private String format;

	public Actions getActions()
	{
		return actions;
	}

	public String getFormat()
	{
		return format;
	}

	@Override
	public String toString()
	{
		return actions.toString();
	}
}
