package com.velvorix.utils.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.vx2.resources.ServerResources;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletRequest;

import org.apache.log4j.Logger;

/**
 * This provides a representation of a DateRange
 * 
 * There are a LOT of attributes here to cover both the case in which the help is
 * initialised from a request and in which it loads default values
 * 
 * Constructing the HTML for these is a bit of a pain as there are two variants, one using a
 * calendar only and the other using a calendar plus a time text input field
 * 
 * BEWARE: You should call getSDateString() or getEDateString() - if there's an error, these
 * can return the erroneous elements so that the user can see what he's done wrong
 * 
 */
public class DateRangeHelper 
{

	// --------------------------- static attributes --------------------------
	private static Logger log = Logger.getLogger(DateRangeHelper.class);

	/**
	 * Request parameter names are built as field + "_s"/"_e" + "date"/"time", so a field "when"
	 * reads "when_sdate", "when_stime", "when_edate" and "when_etime".
	 */
	public static final String START_FIELD_MID    = "_s";
	public static final String END_FIELD_MID      = "_e";
	public static final String DATE_FIELD_SUFFIX  = "date";
	public static final String TIME_FIELD_SUFFIX  = "time";
	/**
	 * Request attribute under which DateRangeTag expects to find the helper it renders.
	 */
	public static final String DRH_ATTRIBUTE_NAME = "daterange_helper";
	public static final String STYLE_DATETIME     = "datetimerange";
	public static final String STYLE_DATE         = "daterange";


	// -------------------------- member attributes ---------------------------

	private Date    sdate;
	/**
	 * Both dates stay null on the string constructor when their text fails to parse.
	 */
	private Date    edate;
	private boolean erroneous;
	/**
	 * Error code: 1 bad date, 2 bad time, 3 date and time don't parse together, 4 end not after
	 * start.
	 */
	private int     error;
	/**
	 * Text shown in the error message; empty for codes 3 and 4.
	 */
	private String  eparam;
	//
	private String  sdstring;
	private String  ststring;
	private String  edstring;
	private String  etstring;

	private ServletRequest request;
	
	private String  style;
	private String  field;

	private String formname;



	// ---------------------------- static methods ---------------------------

	public static DateRangeHelper fromRequestOrDefault(String formname, String field, String style, ServletRequest request, Date defaultstart, Date defaultend)
	{
		// The field name is converted as the helper writes its inputs, with dots turned into
		// underscores, so a dotted field name reads back what it rendered.
		String name = field == null ? "" : field.replace('.', '_');
		String startdate = request.getParameter(name + START_FIELD_MID + DATE_FIELD_SUFFIX);
		String enddate   = request.getParameter(name + END_FIELD_MID   + DATE_FIELD_SUFFIX);
		String starttime = request.getParameter(name + START_FIELD_MID + TIME_FIELD_SUFFIX);
		String endtime   = request.getParameter(name + END_FIELD_MID   + TIME_FIELD_SUFFIX);

		// The times are not required here; a null time is reported as a bad time with error 2.
		if (startdate != null && enddate != null)
		{
			// Both date parameters present: parse the user's text, keeping it for redisplay if it
			// is bad.
			return new DateRangeHelper(formname, field, style, startdate, starttime, enddate, endtime, request);
		}

		// Otherwise fall back to the given defaults, which are never marked erroneous.
		return new DateRangeHelper(formname, field, style, defaultstart, defaultend, request);
	}


	// ------------------------------ constructors ---------------------------

	/** you must pass in a request to construct the date range with good start/end dates 
	 */
	public DateRangeHelper(String formname, String field, String style, Date start, Date end, ServletRequest request)
	{
		this.formname  = formname;
		this.request   = request;
		// Dots become underscores so the generated names and JavaScript identifiers hold no dots.
		this.field     = getFieldName(field);
		this.style     = style;
		sdate          = start;
		edate          = end;
		erroneous      = false;

		// keep string versions in case of error:
		sdstring       = null;
		ststring       = null;
		edstring       = null;
		etstring       = null;
	}



