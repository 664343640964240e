package com.velvorix.vx2.layout;

/**
 * A comparison offered by a filter. The op number indexes the "filter.*" message keys of
 * FilterTag, so the order of the constants below must stay as it is.
 */
public class Operator {

    public static final int NONE=0;
    public static final int EQUALS=1;
    public static final int LESSTHAN=2;
    public static final int GREATERTHAN=3;
    public static final int LESSTHANOREQUAL=4;
    public static final int GREATERTHANOREQUAL=5;
    public static final int STARTSWITH=6;
    public static final int ENDSWITH=7;
    public static final int CONTAINS=8;

    /** SQL comparison for each op; the last three match a pattern built by FilterSetting. */
    private static final String[] SQL={ null, "=", "<", ">", "<=", ">=", "like", "like", "like" };

    private int op;

    public Operator(int op) {
        this.op=op;
    }

    public int getOp() {
        return op;
    }

    /**
     * The SQL comparison, e.g. "<=" or "like".
     */
    public String getSql() {
        // NONE gives null. The constructor accepts any int, so an op outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException here.
        return SQL[op];
    }

    /**
     * The value to compare with: the text itself, or a like pattern for the three text matches.
     */
    public String pattern(String s) {
        // For example, CONTAINS with "ab" gives "%ab%". Every op but the three text matches
        // returns the text unchanged.
        switch (op) {
            case STARTSWITH: return s+"%";
            case ENDSWITH: return "%"+s;
            case CONTAINS: return "%"+s+"%";
            default: return s;
        }
    }
}
