package com.velvorix.cscm.eware;

import java.math.BigInteger;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Globally Unique Identifier class. Encapsulates a 128 bit (16 byte)
 * identifier.
 * 
 */
public class GUID extends BigInteger {
    private static Logger log = Logger.getLogger(GUID.class);

    /** used internally where a random number is required */
    protected GUID() {
        super(128, new Random());
    }

    /** constructs a GUID from a two's-complement byte array */
    public GUID(byte[] src) {
        super(src);
    }

    /** generate a new GUID using RandomGUID */
    public static GUID generate() {
        RandomGUID object = new RandomGUID();
        // In base 10 mode the character at index 6 of the RandomGUID string is forced to '0'
        // before parsing as hex.
        if (_stringBase == 10) {
            StringBuffer s = new StringBuffer(object.toString());
            s.replace(6, 7, "0"); // zero the character at index 6
            return new GUID(s.toString(), 16);
        } else {
            return new GUID(object.toString(), 16);
        }
    }

    private static int _stringBase = 16;

    /** constructor using a string - to be flipped etc... */
    public GUID(String s) {
        this(s, _stringBase);
    }

    private String asString(int base, boolean decorated) {
        if (isEmpty())
            return null; // can't help you
        try {
            if (base == 16) {
                // Left-pads to 32 nibbles so leading zero bytes are kept before flipping.
                String s = Pad(super.toString(base), '0', 32);
                s = GuidFlipper(s.toUpperCase());
                if (decorated)
                    return Punctuate(s);
                else
                    return s;
            } else if (base == 10) {
                return super.toString();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error("Problem with GUID [" + this + "]", e);
            throw e;
        }
        return "*** Unsupported base " + base + " ***";
    }

    @Override
    /** display guid as a String */
    public String toString() {
        return asString(_stringBase, true);
    }

    /** display guid as a String - variant that allows undecorated form to be used */
    public String toString(boolean decorated) {
        return asString(_stringBase, decorated);
    }

    private static String Punctuate(String str) {
        StringBuffer s = new StringBuffer(str);
        // Each insert index counts the dashes already added, which produces the 8-4-4-4-12
        // grouping inside braces.
        s.insert(8, "-");
        s.insert(13, "-");
        s.insert(18, "-");
        s.insert(23, "-");
        s.insert(0, '{');
        s.append('}');
        return s.toString();
    }

    /**
     * "Flips" a 32-nibble GUID string by reversing the byte order of its
     * first three groups (4, 2 and 2 bytes). Shorter input is zero padded to
     * 32 nibbles first.
     * 
     * @param Guid
     *            an ASCII hex representation of the Guid
     * @return a 32-nibble ASCII representation of the flipped Guid, or "0" if
     *         the input is null
     */
    protected static String GuidFlipper(String Guid) {
        // A null input gives "0", so the result is not always 32 nibbles long.
        if (Guid == null)
            return "0";
        if (Guid.length() < 32)
            Guid = Pad(Guid, '0', 32);

        Guid = ByteReverse(Guid, 0, 4);
        Guid = ByteReverse(Guid, 4, 2);
        Guid = ByteReverse(Guid, 6, 2);

        return (Guid);
    }

    /**
     * Pad the GUID to the required length.
     * 
     * @param Guid
     *            the GUID to be padded
     * @param Padding
     *            the character to pad with
     * @param length
     *            the required length of the padded GUID
     */
    protected static String Pad(String Guid, char Padding, int length) {
        StringBuffer b = new StringBuffer(length);
        int iPaddingRequired = length - Guid.length();
        for (int i = 0; i < iPaddingRequired; i++)
            b.append(Padding);

        b.append(Guid);
        return b.toString();
    }

    /**
     * Helper - calculates the character offset of a correctly reversed nibble.
     * 
     * @param size
     *            the number of nibbles being reversed
     * @param offset
     *            the nibble offset to be swapped
     */
    private static int Alternate(int size, int offset) {
        boolean highNibble = (offset % 2 == 0);
        // Maps nibble offset i to the matching nibble of the mirrored byte; for size 8, offsets 0
        // and 1 map to 6 and 7.
        int alternateByteOffset = size - 2 - (offset & 0xFE); // ie: evenize
        return alternateByteOffset + (highNibble ? 0 : 1);
    }

    /**
     * Reverses a specified number of bytes in a GUID.
     * 
     * @param input
     *            a 32-nibble ASCII array
     * @param offset
     *            the start position of the byte reversal (measured in bytes)
     * @param numBytes
     *            the count of bytes to be swapped
     */
    protected static String ByteReverse(String input, int offset, int numBytes) {
        int iStartChar = offset * 2; // convert to nibbles
        StringBuffer reverser = new StringBuffer(input);
        // Loops over numBytes nibbles, half of the 2*numBytes nibbles in the range, so each pair
        // is swapped once rather than swapped back again.
        for (int iChar = 0; iChar < numBytes; iChar++) {
            char c = reverser.charAt(iStartChar + iChar);
            reverser.setCharAt(iStartChar + iChar, reverser
                    .charAt(iStartChar + Alternate(numBytes * 2, iChar)));
            reverser.setCharAt(iStartChar + Alternate(numBytes * 2, iChar), c);
        }
        return reverser.toString();
    }

    private static String unpunctuate(String s) {
        if (s == null)
            return s;
        StringBuffer s1 = new StringBuffer(s);
        int iLen = s1.length();
        for (int i = iLen - 1; i >= 0; i--) {
            // Keeps only hex digits, plus a minus sign at position 0 so negative values still
            // parse.
            if ((s1.charAt(i) < '0' || s1.charAt(i) > '9')
                    && (s1.charAt(i) < 'A' || s1.charAt(i) > 'F')
                    && (s1.charAt(i) < 'a' || s1.charAt(i) > 'f')
                    && !(i == 0 && s1.charAt(i) == '-'))
                s1.deleteCharAt(i);
        }
        return s1.toString();
    }

    /** constructor to process a string representation of a GUID in specified base */
    protected GUID(String value, int radix) {
        // In base 16 the string is cleaned and byte-flipped before parsing; in other bases a null
        // value parses as zero.
        super(radix == 16 ? GuidFlipper(unpunctuate(value))
                : (value == null ? "0" : value), radix);
    }

    /** standard copy constructor */
    public GUID(GUID other) {
        super(other.toByteArray());
    }

    public boolean isEmpty() {
        // Empty means numerically equal to zero.
        return equals(nullGUID);
    }

    /**
     * Declared after _stringBase, so static initialisation has already set the base to 16 when "0"
     * is parsed.
     */
    public static final GUID nullGUID = new GUID("0");

    public String toXML() {
        return asString(16, true);
    }

    public boolean fromXML(String s) {
        return false;
    }
}
