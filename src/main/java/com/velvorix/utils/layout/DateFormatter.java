/*
 * Renders timestamps as a localised short date, a space, then a localised short time; all other
 * values format as in BaseFormatter.
 */
package com.velvorix.utils.layout;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.jsp.PageContext;

public class DateFormatter extends BaseFormatter {
    
    public DateFormatter (PageContext pc) {
        super(pc);
    }
    
    @Override
    public String format (Timestamp t) {
        // The patterns are read and compiled again on every call.
        DateFormat ddf=new SimpleDateFormat(getLocalised("general.outdate.short"));
        DateFormat tdf=new SimpleDateFormat(getLocalised("general.outtime.short"));
        return ddf.format(t)+" "+tdf.format(t);
    }

}
