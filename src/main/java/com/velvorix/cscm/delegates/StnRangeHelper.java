package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.delegates.DelegateHelper;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 *contains common code for the station range delegates
 */
public class StnRangeHelper
{
	private static Logger log = Logger.getLogger(StnRangeHelper.class);

	//request attribute names
	public static final String EDITMODE_ADVANCED = "advanced";
	public static final String RP_STNRANGETYPE = "stnrangetype";
	public static final String RP_POOL = "pool";
	public static final String RP_BASE = "base";
	public static final String RP_TOP = "top";
	public static final String RP_COMMENT = "comment";
	public static final String RP_OLDNAME = "oldname";
	public static final String RP_SETTING_PREFIX = "setting"; //+'_'+key
	public static final String RP_ERR_PREFIX = "err.";

	public static final String ERR_INTEGER = "err.entry.positiveint";
	public static final String ERR_DIFFLENGTHS = "err.stnrange.inconsistentlength";
	public static final String ERR_TOPLESSTHANBASE = "err.stnrange.toplessthanbase";

	public static final String ENTER_STNRANGE = "../jsp/enter_stnrange.jsp";

	//list sorting constants
	public static final int PAGE_SIZE = 50;
	public static final String FIELD_STATIONS = "stations";
	public static final String FIELD_NUMBER = "number";
	public static final String FIELD_COMMENT = "detail";

	/**
	 * Shared template for the column heads. getColumnHeads copies it before relabelling column 0,
	 * so this array keeps its defaults.
	 */
	public static String[] defaultcolheads =
		{ FIELD_STATIONS, FIELD_NUMBER, FIELD_COMMENT };
	public final static int DETAILS_COL = 2;
	/**
	 * Indexed in step with the column heads, so it must have one entry per head.
	 */
	public static int[] coltypes =
		{ 1, 1, 1 };

	private HttpServletRequest req;
	private StnPool pool;
	private SessionState ss;

	/**
	 * Building a helper replaces the session's layout with this pool's station range layout.
	 */
	public StnRangeHelper(HttpServletRequest req, StnPool pool, SessionState ss)
	{
		this.req = req;
		this.pool = pool;
		this.ss = ss;
		ss.setLayout(getLayout());
	}

	/**
	 * populateList gets list of StnRanges in the pool,
	 * encapsulates all this info in a CachedResultSet for display
	 * sets the crs attribute in the session
	 */
	public void populateList()
	{
		String[] colheads = getColumnHeads();
		CachedResultSet crs = new CachedResultSet(colheads);
		for (StnRange rng : pool.stnRanges)
		{
			// The row values follow the column order: station label (range name), number of
			// stations, detail.
			Object[] values = new Object[3];
			values[0] = rng.getName();
			values[1] = rng.size();
			values[2] = rng.getDetail(req);
			crs.AddRow(values);
		}
		ss.setCrs(crs);

		//sort ascending on the stations column
		DelegateHelper.sortAfterRefresh(colheads[0], true, ss);
	}

	/**builds the layout of the station range list
	@return Layout
	*/
	public Layout getLayout()
	{
		String[] colheads = getColumnHeads();
		Layout layout = new Layout(pool.getName());
		for (int i = 0; i < colheads.length; i++)
		{
			// The detail column is added as a raw column and the others as ordinary columns. The
			// match is on FIELD_COMMENT, whose value is "detail".
			if (colheads[i].equals(FIELD_COMMENT))
				layout.addRawColumn(colheads[i], coltypes[i], "");
			else
				layout.addColumn(colheads[i], coltypes[i], "");
		}
		layout.setPageSize(PAGE_SIZE);
		return layout;
	}
	/**
	 * Returns a copy of the default heads with column 0 renamed to the station label of the pool's
	 * range class.
	 */
	private String[] getColumnHeads()
	{
		String[] colheads = new String[defaultcolheads.length];
		System.arraycopy(defaultcolheads, 0, colheads, 0, colheads.length);
		//set column heading names to appopriate terminology
		StnRange tmp = StnRange.GetInstance(pool.getStnrangeclass());
		colheads[0] = tmp.getStationLabel();
		return colheads;
	}

	/**
	 * setNew creates a new blank StnRange
	 */
	public void setNew()
	{
		log.debug("Creating new blank " + pool.getStnrangeclass());
		req.setAttribute(EDITMODE_ADVANCED, null);
		req.setAttribute(RP_STNRANGETYPE, pool.getStnrangeclass());
		setAttribs(StnRange.GetInstance(pool.getStnrangeclass()));
	}

