package com.velvorix.vx2.layout;

import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.util.html.HTMLUtils;
import com.velvorix.vx2.database.Callset;
import com.velvorix.vx2.resources.ServerResources;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * What the user entered for one filter: the operator, the text of each parameter (kept for
 * redisplay) and the values parsed from it, which appendSql turns into the query's where clause.
 */
public class FilterSetting {

    private Operator operator;
    /** parameter text as entered, "" when absent */
    private String[] params;
    /** start and end of a date filter; the value of the others at index 0 */
    private Object[] values=new Object[2];
    /** the end date was given without a time, so the whole end day is included */
    private boolean wholeEndDay=false;
    private int activeCallset=0;
    /** VX2 resource key of the message, null when the setting is good */
    private String error;
    private String errorParam;

    /**
     * A setting with the filter's first operator and no values, which restricts nothing.
     */
    public static FilterSetting getEmptyFilterSetting(Filter f,HttpServletRequest req) {
        FilterSetting fs=new FilterSetting();
        // Filter's constructor always adds at least one operator, so get(0) exists.
        fs.operator=f.getOperators().get(0);
        fs.params=new String[f.getParamCount()];
        for (int i=0;i<fs.params.length;i++)
            fs.params[i]="";
        return fs;
    }

    /**
     * Reads the filter's fields from the request and parses them. An empty value leaves the
     * filter out of the search; a bad one marks the setting erroneous.
     */
    public void update(Filter f,HttpServletRequest req) {
        String op=req.getParameter(f.getOperatorFieldName());
        // Matched on the numeric code; a missing or unknown op keeps the current operator.
        for (Operator o:f.getOperators()) {
            if (Integer.toString(o.getOp()).equals(op))
                operator=o;
        }
        for (int i=0;i<params.length;i++) {
            String p=req.getParameter(f.getParamFieldName(i+1));
            // Trimmed, so a field of only spaces counts as empty.
            params[i]=(p==null) ? "" : p.trim();
        }
        switch (f.getType()) {
            case Filter.DATE:
                values[0]=parseDateTime(req,params[0],params[1]);
                values[1]=parseDateTime(req,params[2],params[3]);
                // An end date without a time parses as midnight; moving it a day on and comparing
                // with < in appendSql takes in the whole day, so an end of 5 March becomes before
                // 6 March 00:00.
                if (values[1]!=null && params[3].length()==0) {
                    Calendar c=Calendar.getInstance();
                    c.setTime((Date)values[1]);
                    c.add(Calendar.DATE,1);
                    values[1]=c.getTime();
                    wholeEndDay=true;
                }
                // Checked only when both dates parsed and nothing failed before; the end must be
                // strictly after the start, so equal date-times are rejected.
                if (error==null && values[0]!=null && values[1]!=null
                        && !((Date)values[1]).after((Date)values[0]))
                    setError("search.error.crosseddates","");
                break;
            case Filter.CALLSET:
                // Reset first so a bad or empty id leaves no call set active.
                activeCallset=0;
                try {
                    if (params[0].length()>0)
                        activeCallset=Integer.parseInt(params[0]);
                } catch (NumberFormatException e) {
                    setError("search.error.badvalue",params[0]);
                }
                // The delete flag is compared with "true" ignoring case; the set is deleted at
                // once and no longer restricts the search.
                if (activeCallset!=0 && params[1].equalsIgnoreCase("true")) {
                    Callset.deleteById(activeCallset);
                    activeCallset=0;
                }
                break;
            case Filter.NONE:
                break;
            default:
                if (params[0].length()>0) {
                    try {
                        // Covers NUMBER, STRING, UCID and DURATION; only a NumberFormatException
                        // becomes an error.
                        values[0]=parseValue(f.getType(),params[0]);
                    } catch (NumberFormatException e) {
                        setError("search.error.badvalue",params[0]);
                    }
                }
        }
    }

