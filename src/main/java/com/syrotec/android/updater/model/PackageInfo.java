/*
 * Describes one update package read from a Package XML element: id, description, size in bytes,
 * target platform and full or incremental type. equals and hashCode use only id and platform, so
 * two entries for the same package and platform count as equal even when their size or type
 * differ.
 */
package com.syrotec.android.updater.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Package")
public class PackageInfo implements Serializable
{
	private static final long serialVersionUID = 1L;


	/**
	 * Simple XML maps enums by constant name, so the Platform element text must match one of these
	 * names exactly.
	 */
	public enum Platform { globalCfg, android };
	

	@Element(name = "Id")
	protected String id;

	@Element(name = "Description")
	protected String description;

	/**
	 * Size in bytes; PackagesInfo.packagesSize adds these up for the overall progress total.
	 */
	@Element(name = "Size")
	protected long size;

	@Element(name = "Platform")
	protected Platform platform;

	@Element(name = "Type")
	protected UpdateType type;

	public String getId()
	{
		return id;
	}

	public String getDescription()
	{
		return description;
	}

	public long getSize()
	{
		return size;
	}

	public UpdateType getType()
	{
		return type;
	}

	public Platform getPlatform()
	{
		return platform;
	}

	public boolean isType(final UpdateType type)
	{
		return this.type == type;
	}

	/**
	 * Hashes only id and platform, the same fields equals uses, so equal objects always get the
	 * same hash code.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((platform == null) ? 0 : platform.hashCode());
		return result;
	}

	/**
	 * Warning: values of <code>description</code>, <code>size</code> and <code>type</code> are not considered for comparison!
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PackageInfo))
			return false;
		PackageInfo other = (PackageInfo) obj;
		if (id == null)
		{
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		if (platform != other.platform)
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "Id: " + id + ", Size: " + size + ", Platform: " + platform + ", Type: " + type;
	}
}
