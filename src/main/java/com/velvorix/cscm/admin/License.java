package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.osutils.OSUtils;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * JavaBean class that configures and deals with software licence settings and
 * validation, including validating or generating a license key.
 */
public class License
{
  private static Logger log = Logger.getLogger(License.class);

  // all legal license keys are in this serial range
  private static final int MIN_SERIAL_NUM = 800000;
  /**
   * CSIPO serial numbers start here, inside the 800000-899999 legal range; getSerialnumber adds
   * this to calls.recnumber.
   */
  private static final int MIN_CSIPO_SERIAL_NUM = 890000;

  public static final String LICENCE = "license"; 
  public static final String SERIALNUMBER = LICENCE + ".serialnumber"; 
  public static final String LICGENKEY = LICENCE + ".licgenkey"; 
  public static final String LICCHECKKEY = LICENCE + ".liccheckkey"; 

  public static final String EXPIRY = "expiry";
  public static final String SERVERTYPE = "servertype";
  public static final String FULLCHANS = "fullchans";
  public static final String EXECCHANS = "execchans";
  public static final String QUALITYCHANS = "qualitychans";
  public static final String REPLAYCHANS = "replaychans";
  public static final String MONCHANS = "monchans";
  
  public static final int BUSINESSSERVER = 2;
  public static final int ENTERPRISESERVER = 3;
  public static final int STANDBYSERVER = 4;
  public static final int REPLAYSERVER = 5;

  /**
   * Token ids index nVal in applyLicensekey, which has 10 slots, so ids must stay below 10. They
   * are also the parameter indexes encoded in keys and the (id + 1) weights in the checksum, so
   * renumbering invalidates existing keys.
   */
  public static final int LIC_EXPIRESON = 0;
  public static final int LIC_SERVERTYPE = 1;
  public static final int LIC_EXECRECCHANS = 3;
  public static final int LIC_RECCHANS = 4;
  public static final int LIC_QUALITYCHANS = 2;
  public static final int LIC_REPLAYCHANS = 5;
  public static final int LIC_MONCHANS = 6;
  public static final int LIC_INTEGRATIONS = 7;
  
  public static final int TRIAL_DAYS = 90;
  
  private Date csipoexpiry;
  //*****************************************************
  // non static members
  //*****************************************************
  private int m_lMachineHash; // this machine has this

  // MAC address as its ASCII text
  private String macaddress;

