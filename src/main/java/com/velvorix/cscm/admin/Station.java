package com.velvorix.cscm.admin;

import java.text.DecimalFormat;

/**
 * A class to create stations on the fly without having to persist them. These represent a
 * station number (extension), the station range it is part of, and also the target station
 * in the case of an extension number in the pool having a target.
 */
public class Station implements Comparable {

    /**
     * Extension number of this station.
     */
    private long number;

    /**
     * The stationrange this station belongs to.
     */
    private StnRange stnrange = null;
    
    /**
     * The target station I'm pointing at.
     */
    private long targetStation = -1;
    
    /**
     * The target station range I'm pointing at.
     */
    private StnRange targetrange = null;

    /**
     * Zero pad the number supplied to the width given.
     * @param number the number to zeropad
     * @param len the length to pad the number to (max = 22)
     * @return an appropriately padded string
     */
    public static String zeroPad(final long number, final int len) {
        // len must be between 0 and 22, because a larger value throws from substring. zeroPad(42,
        // 5) gives "00042". Longer numbers are not cut, so zeroPad(123456, 4) gives "123456".
        final DecimalFormat fmt = new DecimalFormat("0000000000000000000000".
                substring(0, len));
        return fmt.format(number);
    }


    /**
     * Creates a station.
     * @param LineExt the station number
     * @param stnrange the range it belongs to
     */
    public Station(final long LineExt, final StnRange stnrange) {
        number = LineExt;
        this.stnrange = stnrange;

        // no target station yet
        targetStation = -1;
    }


    /**
     * Returns the extension number of this recording station.
     * @return the extension number
     */
    public long getNumber() {
        return number;
    }
    

    /**
     * Returns the offset of the station in the range.
     * @return the offset
     */
    public long getOffsetInRange() {
        // stnrange must not be null. With base 5000, station 5012 gives 12.
        return number - stnrange.getBase();
    }


    /**
     * Returns the station as a string which is the correct number of digits.
     * It can be parsed back to a number by using Long.
     * @return the correctly padded string
     */
    public String toString() {
        return toDialString();
    }


    /**
     * Returns the station as a dialable string which is the correct number of digits.
     * It can be parsed back to a number by using Long.
     * @return the correctly padded string
     */
    public String toDialString() {
        return zeroPad(number, stnrange.getNumdigits());
    }
    

    /**
     * Returns the target station as a dialable string which is the correct number of digits.
     * It can be parsed back to a number by using Long.
     * @return the correctly padded string, or "" if there is no target station
     */
    public String getDialTargetStation() {
        // A target needs both a number and a range, because the range supplies the digit count.
        if (targetStation == -1 || targetrange == null) {
            return "";
        }

        // The target is padded to the target range's width, not this station's.
        return zeroPad(targetStation, targetrange.getNumdigits());
    }
    
    
    /**
     * Sets the target station for this station.
     * @param targetStation the new targetStation
     * @param targetrange the station range this target station belongs to
     */
    public void setTargetStation(long targetStation, StnRange targetrange) {
        this.targetStation = targetStation;
        this.targetrange = targetrange;
    }

    
    /**
     * Returns the target station if there is one, or -1.
     * @return the target station if it exists, or -1 if not.
     */
    public long getTargetStation() {
        return targetStation;
    }


    /**
     * Returns the comment associated with the station.
     * @return the user specified comment or ""
     */
    public String getComment() {
        // getStnRange returns the target's range when there is a target, so the comment comes from
        // that range.
        return getStnRange() == null ? "" : getStnRange().getComment();    
    }


    /**
     * Compares this object with another using the station number as the deciding factor.
     * @param element the object to compare
     * @see Comparable#compareTo(Object)
     * @return < 0, 0 or > 0 if this is less than, equal to, or greater than element.
     */
    public int compareTo(final Object element) {
        final Station stn = (Station) element;

        Long newnum = stn.getNumber();
        // Ordering uses only the number. Stations from different ranges with the same number
        // compare as equal. A non-Station argument throws ClassCastException.
        return new Long(number).compareTo(newnum);
    }
    
    
    /**
     * Returns the stnrange this station belongs to. If we have a target station, then return 
     * the target's station range instead.
     * @return the range these belong to
     */
    public StnRange getStnRange() {
        // The target range replaces this station's own range. Use getMyStnRange for the original.
        if (targetStation == -1) {
            return stnrange;
        }

        // we have a target station, so return that
        return targetrange;
    }


    /**
     * Returns the stnrange this station belongs to. If we have a target station, then still 
     * return the station range this station belongs to.
     * @return the range these belong to
     */
    public StnRange getMyStnRange() {
        return stnrange;
    }
}
