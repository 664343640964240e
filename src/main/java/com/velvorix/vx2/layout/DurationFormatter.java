package com.velvorix.vx2.layout;

import com.velvorix.utils.layout.BaseFormatter;

import javax.servlet.jsp.PageContext;

/**
 * Shows a call duration held in seconds as H:MM:SS, rounded to the second.
 */
public class DurationFormatter extends BaseFormatter {

    public DurationFormatter(PageContext pc) {
        super(pc);
    }

    public String format(double d) {
        long s=Math.round(d);
        // Hours are not wrapped: 90061.4 seconds rounds to 90061 and shows as 25:01:01.
        return String.format("%d:%02d:%02d",s/3600,(s/60)%60,s%60);
    }
}
