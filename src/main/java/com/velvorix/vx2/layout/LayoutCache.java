/*
 * Builds a single, lazily created cache of search layouts keyed by layout name. Each .xml file in
 * the layouts directory is parsed in sorted file order, and every parse gets the same language map
 * from the resource bundle. The LinkedHashMap keeps that load order for firstLayout and getNames.
 * A file that fails to load is logged and skipped. After construction the map is only read.
 */
package com.velvorix.vx2.layout;

import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.utils.layout.Layout;
import com.velvorix.vx2.resources.ServerResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The search layouts, read once from the XML files in <witness.home>/properties/layouts, in
 * file name order. The display tokens of the files are looked up in the VX2 resources.
 */
public class LayoutCache {

    private static Logger log=Logger.getLogger(LayoutCache.class);

    private static LayoutCache instance=null;

    private LinkedHashMap<String,Layout> layouts=new LinkedHashMap<String,Layout>();

    public static synchronized LayoutCache getInstance() {
        // Created once under the class lock. A missing directory leaves an empty cache that is not
        // built again.
        if (instance==null)
            instance=new LayoutCache(new File(CSCMProperties.getWitnessHome(),"properties/layouts"));
        return instance;
    }

    private LayoutCache(File dir) {
        Map<String,HashMap<String,String>> langMap=getLanguageMap();
        File[] files=dir.listFiles();
        // listFiles gives null when the path is not a readable directory, and then no layout is
        // loaded.
        if (files==null) {
            log.error("no layout directory "+dir);
            return;
        }
        // Sorting by path puts "a.xml" before "b.xml", which fixes which layout comes first.
        Arrays.sort(files);
        for (File f:files) {
            if (!f.getName().endsWith(".xml"))
                continue;
            InputStream in=null;
            try {
                in=new FileInputStream(f);
                Layout l=new Layout(in,langMap);
                // If two files give the same layout name, the later file's layout replaces the
                // earlier one but keeps the earlier position in the order.
                layouts.put(l.getName(),l);
                log.info("loaded layout "+l.getName()+" from "+f);
            } catch (Exception e) {
                log.error("cannot load layout "+f+": "+e.getMessage());
            } finally {
                try {
                    // A failed close is ignored, so one bad file cannot stop the others from
                    // loading.
                    if (in!=null)
                        in.close();
                } catch (Exception e) {
                }
            }
        }
        if (layouts.isEmpty())
            log.error("no layouts in "+dir);
    }

    /**
     * Language code to (token to text), from the VX2 resources of the default language.
     */
    private static Map<String,HashMap<String,String>> getLanguageMap() {
        Map<String,HashMap<String,String>> langMap=new HashMap<String,HashMap<String,String>>();
        try {
            // The map's key is the language of the bundle actually found, which may differ from
            // the requested locale if the lookup falls back.
            ResourceBundle rb=ResourceBundle.getBundle(ServerResources.RESOURCE_LOCATION,Locale.UK);
            HashMap<String,String> strings=new HashMap<String,String>();
            for (String key:rb.keySet())
                strings.put(key,rb.getString(key));
            langMap.put(rb.getLocale().getLanguage(),strings);
        } catch (MissingResourceException e) {
            log.error("no layout display strings: "+e.getMessage());
        }
        return langMap;
    }

    public int getCount() {
        return layouts.size();
    }

    public Layout firstLayout() {
        // The layout from the first file in name order, or null when none loaded.
        return layouts.isEmpty() ? null : layouts.values().iterator().next();
    }

    public boolean contains(String name) {
        return layouts.containsKey(name);
    }

    public Layout getByName(String name) {
        return layouts.get(name);
    }

    public String[] getNames() {
        // Names in load order.
        return layouts.keySet().toArray(new String[layouts.size()]);
    }
}