	/**
	 * setAttribs sets the request attributes for the StnRange values
	 * @param rng StnRange
	 */
	public void setAttribs(StnRange rng)
	{
		log.debug("Setting attributes for range " + rng.getName());
		req.setAttribute(
			EDITMODE_ADVANCED,
			rng.isAdvanced() ? "yes" : "no");
		req.setAttribute(RP_OLDNAME, rng.getName());
		req.setAttribute(RP_BASE, rng.getBaseString());
		req.setAttribute(
			RP_TOP,
			rng.size() > 1 ? rng.getTopString() : "");
		req.setAttribute(RP_COMMENT, rng.getComment());

		Settings settings = rng.getSettings();
		for (Setting setting : settings)
		{
			setting.setIndividuallyAudited(false);
			setting.setAttributes(req);
		}
	}

	/**
	 * showAdvanced displays the advanced fields associated with the StnRange
	 */
	public void showAdvanced()
	{
		log.debug("advanced options on please");
		//put request parameters into attributes
		rollAttribs();

		req.setAttribute(EDITMODE_ADVANCED, "yes");
	}
	public String editRange(String fallback)
	{
		StnRange rng = getStnRangeFromName();

		if (rng != null)
		{
			req.setAttribute(RP_STNRANGETYPE, pool.getStnrangeclass());
			setAttribs(rng);
			return ENTER_STNRANGE;
		}
		else
			return fallback;
	}

