package com.velvorix.vx2.layout;

import com.velvorix.vx2.resources.ServerResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * One search filter of a layout: the column it restricts, how the user enters it and its
 * per-language display names. The type numbers are the ones FilterTag draws.
 */
public class Filter {

    /** start and end date with times */
    public static final int DATE=1;
    /** text, compared whole or by start, end or part */
    public static final int STRING=2;
    /** whole number */
    public static final int NUMBER=3;
    /** no input, nothing restricted */
    public static final int NONE=4;
    /** universal call id, as shown by UCIDFormatter */
    public static final int UCID=5;
    /** seconds, or [h:]m:s */
    public static final int DURATION=6;
    /** the calls of a call set */
    public static final int CALLSET=7;

    /** type attribute values of the layout XML, at their type number */
    private static final String[] TAGS={ null, "DATE", "STRING", "NUMBER", "NONE", "UCID", "DURATION", "CALLSET" };

    /** request parameter name suffixes, param 1 first */
    private static final String[] DATE_PARAMS={ "_sdate", "_stime", "_edate", "_etime" };
    private static final String[] CALLSET_PARAMS={ "_id", "_del" };
    private static final String[] VALUE_PARAMS={ "_val" };

    private String dbName;
    private int type;
    private String name;
    private String token;
    private List<Operator> operators=new ArrayList<Operator>();

    // language-specific strings
    private HashMap<String,String> displayStrings=new HashMap<String,String>();

    /**
     * An unknown type tag counts as STRING, as unknown column format types do.
     */
    public Filter(String dbName,String type) {
        this.dbName=dbName;
        this.type=STRING;
        // Starts at 1 since TAGS[0] is null; a null type matches nothing and stays STRING.
        for (int i=1;i<TAGS.length;i++) {
            if (TAGS[i].equals(type))
                this.type=i;
        }
        // field names go into JavaScript and form names, so only letters, digits and _ stay
        name=dbName.replaceAll("[^A-Za-z0-9_]","_");
        // DATE, NONE and CALLSET get only Operator.NONE, so every filter has at least one
        // operator, which getEmptyFilterSetting relies on.
        switch (this.type) {
            case STRING:
                addOperators(new int[] { Operator.EQUALS, Operator.STARTSWITH, Operator.ENDSWITH, Operator.CONTAINS });
                break;
            case NUMBER:
            case DURATION:
                addOperators(new int[] { Operator.EQUALS, Operator.LESSTHAN, Operator.GREATERTHAN,
                        Operator.LESSTHANOREQUAL, Operator.GREATERTHANOREQUAL });
                break;
            case UCID:
                addOperators(new int[] { Operator.EQUALS });
                break;
            default:
                addOperators(new int[] { Operator.NONE });
        }
    }

    private void addOperators(int[] ops) {
        for (int op:ops)
            operators.add(new Operator(op));
    }

    /**
     * Stores this filter's display name for each language in langMap, as Column.load does.
     */
    public void load(Map<String,HashMap<String,String>> langMap,String token) {
        this.token=token;
        for (Map.Entry<String,HashMap<String,String>> me:langMap.entrySet()) {
            // A language lacking the token stores null, which getDisplayName treats as having no
            // layout string.
            displayStrings.put(me.getKey(),me.getValue().get(token));
        }
    }

    public String getDbName() {
        return dbName;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * The layout's own string for the page's language, else the display token from the VX2
     * resources.
     */
    public String getDisplayName(PageContext pc) {
        String local=displayStrings.get(ServerResources.getLanguage(pc));
        if (local==null)
            local=ServerResources.getMessage(token!=null ? token : dbName,pc);
        return local;
    }

    public String getOperatorFieldName() {
        return name+"_op";
    }

    /**
     * Dates: 1 start date, 2 start time, 3 end date, 4 end time. Call sets: 1 set id, 2 delete
     * flag. Others: 1 the value.
     */
    public String getParamFieldName(int n) {
        // n counts from 1; outside 1 to getParamCount it throws ArrayIndexOutOfBoundsException.
        return name+getParamSuffixes()[n-1];
    }

    int getParamCount() {
        // Sizes FilterSetting's params: 4 for DATE, 2 for CALLSET, else 1.
        return getParamSuffixes().length;
    }

    private String[] getParamSuffixes() {
        switch (type) {
            case DATE: return DATE_PARAMS;
            case CALLSET: return CALLSET_PARAMS;
            default: return VALUE_PARAMS;
        }
    }

    /**
     * The first operator is the one a new setting starts with.
     */
    public List<Operator> getOperators() {
        return operators;
    }
}
