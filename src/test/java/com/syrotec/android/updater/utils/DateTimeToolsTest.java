/*
 * Checks the format of the update timestamp from DateTimeTools and that it falls in the right time
 * window. Also checks the readable date text for null and for a real date.
 */
package com.syrotec.android.updater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The dates the update record and the certificate warning are written with. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeToolsTest {
    @Test
    public void updateDateIsLocalTimeToTheSecondAndWarningDatesAreReadable() throws Exception {
        // Rounded down to the whole second, because the update date has no milliseconds. A call at
        // 12.345 s parses back as 12.000 s, which must not fall below before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String updateDate = DateTimeTools.getDateOfUpdate();
        long after = System.currentTimeMillis();

        assertTrue(updateDate, updateDate.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}"));
        long parsed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(updateDate).getTime();
        assertTrue(parsed >= before && parsed <= after);

        assertEquals("---", DateTimeTools.toLocaleString_MediumDateAndTime(null));
        // Only the year is checked, since the rest of the medium date-and-time wording depends on
        // the locale.
        assertTrue(DateTimeTools.toLocaleString_MediumDateAndTime(new Date(before)).contains(updateDate.substring(0, 4)));
    }
}
