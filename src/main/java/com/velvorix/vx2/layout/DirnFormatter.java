package com.velvorix.vx2.layout;

import com.velvorix.utils.layout.BaseFormatter;

import javax.servlet.jsp.PageContext;

/**
 * Shows a call direction (1 incoming, 2 outgoing, 3 internal, as Recording stores it) in the
 * page's language; other values as the number.
 */
public class DirnFormatter extends BaseFormatter {

    private static final String[] TOKENS={ "results.direction.incoming", "results.direction.outgoing", "results.direction.internal" };

    public DirnFormatter(PageContext pc) {
        super(pc);
    }

    public String format(long l) {
        // Codes outside 1 to 3, such as 0, fall through to the plain number, and the range check
        // keeps the index in bounds.
        if (l>=1 && l<=TOKENS.length)
            return getLocalised(TOKENS[(int)l-1]);
        return Long.toString(l);
    }
}
