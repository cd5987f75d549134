package com.quavoto.ghongcarpente0308.utils;

import java.util.TimeZone;

public class DayLightFix {

    /**
     * The default time zone's offset from UTC at the given time, daylight saving included, in ms.
     */
    public static long getOffset(long time) {
        return TimeZone.getDefault().getOffset(time);
    }
}