	/**
	 * Copies every request parameter into an attribute of the same name, so a redisplayed form
	 * keeps what was typed. For a parameter with several values, only the first is kept.
	 */
	public void rollAttribs()
	{
		for (Object o : req.getParameterMap().keySet())
		{
			String name = (String) o;
			req.setAttribute(name, req.getParameter(name));
		}
	}
	/**
	 * createStnRange builds a StnRange from the request parameters,
	 * including its settings when the advanced options are shown.
	 * Errors are set as request attributes.
	 * @return StnRange or null if the parameters are invalid
	 */
	public StnRange createStnRange()
	{
		//get the parameters for the StnRange
		String sBase = req.getParameter(RP_BASE);
		String sComment = req.getParameter(RP_COMMENT);
		String sTop = req.getParameter(RP_TOP);
		long base;
		try
		{
			// The base must parse as a long and be zero or more. Any failure sets the error on the
			// base field and returns null.
			base = Long.parseLong(sBase);
			if (base < 0)
			{
				setErrorIn(RP_BASE, ERR_INTEGER);
				return null;
			}
		}
		catch (NullPointerException nfpe)
		{
			setErrorIn(RP_BASE, ERR_INTEGER);
			return null;
		}
		catch (NumberFormatException nfe)
		{
			setErrorIn(RP_BASE, ERR_INTEGER);
			return null;
		}
		long nTop;
		try
		{
			// A missing or empty top gives a single-station range with top = base.
			if ((sTop == null) || (sTop.length() == 0))
				nTop = base;
			else
			{
				nTop = Long.valueOf(sTop).longValue();
				// Base and top must have the same number of characters, so leading zeros count.
				// For example, base "0100" with top "199" is rejected even though 199 > 100.
				if (sBase.length() != sTop.length())
				{
					setErrorIn(RP_TOP, ERR_DIFFLENGTHS);
					return null;
				}
				if (nTop < base)
				{
					setErrorIn(RP_TOP, ERR_TOPLESSTHANBASE);
					return null;
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			setErrorIn(RP_TOP, ERR_INTEGER);
			return null;
		}

		String sadvanced = req.getParameter(EDITMODE_ADVANCED);
		boolean advanced =
			((sadvanced != null)
				&& sadvanced.equalsIgnoreCase("yes"));
		//get other parameters - here we don't know if were going to use
		//the full set fo basic plus extra or just the basic
		Iterator iter = req.getParameterMap().keySet().iterator();
		StnRange rng =
			StnRange.GetInstance(pool.getStnrangeclass());
		// The size is top - base + 1, so base 2000 and top 2049 give 50 stations. The digit width
		// is taken from the base text as typed.
		rng.init(null, base, nTop - base + 1, sComment, sBase.length());

		String prefix = null;
		if (advanced)
		{
			log.debug(
				"Iterating through "
					+ req.getParameterMap().size()
					+ " parameters");
			while (iter.hasNext())
			{
				String name = (String) iter.next();
				log.debug("name= " + name);
				// A setting parameter looks like <prefix>_<key>. The key is the text after the
				// last '_', and the prefix runs up to and including that '_'. For example,
				// "setting_standby" gives key "standby" and prefix "setting_". The first value
				// rejected by a setting stops the build with an error on that field.
				if (name.startsWith(RP_SETTING_PREFIX))
				{
					Setting s =
						rng
							.getSettings()
							.get(
							name.substring(name.lastIndexOf('_') + 1));
					if (s == null)
					{
						log.debug("additional setting parameter");
						continue;
					} //ignore additional parameters to enter_stationrange
					prefix = name.substring(0, name.lastIndexOf('_') + 1);
					if (!s.setValue(req, prefix, ss.getUsername()))
					{
						setErrorIn(name, SystemBean.getLocalized(req, "setting." + s.getKey() + ".rule"));
						return null;
					}
				}
			}
			// The prefix comes from the last setting parameter that matched. The result of
			// setValue is ignored here, so a setting with no parameter never fails the build.
			if (prefix != null)
			{ //if there *were* settings here
				//over-write those settings that are not shown with the defaults, so they can be updated
				iter = rng.getSettings().iterator();
				while (iter.hasNext())
				{
					Setting s = (Setting) iter.next();
					String paramname = prefix + s.getKey();
					if (req.getParameterMap().get(paramname) == null)
					{
						s.setValue(req, prefix, ss.getUsername());
					} //else can be sure value has already been set above
				}
			}

		}

		return rng;
	}

	public void setErrorIn(String field, String err)
	{
		// Underscores become dots, so the field "setting_standby" gets the error attribute
		// "err.setting.standby". The error key is localized before it is stored.
		StringBuffer sb = new StringBuffer(field);
		int pos;
		while ((pos = sb.indexOf("_")) != -1)
		{
			sb.replace(pos, pos + 1, ".");
		}
		req.setAttribute(
			RP_ERR_PREFIX + sb.toString(),
			SystemBean.getLocalized(req,err));
	}
	/**
	 * A null old value counts as changed only when the new value is non-empty. Otherwise the
	 * comparison ignores case, so "ABC" and "abc" are equal, while a non-null old value with a
	 * null new value is changed.
	 */
	public boolean isChanged(String oldstring, String newstring)
	{
		if (oldstring == null)
		{
			return (newstring != null) && (newstring.length() != 0);
		}
		else
			return (!oldstring.equalsIgnoreCase(newstring));
	}

	/**
	 * Sums the capacity of every port mode in the recorder's port pools. Station ranges may not
	 * shrink the pool below this total.
	 */
	public int getTotalAllocated()
	{
		PortPools pools = SystemBean.getInstance().getRecorder().getPortPools();
		int nTotal = 0;

		Set keyset = pools.keySet();
		for (Object key: keyset)
		{
			String name = (String) key;
			PortMode rm = pools.get(name);
			nTotal += rm.getCapacity();
		}
		return nTotal;
	}

	/**
	 *
	 * @param rng StnRange
	 * @return boolean
	 */
	public boolean isOverlappingARecMode(StnRange rng)
	{
		//can't have stationrange overlapping anything else
		Recorder rec = SystemBean.getInstance().getRecorder();
		PortPools pools = rec.getPortPools();
		for (String name : pools.keySet())
		{
			PortMode rm = pools.get(name);
			// Only port modes that are not station modes are checked here. Station-mode pools are
			// checked by isOverlappingRecordedStns.
			if (!rm.isStnmode() && rm.getStnPool().overlaps(rng))
				return true;
		}
		SoftPhoneBank spb = rec.getSoftphones();
		// Each station in the range is looked up in the softphone bank one at a time, so the cost
		// grows with the size of the range.
		for (int i = 0; i < rng.size(); i++)
		{
			//check for softphone
			if (spb.getSoftPhone(rng.getNthString(i)) != null)
				return true;
		}
		return false;
	}

	/**
	 *
	 * @param rng StnRange
	 * @return boolean
	 */
	public boolean isOverlappingRecordedStns(StnRange rng)
	{
		//can't have stationrange overlapping recorded stations
		Recorder rec = SystemBean.getInstance().getRecorder();
		PortPools pools = rec.getPortPools();
		for (String name : pools.keySet())
		{
			PortMode rm = pools.get(name);
			if (rm.isStnmode() && rm.getStnPool().overlaps(rng))
				return true;
		}
		return false;
	}
	/**
	 * getStnRangeFromName gets the oldname field from the request
	 * and gets the corresponding StnRange
	 * @return StnRange or null if stnrange name not received or not found
	 */
	public StnRange getStnRangeFromName()
	{
		// Returns null when oldname is missing or blank, and also when the pool has no range of
		// that name.
		String stnrngname = req.getParameter(RP_OLDNAME);
		if ((stnrngname == null) || (stnrngname.length() == 0))
		{
			log.debug("invalid stnrange parameter");
			return null;
		}
		else
			return pool.getStnRange(stnrngname);
	}
	/**
	 * Sets the message, keeps the entered values and returns to the entry form. Callers pass ""
	 * when createStnRange has already set field errors.
	 */
	public String setTryAgain(String errmsg)
	{
		ErrTag.setError(req,errmsg);
		rollAttribs();
		return ENTER_STNRANGE;
	}
}
