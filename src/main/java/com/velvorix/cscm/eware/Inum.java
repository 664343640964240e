package com.velvorix.cscm.eware;

/**
 * Inum instances allow the conversion of Iron inums into EWare Call Record IDs
 * and vice versa.
 * 
 */
public class Inum {
    private long inum = 0;
    private static final String magicNumber = "C318005004431754";

    /**
     * An instance of <CODE>Inum</CODE> created with a GUID Call Record ID.
     * 
     * @param g
     *            a GUID representing the callRecordID from Eware
     */
    public Inum(GUID g) {
        // need to get rid of last 16 characters and set inum to the rest
        String hexValue = g.toString(16);
        // Drops the low 16 hex characters (8 bytes), which toGUID fills with the constant suffix.
        int lastPos = hexValue.length() - 16;
        inum = Long.parseLong(hexValue.substring(0, lastPos), 16) / 10000;
    }

    /**
     * An instance of <CODE>Inum</CODE> created in order to provide a GUID in an Eware record.
     * 
     * @param inum
     *            the inum
     */
    public Inum(long inum) {
        this.inum = inum;
    }

    /**
     * Static helper that converts input inum into a GUID format Eware CallRecordID.
     * 
     * @param inum
     *            the inum to be converted
     * @return a GUID representation of the inum
     */
    public static GUID toGUID(long inum) {
        /**
         * Convert an Iron inum to an EWare Call Record ID value.
         * <p>
         * The GUID value can be expressed as XYZ, where: XY = flipped hex of
         * (inum x 10000) and Z = constant magic number (C318005004431754).
         */
        return new GUID(
                GUID.GuidFlipper(Long.toHexString(inum * 10000)) + magicNumber);
    }

    /**
     * Get inum associated with this instance.
     * 
     * @return the inum
     */
    public long getInum() {
        return inum;
    }

    /**
     * Get recordingId part of inum (inum modulo 1000000000).
     * 
     * @return recordingId
     */
    public int getRecordingId() {
        // For example inum 3000000042 gives recording id 42 and recorder number 3.
        return (int) (inum % 1000000000);
    }

    /**
     * Get recorder number part of inum (inum divided by 1000000000).
     * 
     * @return recorder number
     */
    public int getRecorderNumber() {
        return (int) (inum / 1000000000);
    }

    /**
     * Static helper that converts incoming Call Record ID GUID into an inum.
     * 
     * @param g
     *            a GUID from a CDB query
     * @return inum converted from GUID
     */
    public static long getInum(GUID g) {
        // Undoes the byte flip that toGUID applies, then divides out the x10000 factor.
        String hexValue = GUID.GuidFlipper(g.toString(false));
        int lastPos = hexValue.length() - 16;
        String inumPart = hexValue.substring(0, lastPos);
        return Long.parseLong(inumPart, 16) / 10000;
    }
}
