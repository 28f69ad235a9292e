package com.valretro.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * Formats a millisecond time with a SimpleDateFormat pattern, e.g. "yyyyMMddHHmmss".
     */
    public static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

}