	/** keeping around the String representations is critical here, as if i can't parse a field
	*		i need to be able to tell the user that they HAVE A BAD FIELD 
	*/
	public DateRangeHelper(String formname, String field, String style, String startdate, String starttime, String enddate, String endtime, ServletRequest request)
	{
		this.formname  = formname;
		this.request   = request;
		this.style     = style;
		this.field     = getFieldName(field);

		// Parsing uses the request's localized input formats, the same keys the getters format
		// with.
		String shortDateFormat = ServerResources.getMessage("general.indate.short", request);
		SimpleDateFormat ddf = new SimpleDateFormat(shortDateFormat);

		String shortTimeFormat = ServerResources.getMessage("general.intime.short", request);
		SimpleDateFormat tf  = new SimpleDateFormat(shortTimeFormat);

		// Date and time are joined with one space, matching how the strings are concatenated
		// below.
		SimpleDateFormat dtf = new SimpleDateFormat(shortDateFormat+" "+shortTimeFormat);


		// context sensitive errors are nasty because you have to parse the dates as separate strings
		//	first 
		sdstring = startdate;
		ststring = starttime;

		// Each part is checked alone first, so the message can name the exact bad text; setError
		// keeps only the first problem found.
		if (badElement(ddf, sdstring)) setError(1, sdstring);
		if (badElement(tf, ststring))  setError(2, ststring);

		// On failure sdate stays null, which skips the ordering check below.
		try                            {sdate = dtf.parse(sdstring+" "+ststring);}
		catch (ParseException e)       {setError(3, "");}


		edstring = enddate;
		etstring = endtime;

		if (badElement(ddf, edstring)) setError(1, edstring);
		if (badElement(tf, etstring))  setError(2, etstring);

		// and then join them together to parse the NEGATIVE SPACE between them: 
		//	was the first date before the second one?
		try                            {edate = dtf.parse(edstring+" "+etstring);}
		catch (ParseException e)       {setError(3, "");}

		// Equal times count as crossed, so the end must be strictly after the start.
		if (edate != null && sdate != null) if(edate.getTime() <= sdate.getTime()) setError(4, "");
	}






	// calendar fields string the field with something giving a hint to the calendar as to which field
	//	it's meant to be, so in an attempt to stop problems we'll replace any dots with something else
	//	(it shouldn't matter what!)
	private String getFieldName(String field)
	{
		// A null field gives an empty prefix, so inputs are named just "_sdate" and so on.
		if(field == null) return "";

		StringBuffer s = new StringBuffer(field);
		int pos = -1;

		while((pos = s.indexOf(".")) != -1)  s.replace(pos, pos+1, "_");

		return s.toString();
	}


	// --------------------------- member methods ---------------------------

	// reading these is just as painful as writing them!

	public String  getInputHTML()
	{
		// A null style falls back to the date-only layout, and is stored that way.
		if(style == null) style = STYLE_DATE;

		StringBuffer sb = new StringBuffer();

		sb.append("<table>");
		// Only the date-only layout shows an error row; with STYLE_DATETIME the error is only seen
		// in the redisplayed values.
		if(style.equals(STYLE_DATE))
		{
			sb.append(" <tr>");
			sb.append(  doDateTimeField(true, getSDateString(), getSTimeString()));
			sb.append("  <td>&nbsp;&nbsp;&nbsp</td>");
			sb.append(  doDateTimeField(false, getEDateString(), getETimeString()));
			sb.append(" </tr>");

			if (isErroneous())
			{
				sb.append(" <tr>");
				String token = null;
				switch (error)
				{
					// knowing where you've put the messages would be useful about now
					case 1: token = "search.error.baddate"; break;
					case 2: token = "search.error.badtime"; break;
					case 3: token = "search.error.baddatetime"; break;
					// Code 4, and any unknown code, is reported as crossed dates.
					default: token = "search.error.crosseddates";
				}
				sb.append("  <td class=\"error\">");
				// eparam is user text, so it is escaped before going into the message pattern.
				sb.append(MessageFormat.format(ServerResources.getMessage(token, request), htmlEscape(eparam)));
				sb.append("  </td>");
				sb.append(" </tr>");
			}
		}
		else
		{
			sb.append(" <tr>");
			sb.append(  doDateTimeField(true, getSDateString(), getSTimeString()));
			sb.append(" </tr><tr>");
			sb.append(  doDateTimeField(false, getEDateString(), getETimeString()));
			sb.append(" </tr>");
		}
		sb.append("</table>");

		return sb.toString();
	}


