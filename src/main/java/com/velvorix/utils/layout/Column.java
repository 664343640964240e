/*
 * Describes one result column: its database name, a numeric format type, a width string, an
 * underline flag, a raw flag and a heading per language. The type is given either as a constant or
 * as a tag that parseType maps to one. Every constructor routes it through setType, which marks
 * UCID columns raw. Headings are filled by load and resolved by getDisplayName when the column is
 * rendered.
 */
package com.velvorix.utils.layout;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.vx2.resources.ServerResources;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

public class Column {
    
    private String name;
    private int type;
    private String width;
    private boolean underline;
    
    private boolean raw=false;
    
    // language-specific strings
    private HashMap<String,String> displayStrings=new HashMap<String,String>();
    
    public static final int STRING=1;
    public static final int TIME=2;
    public static final int DATE=3;
    public static final int UCID=4;
    /**
     * No tag maps to ALARM_LEVEL, so parseType never returns it; only the int constructor can
     * create such a column.
     */
    public static final int ALARM_LEVEL=6;
    public static final int DIRN=7;

    public static final String TAG_STRING="STRING";
    public static final String TAG_TIME="TIME";
    public static final String TAG_DATE="DATE";
    public static final String TAG_UCID="UCID";
    public static final String TAG_DIRN="DIRN";
    
    public Column(String name,int type,String width) {
        this.name=name;
        setType(type);
        this.width=width;
    }
    
    public Column(String name,String type,String width) {
        this.name=name;
        setType(Column.parseType(type));
        this.width=width;
    }
    
    public Column(String name,String type,String width, boolean underline) {
        this.name=name;
        setType(Column.parseType(type));
        this.width=width;
        this.underline=underline;
    }

    private void setType(int type) {
        this.type=type;
        // Raw is only switched on here, so a UCID column stays raw unless setRaw(false) is called
        // afterwards.
        if (type==UCID) {
            setRaw(true);
        }
    }
    
    /**
     * Stores, for each language key, that language's string for the token; a language lacking the
     * token gets null, which getDisplayName treats as absent. A repeated load overwrites earlier
     * entries.
     */
    public void load (Map<String,HashMap<String,String>> langMap,String token) {
        for (Map.Entry<String, HashMap<String,String>> me:langMap.entrySet()) {
            displayStrings.put(me.getKey(), me.getValue().get(token));
        }
    }
    
    public String getDisplayName(PageContext pc) {        
        // prefer the layout-specific display string, then the resource bundle heading, then the raw name
        String language=ServerResources.getLanguage(pc);
        String local=displayStrings.get(language);
        if (local==null) {
            // For example, a column named callerId looks up column.heading.callerId.
            local=SystemBean.getLocalized(pc,"column.heading." + name);
        }
        return local!=null?local:name;
    }
    
    public String getName() {
        return name;
    }
    public int getType() {
        return type;
    }
    public String getWidth() {
        return width;
    }
    public boolean getUnderline() {
        return underline;
    }

    public boolean isRaw() {
        return raw;
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }
    
    public static int parseType (String s) {
        // Matching is exact and case-sensitive, so null, an unknown tag or "date" in lower case
        // all give STRING.
        if (s==null)
            return STRING;
        if (s.equals(TAG_DATE))
            return DATE;
        else if (s.equals(TAG_STRING))
            return STRING;
        else if (s.equals(TAG_TIME))
            return TIME;
        else if (s.equals(TAG_UCID))
            return UCID;
        else if (s.equals(TAG_DIRN))
            return DIRN;
        else
            return STRING;
    }
    
}
