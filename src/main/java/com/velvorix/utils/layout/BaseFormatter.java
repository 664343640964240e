/*
 * Default CachedItem.Formatter that renders values as plain text: strings unchanged, numbers,
 * booleans and timestamps in their standard toString forms, and null as a localised message.
 * Subclasses override single overloads, as DateFormatter does for timestamps.
 */
package com.velvorix.utils.layout;

import com.velvorix.util.database.CachedItem;
import com.velvorix.vx2.resources.ServerResources;

import java.sql.Timestamp;

import javax.servlet.jsp.PageContext;

public class BaseFormatter implements CachedItem.Formatter {

    /**
     * Used only for localised lookups, where ServerResources resolves the message against this
     * page context.
     */
    protected PageContext pc=null;

    public BaseFormatter(PageContext pc) {
        super();
        this.pc=pc;
    }

    public String format(String s) {
        return s;
    }

    public String format(long l) {
        return Long.toString(l);
    }

    public String format(double d) {
        return Double.toString(d);
    }

    public String format(boolean b) {
        return Boolean.toString(b);
    }

    public String format(Timestamp t) {
        return t.toString();
    }

    public String formatNull() {
        return getLocalised ("results.error.null");
    }

    /**
     * Retrieves the localised string for a given resource bundle token
     */
    protected String getLocalised(String token) {
        return ServerResources.getMessage(token, pc);
    }

}
