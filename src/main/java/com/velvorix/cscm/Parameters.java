package com.velvorix.cscm;

/**
 * Holds fixed limits and formats only; every member is a static constant, so changing one changes
 * every user of it.
 */
public class Parameters 
{
  /** date/time format, e.g. 2012-07-01 17:19:55:000 +0000 */
  public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS Z";
  /** location beneath status directory where voice files will go; voice path must start with this */
  public static final String WAV_PATH = "/wav";
  /** max number of hours of calls we can retain */
  public static final int MAXCALLHOURS = 25;
  /** largest number of voice channels we can monitor */
  public static final int MAXCHANNELS = 400;
  /** size of the quality queue: max number of channels where we can calculate MOS and e model R factor */
  public static final int MAXQUALITYCHANNELS = 120;
  /** size of replay queue: max number of concurrent replay or download of sniffer traces */
  public static final int MAXREPLAYCHANNELS = 120;
  /** time to wait after a port can't register before trying another */
  public static final long SOFTPHONE_REG_TIMEOUT = 300; // 300 seconds
  /** seconds for setup.xml poll message to come back from softphone after SIP invite */
  public static final long SOFTPHONE_SETUP_TIMEOUT = 30; // 30 seconds
  /** max seconds to wait for next digit from phone */
  public static final long DIGIT_ENTRY_TIMEOUT = 30; // 30 seconds
  /** max number of tries to alert a station for "Set On Message" feature */
  public static final int SOM_MAX_TRIES = 6;
}