	private String  doDateTimeField(boolean start, String dvalue, String tvalue)
	{
		StringBuffer sb = new StringBuffer("  ");
		String fieldprefix = field + (start ? START_FIELD_MID : END_FIELD_MID );

		// which goes first, year or month in the calendar?
		String yearBeforeMonth = ServerResources.getMessage("search.calendar.yearbeforemonth", request);
		// Only "1" counts, ignoring case; null or other values mean month first.
		boolean ybm = yearBeforeMonth != null ? yearBeforeMonth.equalsIgnoreCase("1") : false;

		String datepart = doDatePart(fieldprefix+"cal", fieldprefix+"anc", fieldprefix+DATE_FIELD_SUFFIX, dvalue);
		String token = style + ".period." + (start ? "start" : "end");

		if(style.equalsIgnoreCase(STYLE_DATETIME))
		{
			sb.append("<td>"+SystemBean.getLocalized(request, token)+"</td>");
			sb.append(datepart);
			sb.append(doTimePart(fieldprefix+TIME_FIELD_SUFFIX, tvalue));
		}
		else
		{
			if(ybm)
			{
				// The localized label takes the date cells as an argument, placed before or after
				// the label text depending on year/month order.
				sb.append("<td>"+SystemBean.getLocalized(request, token,  datepart + "</td><td>", null));
			}
			else
			{
				sb.append("<td>"+SystemBean.getLocalized(request, token, "</td><td>" + datepart, null));
			}
			// the time is passed on unchanged in a hidden field
			sb.append("<input type=\"hidden\" name=\"");
			// With no time input shown, the hidden field echoes the time so a resubmit still
			// carries both time parameters.
			sb.append(fieldprefix+TIME_FIELD_SUFFIX + "\" value=\"");
			sb.append(htmlEscape(tvalue));
			sb.append("\"/>");
		}
		sb.append("</td>");
		return sb.toString();
	}


	private String  doTimePart(String f1, String v1)
	{
		StringBuffer sb = new StringBuffer();
		// small field, if we're just giving the user a time field
		sb.append("<td align=\"right\">");
			sb.append("<input type=\"text\" size=\"11\"" +
					      " name=\"" + f1 +
					      "\" value=\"" + htmlEscape(v1) + "\"/>");
		sb.append("</td>");

		return sb.toString();
	}

