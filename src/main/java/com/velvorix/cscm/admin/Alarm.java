package com.velvorix.cscm.admin;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletRequest;

/**
 * Immutable value object for one alarm row; all fields are set in the constructor and never
 * changed afterwards.
 */
public class Alarm
{
  /** id */
  private int ID;
  /** alarm level: one of the Alarms level constants INFO thru MAJOR */
  private int alarmlevel;
  /** when the alarm was created */
  private Date timestamp;
  /** the body for I18N, a token string */
  private String body;
  /** optional detail 1 */
  private String param1;
  /** optional detail 2 */
  private String param2;

  /**
   * Simple constructor.
   * @param ID database field
   * @param alarmlevel one of the Alarms level constants
   * @param timestamp
   * @param body I18N token string
   * @param param1 optional detail 1
   * @param param2 optional detail 2
   */
  public Alarm(int ID,int alarmlevel,Date timestamp,String body,String param1,String param2)
  {
    this.alarmlevel = alarmlevel;
    this.ID = ID;
    this.timestamp = timestamp;
    this.body = body;
    this.param1 = param1;
    this.param2 = param2;
  }

  /** Get the id field (unique). */
  public int getID()
  {
    return ID;
  }

  /** Get the alarm level. */
  public int getAlarmlevel()
  {
    return alarmlevel;
  }

  /** Get the I18N token string */
  public String getBody()
  {
    return body;
  }

  /** Get the optional parameter 1. A null return means no param. */
  public String getParam1()
  {
    return param1;
  }

  /** Get the optional parameter 2. A null return means no param. */
  public String getParam2()
  {
    return param2;
  }

  /** Get the time the alarm was created. */
  public Date getDate()
  {
    return timestamp;
  }
  
  /** Get the string that will appear in the report description. */
  public String getDesc(ServletRequest req)
  {
    return SystemBean.getLocalized(req,body,param1,param2);
  }
  
  /** get consistently formatted timestamp string */
  public String getTimestamp()
  {
	// Date and time patterns come from localized tokens, so the timestamp layout follows the
	// active language's property file.
	String df1 = SystemBean.getLocalized("general.outdate.short");
	String df2 = SystemBean.getLocalized("general.outtime.short");
  	// A new SimpleDateFormat is built on each call because that class is not thread safe and
  	// sharing one would corrupt output.
  	return new SimpleDateFormat(df1+" "+df2).format(timestamp);
  }
}
