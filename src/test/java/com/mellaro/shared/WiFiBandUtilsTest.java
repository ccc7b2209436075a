/*
 * Checks the Wi-Fi region table. Every code is two capital letters with a non-empty name and at
 * least one channel, the last of them below 256. US has channels 1 to 11, DE has 13 and JP has 14,
 * while null, empty or unknown codes give an empty name and no channels. The default region
 * follows the default locale's country, and Iceland gives US.
 */
package com.mellaro.shared;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WiFiBandUtilsTest {
    /**
     * Captured when JUnit creates the instance for each test, so restoreLocale puts back the
     * locale that was in place before that test changed it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void regionsAreTwoLetterCodesWithNamesAndByteSizedChannels() {
        assertTrue(WiFiBandUtils.getRegions().contains("US"));
        for (String code : WiFiBandUtils.getRegions()) {
            assertTrue(code, code.matches("[A-Z]{2}"));
            assertTrue(code, WiFiBandUtils.getRegionName(code).length() > 0);
            int[] channels = WiFiBandUtils.getChannels(code);
            // Only the last entry is compared with 256, the limit the test name calls byte-sized.
            assertTrue(code, channels.length > 0 && channels[channels.length - 1] < 256);
        }
        assertEquals("Germany", WiFiBandUtils.getRegionName("DE"));
    }

    @Test
    public void channelsFollowTheRegion() {
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, WiFiBandUtils.getChannels("US"));
        assertEquals(13, WiFiBandUtils.getChannels("DE").length);
        assertEquals(14, WiFiBandUtils.getChannels("JP").length);
    }

    @Test
    public void unknownOrEmptyCodeHasNoNameAndNoChannels() {
        assertEquals("", WiFiBandUtils.getRegionName(null));
        assertEquals("", WiFiBandUtils.getRegionName(""));
        assertEquals("", WiFiBandUtils.getRegionName("ZZ"));
        assertEquals(0, WiFiBandUtils.getChannels(null).length);
        assertEquals(0, WiFiBandUtils.getChannels("ZZ").length);
    }

    @Test
    public void defaultRegionFollowsThePhoneWhereTheTableHasIt() {
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", WiFiBandUtils.getDefaultRegion());
        // Iceland's locale yields US, the value expected when the phone's country gives no match.
        Locale.setDefault(new Locale("is", "IS"));
        assertEquals("US", WiFiBandUtils.getDefaultRegion());
    }
}
