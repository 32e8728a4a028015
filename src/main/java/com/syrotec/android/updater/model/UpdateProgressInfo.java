/*
 * Tracks an update run: overall bytes downloaded against the total, the current package's own
 * counts and percentages, and the current phase. setNeededPackagesInfo sets the totals first. For
 * each package, setNextPackage, then setPackageDownloadStarted, then repeated
 * setPackageDownloadedSize update the counters and recompute both percentages. The copy
 * constructor makes a snapshot with its own PackageProgressInfo.
 */
package com.syrotec.android.updater.model;

import java.io.Serializable;

public class UpdateProgressInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final int BYTES_IN_KILOBYTE = 1024;

	/**
	 * Per-package counters; the outer class changes its public fields directly.
	 */
	public static class PackageProgressInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String packageName;
		public long downloadedPackageSize;
		public long totalPackageSize;
		public int percentageOfProgress;

		private PackageProgressInfo() {}

		/**
		 * Copies field by field so later updates to the live object leave a snapshot unchanged.
		 */
		private PackageProgressInfo(final PackageProgressInfo packageProgressInfo)
		{
			packageName = packageProgressInfo.packageName;
			downloadedPackageSize = packageProgressInfo.downloadedPackageSize;
			totalPackageSize = packageProgressInfo.totalPackageSize;
			percentageOfProgress = packageProgressInfo.percentageOfProgress;
		}
		
		@Override
		public String toString()
		{
			return "Current package name: " + packageName + ", " +
					"Downloaded from package: " + downloadedPackageSize + " / " + totalPackageSize + ", " +
					"Percentage: " + percentageOfProgress + "%";
		}
	}

	/**
	 * Update phases; the flag is false for phases up to choosing packages and true from
	 * STARTING_NEW_PACKAGE on.
	 */
	public static enum CurrentAction
	{
		NO_ACTION_YET			(false),
		STARTING_UPDATE			(false),
		FETCHING_INSTALLED_PACKAGES (false),
		FETCHING_PACKAGES_INFO	(false),
		CHOOSING_NEEDED_PACKAGES(false),
		STARTING_NEW_PACKAGE	(true),
		DOWNLOADING_PACKAGE		(true),
		EXTRACTING_PACKAGE		(true),
		EXECUTING_PACKAGE		(true),
		SAVING_PACKAGE_INFO		(true),
		ENDING_UPDATE			(true);

		private final boolean choosingPhaseEnded;

		private CurrentAction(final boolean choosingPhaseEnded)
		{
			this.choosingPhaseEnded = choosingPhaseEnded;
		}

		public boolean hasChoosingPhaseEnded()
		{
			return choosingPhaseEnded;
		}
	}


	/**
	 * Starts at 0 and setNextPackage increments it, so it reads 1 while the first package is
	 * processed.
	 */
	private int currentPackage;
	private int totalAmountOfPackages;
	/**
	 * Bytes counted across all packages, including the current package's latest count.
	 */
	private long downloadedSize;
	private long totalSize;
	private int percentageOfProgress;
	private PackageProgressInfo currentPackageInfo;
	private PackagesInfo packagesInfo;
	private CurrentAction currentAction;

	public UpdateProgressInfo()
	{
		currentPackageInfo = new PackageProgressInfo();
		packagesInfo = new PackagesInfo();
		currentAction = CurrentAction.NO_ACTION_YET;
	}

	/**
	 * Scalar fields are copied and currentPackageInfo is copied deeply, but packagesInfo is
	 * shared; setNeededPackagesInfo replaces that reference instead of changing it, so the
	 * snapshot's list stays as it was.
	 */
	public UpdateProgressInfo(final UpdateProgressInfo updateProgressInfo)
	{
		currentPackage = updateProgressInfo.currentPackage;
		totalAmountOfPackages = updateProgressInfo.totalAmountOfPackages;
		downloadedSize = updateProgressInfo.downloadedSize;
		totalSize = updateProgressInfo.totalSize;
		percentageOfProgress = updateProgressInfo.percentageOfProgress;
		packagesInfo = updateProgressInfo.packagesInfo;
		currentAction = updateProgressInfo.currentAction;
		currentPackageInfo = new PackageProgressInfo(updateProgressInfo.currentPackageInfo);
	}

	/**
	 * downloadedBytes is the package's running total, not an increment. For example, with 10,000
	 * counted overall and 3,000 of them for this package, a call with 5,000 gives 10,000 − 3,000 +
	 * 5,000 = 12,000.
	 */
	public void setPackageDownloadedSize(final long downloadedBytes)
	{
		// Replace the previously counted bytes of the current package with the new value.
		downloadedSize -= currentPackageInfo.downloadedPackageSize;
		downloadedSize += downloadedBytes;
		currentPackageInfo.downloadedPackageSize = downloadedBytes;
		// A zero total, as before setNeededPackagesInfo or with packages of size 0, would divide
		// by zero, so both percentages stay 0.
		if (totalSize == 0)
		{
			percentageOfProgress = 0;
			currentPackageInfo.percentageOfProgress = 0;
		}
		else
		{
			// Multiplying before dividing keeps integer precision: 12,000 of 48,000 bytes gives
			// 1,200,000 / 48,000 = 25.
			percentageOfProgress = (int) (downloadedSize * 100 / totalSize);
			if (currentPackageInfo.totalPackageSize == 0)
			{
				currentPackageInfo.percentageOfProgress = 0;
			}
			else
			{
				currentPackageInfo.percentageOfProgress = (int) (currentPackageInfo.downloadedPackageSize * 100 / currentPackageInfo.totalPackageSize);
			}
		}
	}

	public void setCurrentAction(final CurrentAction currentAction)
	{
		this.currentAction = currentAction;
	}
	
	/**
	 * Resets only the per-package counters; the overall downloadedSize keeps the bytes of packages
	 * already finished.
	 */
	public void setNextPackage(final String packageName)
	{
		currentAction = CurrentAction.STARTING_NEW_PACKAGE;
		currentPackage ++;
		currentPackageInfo.packageName = packageName;
		currentPackageInfo.downloadedPackageSize = 0;
		currentPackageInfo.totalPackageSize = 0;
		currentPackageInfo.percentageOfProgress = 0;
	}

	/**
	 * The new package starts at 0 bytes, so the next setPackageDownloadedSize subtracts nothing
	 * and the earlier packages' bytes stay in downloadedSize.
	 */
	public void setPackageDownloadStarted(final long downloadSize)
	{
		currentAction = CurrentAction.DOWNLOADING_PACKAGE;
		currentPackageInfo.downloadedPackageSize = 0;
		currentPackageInfo.totalPackageSize = downloadSize;
		if (totalSize == 0)
		{
			percentageOfProgress = 0;
		}
		else
		{
			percentageOfProgress = (int) (downloadedSize * 100 / totalSize);
		}
		currentPackageInfo.percentageOfProgress = 0;
	}

	/**
	 * Stores a copy of the list, so later changes to the caller's PackagesInfo do not affect it;
	 * currentPackage and downloadedSize are left as they are.
	 */
	public void setNeededPackagesInfo(final PackagesInfo packagesInfo)
	{
		totalAmountOfPackages = packagesInfo.size();
		totalSize = packagesInfo.packagesSize();
		this.packagesInfo = new PackagesInfo(packagesInfo);
		percentageOfProgress = 0;
	}

	/**
	 * Integer division truncates: 1,536 bytes reads as 1 KB.
	 */
	public long getDownloadedSizeInKiloBytes()
	{
		return (downloadedSize / BYTES_IN_KILOBYTE);
	}

	public long getTotalSizeInKiloBytes()
	{
		return (totalSize / BYTES_IN_KILOBYTE);
	}

	public int getPercentageOfProgress()
	{
		return percentageOfProgress;
	}

	public CurrentAction getCurrentAction()
	{
		return currentAction;
	}
	
	public String getCurrentPackageName()
	{
		return currentPackageInfo.packageName;
	}
	
	public int getCurrentPackage()
	{
		return currentPackage;
	}

	public int getTotalAmountOfPackages()
	{
		return totalAmountOfPackages;
	}

	public long getCurrentPackageDownloadedSizeInKiloBytes()
	{
		return (currentPackageInfo.downloadedPackageSize / BYTES_IN_KILOBYTE);
	}

	public int getCurrentPackagePercentageOfProgress()
	{
		return currentPackageInfo.percentageOfProgress;
	}

	public long getCurrentPackageSizeInKiloBytes()
	{
		return (currentPackageInfo.totalPackageSize / BYTES_IN_KILOBYTE);
	}
	
	public PackagesInfo getPackagesInfo()
	{
		return packagesInfo;
	}

	@Override
	public String toString()
	{
		return "Current action: " + currentAction + ", " +
				"Package: " + currentPackage + " / " + totalAmountOfPackages + ", " +
				"Downloaded: " + downloadedSize + " / " + totalSize + ", " +
				"Percentage: " + percentageOfProgress + "%, " +
				currentPackageInfo.toString() +
				packagesInfo.toString();
	}
}
