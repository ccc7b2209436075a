package com.mellaro.shared;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Regions the device's hotspot can be set to, by two-letter code, with the 2.4 GHz channels each
 * allows.
 */
public class WiFiBandUtils {
    /**
     * Region code and its highest channel; channels run from 1.
     */
    private static final Object[][] REGIONS = {
            {"US", 11}, {"CA", 11}, {"MX", 11}, {"TW", 11}, {"BR", 13}, {"GB", 13}, {"DE", 13},
            {"FR", 13}, {"IT", 13}, {"ES", 13}, {"NL", 13}, {"CH", 13}, {"RU", 13}, {"CN", 13},
            {"KR", 13}, {"IN", 13}, {"AU", 13}, {"SG", 13}, {"JP", 14},
    };

    private static final String DEFAULT_REGION = "US";

    public static List<String> getRegions() {
        List<String> regions = new ArrayList<>();
        for (Object[] region : REGIONS) {
            regions.add((String) region[0]);
        }
        return regions;
    }

    private static Object[] find(String code) {
        for (Object[] region : REGIONS) {
            if (TextUtils.equals((String) region[0], code)) {
                return region;
            }
        }
        return null;
    }

    /**
     * The region's English name, or "" for an empty or unknown code.
     */
    public static String getRegionName(String code) {
        if (find(code) == null) {
            return "";
        }
        return new Locale("", code).getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * The phone's region when the table has it, else US.
     */
    public static String getDefaultRegion() {
        String country = Locale.getDefault().getCountry();
        return find(country) != null ? country : DEFAULT_REGION;
    }

    /**
     * Channels 1 to the region's highest; empty for an unknown code.
     */
    public static int[] getChannels(String code) {
        Object[] region = find(code);
        int[] channels = new int[region == null ? 0 : (Integer) region[1]];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = i + 1;
        }
        return channels;
    }
}