  private Settings settings;
  private String errmsg; // error message key of the last operation
  private HashMap<String,LicToken> tokens = new HashMap(); // map of all license tokens
  private ArrayList<LicToken> orderedTokens = new ArrayList();
  /**
   * Constructor tries to sort out all the fields
   */
  public License(String macaddresslist) throws JspException
  {
    log.debug("MAC address list is " + macaddresslist);

    //must match constants above
    orderedTokens.add(new LicToken(EXPIRY, LIC_EXPIRESON));
    orderedTokens.add(new LicToken(SERVERTYPE, LIC_SERVERTYPE));
    orderedTokens.add(new LicToken(EXECCHANS, LIC_EXECRECCHANS));
    orderedTokens.add(new LicToken(FULLCHANS, LIC_RECCHANS));
    orderedTokens.add(new LicToken(QUALITYCHANS, LIC_QUALITYCHANS));
    orderedTokens.add(new LicToken(REPLAYCHANS, LIC_REPLAYCHANS));
    orderedTokens.add(new LicToken(MONCHANS, LIC_MONCHANS));
    for (LicToken t : orderedTokens)
      tokens.put(t.getKey(), t);

    // add the settings and the token settings to database
    settings = new Settings(LICENCE);
    
    // Default 0 means no serial; the accepted range is 800000-899999.
    settings.add(new SettingInteger(SERIALNUMBER, 0, MIN_SERIAL_NUM,MIN_SERIAL_NUM+99999));
    // to keep anyone from changing what the fields represent the fields are
    // write once
    settings.add(new SettingInteger(LICCHECKKEY, -1, 0, 999));
    // Added to settings only at the end, once the hash to store is settled.
    SettingInteger s = new SettingInteger(LICGENKEY, -1, 0, 999);
    
    this.errmsg = "";

    // first enumerate adapter cards ( MAC addresses ) installed in the machine
    // the list is comma separated. If any of them works then we are fine
    StringTokenizer st = new StringTokenizer(macaddresslist, ",");
    boolean gotit = false;
    String firstmacaddress = null;
    while (st.hasMoreTokens())
    {
      macaddress = st.nextToken();

      log.debug("macaddress=" + macaddress);
      if (firstmacaddress == null)
        firstmacaddress = macaddress;
      
      // hash the MAC address
      this.m_lMachineHash = HashString(macaddress);

      // match up - license generator key same as MAC address hash
      if (s.isValid() && s.getIntValue() == m_lMachineHash)
      {
        gotit = true;
        log.debug("Sitting at " + macaddress);
        break;
      }
    }
    
    if (!gotit)
    {
      //try with given string (maybe it was actually a complete list of mac addresses?)
      m_lMachineHash = HashString(macaddresslist);
      if (s.isValid() && s.getIntValue() == m_lMachineHash)
      {
        gotit = true;
        macaddress = macaddresslist;
        log.debug("licensed on whole mac list");
      }
    }
    
    if (!gotit)
    {
      errmsg = "err.license.wrongmac";
      macaddress = firstmacaddress; //just in case someone quieries our mac address, give them the first one
    }
    // Recomputed because the loop leaves m_lMachineHash at the last MAC tried or at the whole-list
    // hash. Whichever MAC is kept here is the one the checksums use.
    m_lMachineHash = HashString(macaddress); //get our hash back
    
    //store it
    s.setIntValue(m_lMachineHash,null);
    settings.add(s);
  }

