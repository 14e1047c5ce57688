/*
 * Checks TimeResolutionService's rounding and display text for 87 minutes at each resolution index
 * from 0 to 8, plus several edge cases at index 7, and how the resolution index is read from
 * preferences with its fallback.
 */
package com.syrotia.android.mytimetracker.services.time;

import static org.junit.Assert.assertEquals;

import com.syrotia.android.mytimetracker.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeResolutionServiceTest {

    /**
     * The service is built with no arguments and holds no state between calls, so one instance
     * serves every check.
     */
    private final TimeResolutionService service = new TimeResolutionService();

    @Test
    public void roundsAndShowsPerResolution() {
        // Indexed by resolution: 87 minutes is 1.45 hours, and each index rounds and formats it in
        // its own way, from "1.5" to "1h27" and "87m".
        String[] shown = { "1.5", "1.50", "1.4", "1.5", "1.45", "1.47", "1.45", "1h27", "87m" };
        for (int resolution = 0; resolution <= 8; resolution++) {
            assertEquals("resolution " + resolution, shown[resolution], service.getDisplayTime(87, resolution));
        }
        // At resolution 1, 7 minutes rounds down to 0 and 8 rounds up to 15, so the cut-off lies
        // between them.
        assertEquals(0, service.getRoundedMinutes(7, 1));
        assertEquals(15, service.getRoundedMinutes(8, 1));
        // Resolution 7 leaves out the hours under an hour and the minutes on a whole hour, and it
        // shows zero as "0h".
        assertEquals("45m", service.getDisplayTime(45, 7));
        assertEquals("2h", service.getDisplayTime(120, 7));
        assertEquals("0h", service.getDisplayTime(0, 7));
        assertEquals("Hours", service.getDisplayTimeUnits(6));
        assertEquals("Minutes", service.getDisplayTimeUnits(7));
    }

    @Test
    public void resolutionSettingDefaultsToSixMinutes() {
        // An unset value and an unparsable "x" both give 3, and only a number string is taken as
        // it is.
        assertEquals(3, service.getTimeResolutionValue(TestData.prefs()));
        TestData.prefs().edit().putString("PrefTimeResolution", "x").commit();
        assertEquals(3, service.getTimeResolutionValue(TestData.prefs()));
        TestData.prefs().edit().putString("PrefTimeResolution", "7").commit();
        assertEquals(7, service.getTimeResolutionValue(TestData.prefs()));
    }
}
