package com.velvorix.vx2.layout;

import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.utils.layout.BaseFormatter;

import javax.servlet.jsp.PageContext;

/**
 * Shows a universal call id held as a long in its digit form.
 */
public class UCIDFormatter extends BaseFormatter {

    public UCIDFormatter(PageContext pc) {
        super(pc);
    }

    /**
     * Each long goes through a new UCID, whose toString gives the digit form.
     */
    public String format(long l) {
        return new UCID(l).toString();
    }
}
