/*
 * Holds a result layout's name, per-language display names, view, page size, and ordered filter
 * and column lists. It is either built in code, where filters and columns are added one at a time,
 * or read from an XML stream. When read from XML, the inner Handler writes straight into these
 * fields as SAX events arrive. The filter and column lists exist only once their filters and
 * columns blocks open, so those blocks must come before their child elements.
 */
package com.velvorix.utils.layout;

import com.velvorix.util.xml.ParsingHandler;
import com.velvorix.vx2.layout.Filter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * a Layout object contains all the information necessary to build an ICC.
 */
public class Layout {
    
    protected static Logger log=Logger.getLogger(Layout.class);
    
    protected ArrayList<Filter> filters;
    protected ArrayList<Column> columns;
    protected String view="browse";
    protected String name="";
    /**
     * XML parsing does not set this, so it stays 0 until setPageSize is called.
     */
    protected int pagesize;
    protected HashMap<String,String> displayName;

    /**
     * constructor for programmatic layout construction
     * @param type
     */
    public Layout(String type) {
        columns=new ArrayList<Column>();
        filters=new ArrayList<Filter>();
        view=type;
        // The type also serves as the name, which SessionState.setLayout compares to decide
        // whether switching layouts resets the cached results and paging.
        name=type;
    }
    
    public Layout(InputStream stream,Map<String,HashMap<String,String>> langMap) throws ParseException,IOException {
        displayName=new HashMap<String,String>();
        SAXParserFactory factory=SAXParserFactory.newInstance();
        // Namespace awareness makes the parser fill the localName that Handler matches element
        // names against; without it localName can be empty.
        factory.setNamespaceAware(true);
        SAXParser parser;
        try {
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            parser=factory.newSAXParser();
            parser.parse(stream,new Handler(langMap));
            stream.close();
         } catch (ParserConfigurationException e) {
            // Setup failures, including a factory that rejects either feature, and SAX errors such
            // as the Handler's own exceptions become ParseException at offset 0.
            throw (new ParseException(e.getMessage(),0));
        } catch (SAXException e) {
            throw (new ParseException(e.getMessage(),0));
        }

    }
    
    public Layout(InputStream stream) throws ParseException,IOException {
        // A null language map makes Handler.load skip the per-language layout names.
        this(stream,null);
    }
    
    public void addColumn(String colname,int type, String width) {
        columns.add(new Column(colname,type,width));
    }
    
    /**
     * With addColumn only UCID columns become raw, but this marks the column raw whatever its
     * type.
     */
    public void addRawColumn(String colname,int type, String width) {
        Column col=new Column(colname,type,width);
        col.setRaw(true);
        columns.add(col);
    }

    public void addFilter (String dbName,String type) {
        filters.add(new Filter(dbName,type));
    }
    
    public int getFilterCount() {
        // Null only for a parsed layout with no filters block, which counts as zero filters.
        if (filters!=null)
            return filters.size();
        else
            return 0;
    }
    
    public Filter getFilter(int index) {
        return filters.get(index);
    }
    
    public int getColumnCount() {
        return columns.size();
    }
    
    public Column getColumn(int index) {
        return columns.get(index);
    }
    
    public String getView() {
        return view;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDisplayName(String lang) {
        return displayName.get(lang);
    }
      
    public int getPageSize() {
        return pagesize;
    }

    public void setPageSize(int pagesize) {
        this.pagesize = pagesize;
    }

    /**
     * Any element missing a required attribute aborts the parse with a SAXException.
     */
    protected class Handler extends ParsingHandler {
        
        private Map<String,HashMap<String,String>> langMap;
        
        public Handler(Map<String,HashMap<String,String>> langMap) {
            this.langMap=langMap;
        }
    
         public void startElement (String uri,
                String localName,
                String qName,
                Attributes a) throws SAXException {
            if (localName.equals("layout")) {
                name=getString(a,"name");
                load(langMap,getString(a,"display"));
            } else if (localName.equals("filters")) {
                // A second filters block is rejected rather than replacing the filters already
                // read.
                if (filters!=null)
                    throw (new SAXException("duplicate filters block"));
                filters=new ArrayList<Filter>();
            } else if (localName.equals("filter")) {
                Filter currentFilter=new Filter(getString(a,"dbName"),getString(a,"type"));
                currentFilter.load(langMap,getString(a,"display"));
                filters.add(currentFilter);
            } else if (localName.equals("columns")) {
                if (columns!=null)
                    throw (new SAXException("duplicate columns block"));
                columns=new ArrayList<Column>();
            } else if (localName.equals("column")) {
                // formatType and columnWidth are required, and the optional enableLikeSearch sets
                // the underline flag. A missing value gives Boolean.valueOf(null), which is false,
                // while "TRUE" gives true.
                Column currentColumn=new Column(getString(a,"dbName"),getString(a,"formatType"),getString(a,"columnWidth"),Boolean.valueOf(getString(a,"enableLikeSearch",false)).booleanValue());
                currentColumn.load(langMap,getString(a,"display"));
                columns.add(currentColumn);
            } else if (localName.equals("view")) {
                // The text gathered from here is read back with getBody when the view element
                // closes, replacing the default browse view.
                startCollecting();
            }
        }

        private void load (Map<String,HashMap<String,String>> langMap,String token) {
            if (langMap==null)
                return;
            for (Map.Entry<String, HashMap<String,String>> me:langMap.entrySet()) {
                displayName.put(me.getKey(), me.getValue().get(token));
            }
        }

        public void endElement (String uri,String localName,String qName)
        throws SAXException {
            if (localName.equals("view"))
                view=getBody();
        }
        
        private String getString (Attributes a,String s) throws SAXException {
            return getString(a,s,true);
        }
        
        /**
         * A missing optional attribute returns null; a missing required one throws, e.g. "required
         * attribute dbName not specified".
         */
        private String getString (Attributes a,String s,boolean required) throws SAXException {
            String r=a.getValue(s);
            if (r==null && required)
                throw (new SAXException("required attribute "+s+" not specified"));
            else
                return r;
        }
        
     
    }
    
    public static void main(String[] args) {
        try {
            Layout l=new Layout(new FileInputStream("/witness/properties/layouts/cscm.xml"));
            System.out.println(l.getFilterCount());
            return;
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