  /**
   * configure license from a key string.
   * 
   * @param sOrigKey
   *          the key
   * @return null if key accepted, else a translated text message of why it was
   *         rejected
   */
  public String applyLicensekey(String sOrigKey) throws JspException
  {
    StringBuffer sKey;
    // Indexed by token id; -1 marks a parameter absent from the key.
    int[] nVal = new int[10];
    int i;

    // Key layout, in base-32 digits with hyphens ignored: 4 digits of serial, then pairs of 1
    // index digit and 3 value digits, then 3 digits of machine hash and 3 digits of checksum. A
    // key with two parameters has 4 + 8 + 6 = 18 digits.
    sKey = new StringBuffer(sOrigKey.trim());

    // The current machine's hash must match the one in the licence key so
    // that the key cannot be swapped by copying between different servers.
    if (!setMachineHash(sKey.toString()))
    {
      errmsg = "err.license.wrongcomputer";
      return errmsg;
    }
    // int this machine's compressed mac address. Must match the key entered
    int lHash = m_lMachineHash;

    errmsg = null;
    try
    {
      // serial number; must match the one in the database - first 20 bits.
      int lSerial = GetBits(sKey, 20);

      // decrypt with the hashed mac address
      lSerial ^= lHash;

      // The serial offset, 0-99999 for legal keys, starts the checksum, matching
      // ChecksumAllTokens, which subtracts MIN_SERIAL_NUM.
      int lKeySum = lSerial;

      // Incorporate into the serial number.
      lSerial += MIN_SERIAL_NUM;

      // Clear all the parameters. Ones that are in the key will be updated. If
      // nVal[i] == -1 then no parameter was found or something screwed up
      for (i = 0; i < 10; i++)
        nVal[i] = -1;

      // Parse parameter index/value pairs while more than six characters
      // remain; the last six hold the machine hash and the checksum.
      while (NumValidChars(sKey.toString()) > 6)
      {
        // parameter index
        int nParam = GetBits(sKey, 5);

        // decrypt - only the last 5 bits defined
        nParam ^= lHash;
        nParam &= 31;

        // nVal has 10 slots; indexes 10-31 are rejected rather than overflowing the array.
        if (nParam >= nVal.length)
        {
          errmsg = "err.license.invalid";
          return errmsg;
        }
        // value
        nVal[nParam] = GetBits(sKey, 15);

        // decrypt with the same has as used for the encryption above
        nVal[nParam] ^= lHash;

        // add into the key checksum, weighting each value by its parameter
        // index so that swapped values are detected too
        lKeySum += (nParam + 1) * nVal[nParam] ^ lHash;
      }

      // That should be nothing more in string except maybe the 3-digit mac hash
      // at the end
      lHash = GetBits(sKey, 15);

      //check hash again
      if (lHash != m_lMachineHash)
      {
        errmsg = "err.license.wrongcomputer";
        return errmsg;
      }

      // At the end there should be a single number = total of all the other
      // parameters
      // modulus 1000. Verify it.
      lKeySum += lHash;
      int lCheckSum = GetBits(sKey, 15);

      lCheckSum ^= lHash; // encrypted. decrypt

      // Both sides are reduced mod 1000, so a key sum differing by a multiple of 1000 still
      // passes.
      if (lKeySum % 1000 != lCheckSum % 1000)
      {
        errmsg = "err.license.invalid"; // checksum failed
        return errmsg;
      }

      // if this is a blank recorder which has been auto-licensed, set the
      // record counter on the Recorder class
      if (getSerialnumber() == MIN_SERIAL_NUM)
      {
        Recorder rec = SystemBean.getInstance().getRecorder();
        // Serial 800123 gives a first record number of 800123000000001; the long literal keeps the
        // product out of int range.
        if (rec != null)
        {
          // record numbers start at serial * 1,000,000,000
          rec.setNextinum(lSerial*1000000000L+1L);
        }
      }

      // If the serial number is blank or == MIN_SERIAL_NUM then set it now.
      // Otherwise it must match what was in the license key. There is an
      // automatic trial option that creates a manual recorder with a temporary
      // license and the serial number is 0 or MIN_SERIAL_NUM in that case.
      if ((this.getSerialnumber() == 0) ||
    		  (this.getSerialnumber() == MIN_SERIAL_NUM) )
      {
        // The serial was 0 or the trial value, so the key's serial is adopted: offset 123 gives
        // 800123.
        SettingInteger s = (SettingInteger) settings.get(SERIALNUMBER);
        s.setIntValue(lSerial,null);
      }
      else if (lSerial != this.getSerialnumber())
      {
        errmsg = "err.license.wrongserialnumber";
        return errmsg;
      }
      
      // Serial number matches OK. Now, copy into the parameter settings.
      for (String name : tokens.keySet())
      {
        // Parameters absent from the key keep their previous value, so a key can update only some
        // tokens.
        LicToken t = tokens.get(name);
        if (nVal[t.getTokenid()] != -1)
        {
          t.setValue(nVal[t.getTokenid()]);
        }
      }

      // Set the checksum.
      setCheckSum();
      
      //some license changes affect time settings
      SystemBean.getInstance().refineSettings();

      return errmsg;
    }// try
    catch (Exception e)
    {
      // Any exception while parsing or applying is reported as an invalid key.
      errmsg = "err.license.invalid";
      return errmsg;
    }
  }

