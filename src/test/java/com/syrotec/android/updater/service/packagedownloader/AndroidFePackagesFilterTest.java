/*
 * Checks which listed packages AndroidFePackagesFilter keeps, given the latest installed global
 * config and Android package that the tracker reads from installed.xml. The list interleaves both
 * platforms. The kept Ids come back in list order. For each platform, only the packages after the
 * installed one are kept, or all of that platform's packages when the installed Id is not listed.
 */
package com.syrotec.android.updater.service.packagedownloader;

import static com.syrotec.android.updater.model.PackageInfo.Platform.android;
import static com.syrotec.android.updater.model.PackageInfo.Platform.globalCfg;
import static com.syrotec.android.updater.Parts.pack;
import static org.junit.Assert.assertEquals;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.Parts;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.model.PackagesInfo;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesLoader;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesTracker;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringJoiner;

/** Which listed packages an update keeps, from the installed.xml the tracker loads. */
@RunWith(RobolectricTestRunner.class)
public class AndroidFePackagesFilterTest {
    /**
     * Position here decides what "after" means: G1 comes before G2, and A1, A2, A3 follow in that
     * order.
     */
    private static final PackagesInfo LISTED = new PackagesInfo(Arrays.asList(pack("G1", globalCfg, 1),
            pack("A1", android, 1), pack("G2", globalCfg, 1), pack("A2", android, 1), pack("A3", android, 1)));

    /**
     * One installed.xml entry: the element name picks the slot (GlobalConfig or AndroidPackage),
     * and the platform fills its Platform field.
     */
    private static String entry(String element, String id, String platform) {
        return "<" + element + "><Id>" + id + "</Id><Description>d</Description><Size>1</Size><Platform>" + platform
                + "</Platform><Type>Incremental</Type></" + element + ">";
    }

    /**
     * Writes installed.xml with both slots filled and loads it through a tracker whose saver is
     * null, since only load is used. It returns the kept Ids space-separated; for example, G1 and
     * A2 installed gives "G2 A3".
     */
    private static String keptAfter(String globalId, String androidId) throws Exception {
        AfsFile afsFile = Parts.afsFolder();
        FileUtils.writeStringToFile(Host.externalStorage("AFS/Updater/installed.xml"), "<LatestInstalledPackage>"
                + entry("GlobalConfig", globalId, "globalCfg") + entry("AndroidPackage", androidId, "android")
                + "</LatestInstalledPackage>", StandardCharsets.UTF_8);
        AndroidFeInstalledPackagesTracker tracker =
                new AndroidFeInstalledPackagesTracker(new AndroidFeInstalledPackagesLoader(new Persister(), afsFile), null);
        tracker.load();
        StringJoiner kept = new StringJoiner(" ");
        for (PackageInfo p : new AndroidFePackagesFilter(tracker).filter(LISTED)) {
            kept.add(p.getId());
        }
        return kept.toString();
    }

    @Test
    public void keepsThePackagesAfterTheInstalledOneOfEachPlatform() throws Exception {
        assertEquals("G2 A3", keptAfter("G1", "A2"));
    }

    @Test
    public void installedPackageNotListedKeepsItsWholePlatform() throws Exception {
        // G2 is the last global config listed, so none is kept; A9 is not listed, so all three
        // Android packages are kept.
        assertEquals("A1 A2 A3", keptAfter("G2", "A9"));
    }
}
