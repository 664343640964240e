package com.velvorix.vx2.layout;

/**
 * The settings of all filters of a layout, one per filter, at the filter's index.
 */
public class FilterSettings {

    private FilterSetting[] settings;

    public FilterSettings(int count) {
        settings=new FilterSetting[count];
    }

    public void setSetting(FilterSetting fs,int index) {
        // index must be below the count given at construction.
        settings[index]=fs;
    }

    /**
     * Null until a search has set this index.
     */
    public FilterSetting getSetting(int index) {
        return settings[index];
    }
}
