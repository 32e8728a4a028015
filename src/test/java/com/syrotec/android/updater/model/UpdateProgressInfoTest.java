/*
 * Feeds UpdateProgressInfo package sizes and downloaded bytes, and reads both percentages as
 * overall/current.
 */
package com.syrotec.android.updater.model;

import static com.syrotec.android.updater.Parts.pack;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** Overall and per-package percentages of the progress rows. */
public class UpdateProgressInfoTest {
    /** Sizes large enough that bytes * 100 overflows an int. */
    private static final long MB = 1_000_000;

    /**
     * Formats as overall/current, e.g. 10/25.
     */
    private static String percentages(UpdateProgressInfo info) {
        return info.getPercentageOfProgress() + "/" + info.getCurrentPackagePercentageOfProgress();
    }

    @Test
    public void percentagesFollowTheBytesOfEachPackageAndOfAll() {
        UpdateProgressInfo info = new UpdateProgressInfo();
        info.setNeededPackagesInfo(new PackagesInfo(Arrays.asList(
                pack("A1", PackageInfo.Platform.android, 400 * MB), pack("A2", PackageInfo.Platform.android, 600 * MB))));
        info.setNextPackage("A1");
        info.setPackageDownloadStarted(400 * MB);
        info.setPackageDownloadedSize(100 * MB);
        // 1000 MB in all: 100 of 1000 is 10, and 100 of 400 is 25.
        assertEquals("10/25", percentages(info));
        info.setPackageDownloadedSize(250 * MB);
        // 250 of 400 is 62.5, truncated to 62.
        assertEquals("25/62", percentages(info));
        info.setPackageDownloadedSize(400 * MB);
        info.setNextPackage("A2");
        info.setPackageDownloadStarted(600 * MB);
        // A1's 400 MB count as done: 400 of 1000 is 40, and A2 has none yet.
        assertEquals("40/0", percentages(info));
        info.setPackageDownloadedSize(300 * MB);
        // 400 + 300 of 1000 is 70; 300 of 600 is 50.
        assertEquals("70/50", percentages(info));
        // Package positions count from 1.
        assertEquals(2, info.getCurrentPackage());
    }

    @Test
    public void packagesOfSizeZeroGiveZeroPercent() {
        UpdateProgressInfo info = new UpdateProgressInfo();
        info.setNeededPackagesInfo(new PackagesInfo(Arrays.asList(pack("A1", PackageInfo.Platform.android, 0))));
        info.setNextPackage("A1");
        info.setPackageDownloadStarted(0);
        info.setPackageDownloadedSize(10);
        // A zero total gives 0 rather than a division error, even with bytes reported.
        assertEquals("0/0", percentages(info));
    }
}