    private Object parseValue(int type,String s) throws NumberFormatException {
        switch (type) {
            case Filter.NUMBER:
                return Long.valueOf(s);
            case Filter.UCID:
                return Long.valueOf(new UCID(s).longValue());
            case Filter.DURATION:
                // seconds, m:s or h:m:s
                float seconds=0;
                // The -1 limit keeps empty parts, so "1:" fails in parseFloat; each part
                // multiplies the total by 60 first, so "1:02:03" is (1*60+2)*60+3 = 3723.
                for (String part:s.split(":",-1)) {
                    float v=Float.parseFloat(part);
                    if (v<0)
                        throw new NumberFormatException();
                    seconds=seconds*60+v;
                }
                return Float.valueOf(seconds);
            default:
                // For STRING the operator turns the text into the compared value.
                return operator.pattern(s);
        }
    }

    /**
     * A date with an optional time of day, in the input formats of the VX2 resources; null when
     * no date is given or it does not parse.
     */
    private Date parseDateTime(HttpServletRequest req,String date,String time) {
        if (date.length()==0)
            return null;
        Calendar c=Calendar.getInstance();
        try {
            // The patterns come from the VX2 resources for this request, so input follows its
            // language.
            c.setTime(new SimpleDateFormat(ServerResources.getMessage("general.indate.short",req)).parse(date));
        } catch (ParseException e) {
            setError("search.error.baddate",date);
            return null;
        }
        if (time.length()>0) {
            Calendar t=Calendar.getInstance();
            try {
                t.setTime(new SimpleDateFormat(ServerResources.getMessage("general.intime.short",req)).parse(time));
            } catch (ParseException e) {
                setError("search.error.badtime",time);
                return null;
            }
            // Only the time-of-day fields are taken; the date part of the parsed time is dropped.
            c.set(Calendar.HOUR_OF_DAY,t.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE,t.get(Calendar.MINUTE));
            c.set(Calendar.SECOND,t.get(Calendar.SECOND));
            c.set(Calendar.MILLISECOND,t.get(Calendar.MILLISECOND));
        }
        return c.getTime();
    }

    /**
     * Only the first problem is kept.
     */
    private void setError(String key,String param) {
        if (error==null) {
            error=key;
            errorParam=param;
        }
    }

    /**
     * Appends " and ..." for each bound this setting puts on the filter's column, with a ?
     * placeholder for each value added to params (String, Float, Date or Long only, the types
     * DatabaseHelper binds).
     */
    public void appendSql(Filter f,StringBuffer sb,List params) {
        String col=f.getDbName();
        switch (f.getType()) {
            case Filter.DATE:
                if (values[0]!=null) {
                    sb.append(" and ").append(col).append(">=?");
                    params.add(values[0]);
                }
                if (values[1]!=null) {
                    // With wholeEndDay the end is the next midnight, which must itself be
                    // excluded.
                    sb.append(" and ").append(col).append(wholeEndDay ? "<?" : "<=?");
                    params.add(values[1]);
                }
                break;
            case Filter.CALLSET:
                if (activeCallset!=0) {
                    sb.append(" and ").append(col).append(" in (select inum from csinums where callsetid=?)");
                    // Widened to Long, as only the listed types are bound.
                    params.add(Long.valueOf(activeCallset));
                }
                break;
            case Filter.NONE:
                break;
            default:
                if (values[0]!=null) {
                    sb.append(" and ").append(col).append(" ").append(operator.getSql()).append(" ?");
                    params.add(values[0]);
                }
        }
    }

    public boolean isErroneous() {
        return error!=null;
    }

    public String getErrorMessage(PageContext pc) {
        if (error==null)
            return "";
        // errorParam is the user's own text placed into the page, so it is escaped.
        return MessageFormat.format(ServerResources.getMessage(error,pc),HTMLUtils.escapeHtmlSpecials(errorParam));
    }

    /**
     * The text to show again in field n; for a call set the set's name, which FilterTag matches.
     */
    public String getDisplayParam(int n,PageContext pc) {
        // Field 1 of an active call set shows its name, not the id; an unknown set shows nothing.
        if (activeCallset!=0 && n==1) {
            Callset cs=Callset.getById(activeCallset);
            return cs==null ? "" : cs.getName();
        }
        // Fields past the filter's parameter count show nothing.
        return (n<=params.length) ? params[n-1] : "";
    }

    public Operator getOperator() {
        return operator;
    }

    public int getActiveCallset() {
        return activeCallset;
    }
}
