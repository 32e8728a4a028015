/*
 * Kinds of update package, matched by name from PackageInfo's Type element.
 */
package com.syrotec.android.updater.model;

public enum UpdateType
{
	Full,
	Incremental;
}
