/*
 * Wraps the list of PackageInfo read from an ArrayOfPackages XML element, whose entries appear
 * inline with no wrapper element. The constructors either adopt a given list, copy one, or join
 * two lists into a new one. packagesSize totals the byte sizes of all entries.
 */
package com.syrotec.android.updater.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ArrayOfPackages")
public class PackagesInfo implements Iterable<PackageInfo>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance returned by empty(); its list is an immutable empty list, so calling add on
	 * it throws UnsupportedOperationException.
	 */
	private static final PackagesInfo EMPTY = new PackagesInfo(Collections.<PackageInfo> emptyList());

	@ElementList(inline = true, required = false)
	private List<PackageInfo> packagesInfo;

	/**
	 * Keeps the given list itself, so later changes to that list show through this object.
	 */
	public PackagesInfo(final List<PackageInfo> packagesInfo)
	{
		this.packagesInfo = packagesInfo;
	}

	public PackagesInfo()
	{
		this(new ArrayList<PackageInfo>());
	}

	public PackagesInfo(final PackagesInfo packagesInfo)
	{
		// Copies into a new list so adds here leave the source unchanged; the PackageInfo elements
		// themselves are shared.
		this(new ArrayList<PackageInfo>(packagesInfo.packagesInfo));
	}

	public PackagesInfo(final PackagesInfo packagesInfoA, final PackagesInfo packagesInfoB)
	{
		this(packagesInfoA.packagesInfo, packagesInfoB.packagesInfo);
	}

	/**
	 * Puts A's entries first, then B's, and keeps any duplicates.
	 */
	public PackagesInfo(final List<PackageInfo> packagesInfoA, final List<PackageInfo> packagesInfoB)
	{
		packagesInfo = new ArrayList<PackageInfo>(packagesInfoA.size() + packagesInfoB.size());
		packagesInfo.addAll(packagesInfoA);
		packagesInfo.addAll(packagesInfoB);
	}

	@Override
	public Iterator<PackageInfo> iterator()
	{
		// A null list iterates as empty.
		return (packagesInfo == null ? Collections.<PackageInfo> emptyList() : packagesInfo).iterator();
	}

	public void add(final PackageInfo packageInfo)
	{
		packagesInfo.add(packageInfo);
	}

	public boolean isEmpty()
	{
		return packagesInfo.isEmpty();
	}

	public PackageInfo get(final int packageNumber)
	{
		return packagesInfo.get(packageNumber);
	}

	public int size()
	{
		return packagesInfo.size();
	}

	/**
	 * Sums into a long; for example, packages of 1,500 and 2,500 bytes give 4,000.
	 */
	public long packagesSize()
	{
		long result = 0;
		for (PackageInfo packageInfo : packagesInfo)
		{
			result += packageInfo.getSize();
		}
		return result;
	}

	@Override
	public String toString()
	{
		return packagesInfo.toString();
	}

	public static PackagesInfo empty()
	{
		return EMPTY;
	}
}