  /**
   * Reads the trailing machine hash from a copy of the key and accepts it only if it equals the
   * hash of one of the eth0 MAC addresses. On a match it stores that hash as LICGENKEY and adopts
   * that MAC, so the rest of the key is decrypted with it.
   */
  private boolean setMachineHash(String origKey)
  {
    String macaddresslist = OSUtils.macAddress("eth0:");//linux only method.
    StringTokenizer st = new StringTokenizer(macaddresslist, ",");
    StringBuffer sKey = new StringBuffer(origKey);
    int lHash;
    
    //skip serial number, parameters and hash to end

    GetBits(sKey, 20); // serial number

    // Same walk as applyLicensekey: stop when six digits, the hash and the checksum, remain.
    while (NumValidChars(sKey.toString()) > 6)
    {
      GetBits(sKey, 5); // parameter number
      GetBits(sKey, 15); // parameter value
    }

    // That should be nothing more in string except maybe the 3-digit mac hash
    // at the end
    lHash = GetBits(sKey, 15);
        
    while (st.hasMoreTokens())
    {
      String macaddress = st.nextToken();

      log.debug("macaddress=" + macaddress);
      
      if (lHash == HashString(macaddress))
      {
        this.m_lMachineHash = lHash;
        SettingInteger s = (SettingInteger) settings.get(LICGENKEY);
        s.setIntValue(m_lMachineHash,null);
        this.macaddress = macaddress;
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Must run after token values change, otherwise isValid reports the license as tampered.
   */
  private void setCheckSum()
  {
    SettingInteger s = (SettingInteger) settings.get(LICCHECKKEY);
    s.setIntValue(ChecksumAllTokens(),null);
  }
  
  public int getTotalChans()
  {
    return getTotalRecChans() + getQualityChans() + getReplayChans() + getMonChans();
  }

  public int getTotalRecChans()
  {
    return getToken(FULLCHANS) + getToken(EXECCHANS);
  }
  
  public int getQualityChans()
  {
    return getToken(QUALITYCHANS);
  }
  
  public int getReplayChans()
  {
    return getToken(REPLAYCHANS);
  }

  public int getMonChans()
  {
    return getToken(MONCHANS);
  }

  private int getToken(String token)
  {
    if (isValid())
    {
      LicToken t = tokens.get(token);
      return t.getValue();
    }
    else
      return 0; //unlicensed servers can have 0 channels for everything!
  }
  
  public int getLicgenkey()
  {
    // get current in-use hash from the database if present or from m_lMachineHash if not
    SettingInteger s = (SettingInteger)settings.get(LICGENKEY);
    return s.getIntValue();
  }

  public int getSerialnumber()
  {
    // CSIPO derives the serial from calls.recnumber: recnumber 5 gives 890005.
    if (CSCMProperties.isCSIPO())
    {
      Settings settings = SystemBean.getInstance().getSettings("calls");
      SettingInteger s = (SettingInteger)settings.get("calls.recnumber");
      return s.getIntValue() + MIN_CSIPO_SERIAL_NUM;
    }
    SettingInteger s = (SettingInteger)this.settings.get(SERIALNUMBER);
    return s.getIntValue();
  }

  /**
   * Side effect: sets errmsg. A true result can still carry err.license.willexpire, so callers
   * read getErrMsg either way. CSIPO is always valid here.
   */
  public boolean isValid()
  {
    if (CSCMProperties.isCSIPO())
      return true;
    
    Setting s = settings.get(SERIALNUMBER);
    if (s == null)
    {
      return false; //never configured at all
    }
    else if (!s.isValid())
    {
      errmsg = "err.license.needed";
      return false;
    }
    else if (getTamperedWith())
    {
      errmsg = "err.license.tampered";
      return false; // checksum failed
    }
    
    if (isTimed())
    {
      //check for any licensed time server that may have had their time set back since
      //the last recording made on this server.
      Date latest = CallStats.getLatestCall();
      if ((latest != null) && (latest.compareTo(new Date()) > 0))
      {
        errmsg = "err.license.clocksetback";
        return false;
      }
      
      if (this.getExpiryDate().compareTo(new Date()) > 0)
      {
        errmsg = "err.license.willexpire";
        return true;//will expire but still valid
      }
      
      errmsg = "err.license.expired";
      return false; // time exhausted
    }
    
    errmsg = "";
    return true;
  }

  public boolean isTimed()
  {
    if (CSCMProperties.isCSIPO())
    {
      //timed until the license dialog has been seen
      SettingBoolean s = (SettingBoolean)SystemBean.getInstance().getSettings("flags").get("licenseseen");
      return !s.isSet();
    }
    
    LicToken t = (LicToken) tokens.get(EXPIRY);
    // Expiry 0 means a permanent license; otherwise it counts days since the epoch.
    return t.getValue() != 0;
  }

  public Date getExpiryDate()
  {
    if (CSCMProperties.isCSIPO())
    {
      // Computed once and cached; it stays null while there are no calls and is retried on the
      // next call.
      if (csipoexpiry == null)
      {
        //get first call on server
        QueryHelper qh = null;
        try
        {
          qh = new CSCMQueryHelper();
          qh.prepareStatement("select startedat from calls order by inum asc limit 1");
          ResultSet rs = qh.executeQuery();
          if (rs.next())
          {
            Date oldest = rs.getTimestamp(1);
            Calendar cal = Calendar.getInstance();
            cal.setTime(oldest);
            // 2160 hours is 90 days after the first recorded call, the same span as TRIAL_DAYS.
            cal.add(Calendar.HOUR, 2160);
            csipoexpiry = cal.getTime();
          }
        }
        catch (SQLException e)
        {
          log.error("error getting date of oldest call: " + e.getMessage());
        }
        finally
        {
          if (qh != null)
            qh.close();
        }
      }
      return csipoexpiry;
    }
    
    LicToken t = (LicToken) tokens.get(EXPIRY);
    long ms = t.getValue();
    // The expiry token counts whole days since the epoch: 20000 days is 1728000000000 ms.
    ms *= 86400000L;
    return new Date(ms);
  }

  public boolean isExpired()
  {
    // No expiry date, which happens only on CSIPO with no calls, counts as not expired.
    if (getExpiryDate() != null)
      return System.currentTimeMillis() > getExpiryDate().getTime();
    return false;
  }

  public String getErrMsg()
  {
    return errmsg;
  }
  
  private boolean getTamperedWith()
  {
    if(isStandbyServer())
    	return false; //hot standby servers don't have tokens
    
    // if checksum from database is different from our own calculated checksum
    // then ths fields were altered
    SettingInteger s = (SettingInteger) this.settings.get(LICCHECKKEY);
    // The stored value is reduced mod 1000 before comparing; ChecksumAllTokens already returns
    // 0-999.
    return (s.getIntValue() % 1000) != ChecksumAllTokens();
  }
  
  /**
   * similar algorithm used when license generated. Do not mofify unless also
   * modified in the generator.
   */
  private int ChecksumAllTokens()
  {
    // The sum does not depend on order, so HashMap iteration order does not matter. Java binds ^
    // below * and +, so each term is ((id + 1) * value) ^ hash, the same form applyLicensekey
    // builds from the key.
    int csum = getSerialnumber() - MIN_SERIAL_NUM;
    for (String name : tokens.keySet())
    {
      LicToken token = tokens.get(name);
      int nValue = token.getValue();
      if (nValue == 0)
        continue; // skip nonset fields
      // The machine hash enters every term, so a different machine hash generally changes the
      // result. Zero values are skipped.
      csum += ((token.getTokenid() + 1) * nValue ^ m_lMachineHash);
    }
    csum += m_lMachineHash;
    return csum % 1000;
  }
  
  // ////////////////////////////////////////////////////////////
  // private functions
  // ////////////////////////////////////////////////////////////

  /**
   * Hash a string (a MAC address) into a system key: the sum of all its
   * characters with bit 0x20 cleared, modulo 1000.
   */
  private int HashString(String str)
  {
    int ret = 0;

    for (int i = 0; i < str.length(); i++)
    {
      // Clearing 0x20 makes lowercase letters hash like uppercase: "ab" and "AB" both give 65 + 66
      // = 131. The result stays 0-999, which fits the 3-digit, 15-bit hash field.
      ret += (str.charAt(i) & 0xDF);
      ret %= 1000;
    }
    return ret;
  }

  /** Get up to nbits from string */
  private int GetBits(StringBuffer Key, int nbits)
  {
    int result = 0;
    int ch;
    int pos = 0;

    // Get which digit we are on. Used for deleting below.
    // 0 means first char
    // get bits
    try
    {
      // Whole 5-bit digits are read, so 20 bits is 4 digits and 15 bits is 3. Example: "1A" read
      // as 10 bits gives 1 * 32 + 10 = 42.
      while (nbits > 0)
      {
        // Each character is a base-32 digit worth 5 bits: '0'-'9' are 0-9 and
        // letters count on from 10. Hyphens are skipped.
        ch = Key.charAt(pos);

        if (ch >= '0' && ch <= '9')
          ch -= '0';
        else if (ch == '-')
          ch = -1;
        else
        {
          ch -= 'A';
          if (ch > 26)
            ch -= 32;// lowercase letters count as uppercase
          ch += 10;
        }

        if (ch != -1)
        {
          result *= 32;
          result += ch;
          nbits -= 5;
        }

        // Hyphens advance pos too, so the delete below removes them along with the digits.
        pos++;
      }

      // free space from front of string
      Key.delete(0, pos);

      return result;
    }
    catch (StringIndexOutOfBoundsException e)
    {
      // On a short key nothing is deleted and 0 is returned instead of an exception.
      log.error("License key too short");
      return 0;
    }
  }

  /**
   * Count the characters of the key other than hyphens and spaces.
   */
  private long NumValidChars(String sKey)
  {
    int numvalid = 0;

    for (int i = 0; i < sKey.length(); i++)
    {
      int ch = sKey.charAt(i);
      if (ch != '-' && ch != ' ')
        numvalid++;
    }
    return numvalid;
  }

  /**
   * The timed check comes first because an expired trial is not valid; without it a fresh trial
   * could be issued again.
   */
  public boolean autoGen() throws JspException
  {
    if(isTimed())//already has a timed license
    {
      errmsg = "err.license.alreadytimed";
      return false;
    }
    if(isValid())//not timed but already licensed
    {
      errmsg = "err.license.alreadylicensed"; 
      return false;
    }
    
    errmsg = "";
    Date now = new Date();
    long ms = now.getTime();
    long days = ms/86400000L;
    
    // The trial runs six days from today: day 20000 expires at day 20006.
    int expires = (int)days + 6;

    LicToken t = (LicToken)tokens.get(EXPIRY);
    t.setValue(expires);
    t = (LicToken)tokens.get(SERVERTYPE);
    t.setValue(ENTERPRISESERVER);
    t = (LicToken)tokens.get(FULLCHANS);
    t.setValue(400);
    t = (LicToken)tokens.get(QUALITYCHANS);
    t.setValue(120);
    t = (LicToken)tokens.get(REPLAYCHANS);
    t.setValue(120);
    SettingInteger s = (SettingInteger)settings.get(SERIALNUMBER);
    // On non-CSIPO, MIN_SERIAL_NUM lets a later applyLicensekey adopt the key's serial instead of
    // rejecting it.
    s.setIntValue(CSCMProperties.isCSIPO() ? MIN_CSIPO_SERIAL_NUM : MIN_SERIAL_NUM,null);
    
    setCheckSum();
    
    return true;
  }
  
  public boolean isEnterpriseServer()
  {
    LicToken t = tokens.get(SERVERTYPE);
    return t != null && t.getValue() == ENTERPRISESERVER;
  }

  public boolean isStandbyServer()
  {
    LicToken t = tokens.get(SERVERTYPE);
    return t != null && t.getValue() == STANDBYSERVER;
  }
  
  public boolean isReplayServer()
  {
    LicToken t = tokens.get(SERVERTYPE);
    return t != null && t.getValue() == REPLAYSERVER;
  }
  
  public String getLocaleServerName(PageContext pageContext)
  {
    String key = "token.servertype.micro";
    // Case values are ENTERPRISESERVER, STANDBYSERVER and REPLAYSERVER; BUSINESSSERVER, an unset 0
    // and anything else fall back to micro.
    switch (tokens.get(SERVERTYPE).getValue())
    {
      case 3:
        key = "token.servertype.macro";
        break;
      case 4:
        key = "token.servertype.standby";
        break;
      case 5:
        key = "token.servertype.replay";
        break;
    }
    return SystemBean.getLocalized(pageContext, key);
  }
  
  public ArrayList<LicToken> getOrderedTokens()
  {
    // Returns the live list, so changes to it affect this license.
    return orderedTokens;
  }
  
  public HashMap getTokens()
  {
    return tokens;
  }
  
  public void setLicenseSeen()
  {
    ((SettingBoolean)SystemBean.getInstance().getSettings("flags").get("licenseseen")).setValue(true,null);
  }
}