	private String doDatePart(String calname, String anchor, String f1, String v1)
	{
		StringBuffer sb = new StringBuffer();

		String caltitle   = getVX2Localized("search.calendar.title");
		String months     = getVX2Localized("search.calendar.months");
		String amonths    = getVX2Localized("search.calendar.amonths");
		String days       = getVX2Localized("search.calendar.days");
		String startDay   = getVX2Localized("search.calendar.startday");
		String today      = getVX2Localized("search.calendar.today");

		String outformat  = getVX2Localized("general.outdate.short");

		// which goes first, year or month in the calendar?
		String yearBeforeMonth = getVX2Localized("search.calendar.yearbeforemonth");

		// year label is used when yearBeforeMonth = 1
		String yearLabel = getVX2Localized("search.calendar.yearlabel");


		sb.append("  <script language=\"JavaScript\">");
		sb.append(  "   var " + calname + " = new CalendarPopup();");
		sb.append(  "   " + calname + ".setTextLabel('" + months + "','" + amonths + "','" + days + "','" + today + "','" + caltitle + "');");
		sb.append(  "   " + calname + ".setWeekStartDay(" + startDay + ");");
		sb.append(	"   " + calname + ".offsetX = -60;");
		sb.append(	"   " + calname + ".offsetY = 20;");
		// Unlike the check in doDateTimeField, this throws if the message is null and is
		// case-sensitive.
		if(yearBeforeMonth.equals("1"))
		{
			sb.append("   " + calname + ".showYearBeforeMonth();");
			sb.append("   " + calname + ".setYearLabel('" + yearLabel + "');");
		}
		sb.append("  </script>");
		// The date value is escaped; the calendar labels and formname written above are not.
		sb.append("    <td>&nbsp;<input size=\"8\" name=\"" + f1 +
									"\" value=\"" + htmlEscape(v1) + "\"/>&nbsp;</td>");

		// The onclick reaches the input through document.<formname>.<field>, so formname must be
		// the enclosing form's name.
		sb.append("    <td><a id=\"" + anchor + "\" onclick=\"" + calname + ".select(document."+formname+"." +
									f1 + ",'" + anchor + "','" + outformat + "'); " +
									"return false;\" >");
		sb.append("    <img src=\"../images/calendar.gif\" height=\"20\" width=\"24\" border=\"0\"></a></td>");

		return sb.toString();
	}

	/** encodes text for use in HTML content and attribute values
	*/
	private static String htmlEscape(String s)
	{
		// Null stays null, so callers may print "null" into a value attribute.
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** looks up a message in the vx2 resources for the current request
	*/
	private String  getVX2Localized(String token)
	{
		return ServerResources.getMessage(token, request);
	}

	// ------------------------ getters/setters ------------------------------

	public boolean isErroneous()
	{
		return erroneous;
	}

	public Date    getSdate()
	{
		return sdate;
	}
	public Date    getEdate()
	{
		return edate;
	}

	// BEWARE! If there are errors, we want to give the malformed strings back to the user so that
	//	they know what to fix (this won't change - if it's NULL, it's NULL, so just give it back?)
	// 
	public String  getSDateString()
	{
		// On error every getter returns the raw submitted text, null included.
		if(erroneous)  return sdstring;

		String shortFormat = ServerResources.getMessage("general.indate.short", request);
		// Not erroneous means sdate is set, from a successful parse or from the default
		// constructor; a null default start would fail here.
		return new SimpleDateFormat(shortFormat).format(sdate);
	}

	public String  getEDateString()
	{
		if(erroneous)  return edstring;

		String shortFormat = ServerResources.getMessage("general.indate.short", request);
		return new SimpleDateFormat(shortFormat).format(edate);
	}


	public String  getSTimeString()
	{
		if(erroneous)  return ststring;

		String shortFormat = ServerResources.getMessage("general.intime.short", request);
		return new SimpleDateFormat(shortFormat).format(sdate);
	}

	public String  getETimeString()
	{
		if(erroneous)  return etstring;

		String shortFormat = ServerResources.getMessage("general.intime.short", request);
		return new SimpleDateFormat(shortFormat).format(edate);
	}




	/**
	 * A null string here counts as a bad element.
	 */
	private boolean  badElement(DateFormat df, String s)
	{
		if (s == null) return true;
		try
		{
			df.parse(s);
			return false;
		}

		catch (ParseException e)
		{
			return true;
		}
	}



	// only the first error is kept
	private void  setError(int error, String eparam)
	{
		// Later checks cannot override the first error, so the message always points at the
		// earliest failure.
		if(erroneous)  return;
		erroneous = true;
		this.error = error;
		this.eparam = eparam;
	}

}
