/*
 * Dispatches each request for one recording mode, found from the pool parameter; when none
 * matches, the intro page is shown. Setting changes go through SettingHelper outside any lock.
 * Range actions and paging run while holding the soft phone bank's global lock. Unless the chosen
 * step keeps the current list, the station ranges are re-read. The mode's settings, key, token and
 * last command are then put on the request, and it is forwarded to the page the step chose.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.License;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.utils.delegates.DelegateHelper;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Handles configuration of the station ranges of one recording mode (port pool), named by the
 * "pool" parameter, and of the mode's settings; the counterpart of SwitchIfDelegate.
 */
public class RecModeDelegate implements RequestDelegate
{
	private static Logger log = Logger.getLogger(RecModeDelegate.class);
	private static final String RECMODE_CONFIG = "../jsp/cfg_recmode.jsp";
	private static final String EMPTY = "../jsp/empty.jsp";

	/**
	 * Filled at the start of doRequest and read by the helpers, so these are valid only after it
	 * has set them; the factory makes a new instance on each getDelegate call.
	 */
	private PortMode pm;
	private StnPool pool;
	private StnRangeHelper srh;

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		pm = SystemBean.getInstance().getRecorder().getPortPools().get(request.getParameter(StnRangeHelper.RP_POOL));
		// No mode matches the pool parameter, so the intro delegate answers the request.
		if (pm == null)
			return (new IntroDelegate()).doRequest(request, response, ss);

		String editmode = request.getParameter("editmode");
		String next = RECMODE_CONFIG;
		boolean stickwithcurrent = false;
		pool = pm.getStnPool();
		srh = new StnRangeHelper(request, pool, ss);

		// The settings parameter takes precedence: with it, editmode goes to SettingHelper and no
		// range action is looked at.
		if ((editmode != null) && (request.getParameter(SettingHelper.RP_SETTINGS) != null))
		{
			// outside the global lock: SettingHelper takes the SSC pool lock before it
			next = SettingHelper.setting(request, ss.getUsername());
		}
		else if ((editmode != null) && (editmode.length() != 0))
		{
			// Holding this lock serialises every range action and paging step with any other code
			// that takes the same lock.
			synchronized (SoftPhoneBank.getGlobalLock())
			{
				if (editmode.equalsIgnoreCase("new"))
				{
					// Keeps the ranges already listed, skipping populateList, while the entry form
					// is shown.
					stickwithcurrent = true;
					srh.setNew();
					next = StnRangeHelper.ENTER_STNRANGE;
				}
				else if (editmode.equalsIgnoreCase("add"))
					next = addRange(request, ss.getUsername());
				else if (editmode.equalsIgnoreCase("delete"))
					next = delRanges(request, ss.getUsername());
				else if (editmode.equalsIgnoreCase("edit"))
				{
					stickwithcurrent = true;
					next = srh.editRange(RECMODE_CONFIG);
				}
				else if (editmode.equalsIgnoreCase("set"))
					next = setRange(request, ss.getUsername());
				else if (editmode.equalsIgnoreCase("advanced"))
				{
					stickwithcurrent = true;
					srh.showAdvanced();
					next = StnRangeHelper.ENTER_STNRANGE;
				}
				else if (DelegateHelper.pageOrSort(request, ss))
					stickwithcurrent = true;
			}
		}
		// False after add, delete, set and their errors, so those re-read the ranges; true only
		// for new, edit, advanced and paging that applied.
		if (!stickwithcurrent)
			srh.populateList();
		request.setAttribute("settings", pm.getSettings());
		request.setAttribute(StnRangeHelper.RP_POOL, pm.getKey());
		request.setAttribute("recmode", pm.getKey());
		DelegateHelper.setToken(request);
		request.setAttribute("lastcmd", "recmode");
		request.getRequestDispatcher(next).forward(request, response);
		return true;
	}

	private String addRange(HttpServletRequest req, String username)
	{
		// Null means the form could not be made into a range, and the form comes back with an
		// empty message.
		StnRange rng = srh.createStnRange();
		if (rng == null)
			return srh.setTryAgain("");
		String err = check(rng, null);
		if (err != null)
			return srh.setTryAgain(err);
		pm.addStnRange(rng, username);
		// With the more flag the entry form stays open with a blank entry; otherwise the empty
		// page is returned.
		if (AdminDelegateHelper.andTheresMore(req))
		{
			srh.setNew();
			return StnRangeHelper.ENTER_STNRANGE;
		}
		return EMPTY;
	}

	private String delRanges(HttpServletRequest req, String username)
	{
		String[] names = req.getParameterValues("range");
		// A bad token returns to the list with nothing deleted and no error set.
		if (!DelegateHelper.checkToken(req))
			return RECMODE_CONFIG;
		if ((names == null) || (names.length == 0))
		{
			ErrTag.setError(req, "err.delete.nothingselected");
			return RECMODE_CONFIG;
		}
		// Names are handled one by one: an unknown name sets the cannot-delete error but the
		// remaining ranges are still removed.
		for (String name : names)
		{
			StnRange rng = pool.getStnRange(name);
			if (rng == null)
				ErrTag.setError(req, "err.stnrange.cannotdelete");
			else
				pm.removeStnRange(rng.getBase(), rng.getNumdigits(), username);
		}
		return RECMODE_CONFIG;
	}

	/**
	 * A change of comment or standby alone is made in place; any other change replaces the range.
	 */
	private String setRange(HttpServletRequest req, String username)
	{
		StnRange rng = srh.createStnRange();
		if (rng == null)
			return srh.setTryAgain("");
		StnRange old = srh.getStnRangeFromName();
		if (old == null)
		{
			log.error("stnrange name not found");
			return RECMODE_CONFIG;
		}
		String oldname = old.getName();
		String olddetail = old.getDetail(req);
		// Same name: comment and standby are put straight on the existing range. If its detail
		// then equals the submitted one, nothing else changed, so the edit is audited against the
		// detail captured before and ends here.
		if (rng.getName().equals(oldname))
		{
			old.setComment(rng.getComment());
			old.setStandby(rng.getStandby(), username);
			if (old.getDetail(req).equals(rng.getDetail(req)))
			{
				old.auditChanges(req, username, oldname, olddetail);
				return EMPTY;
			}
		}
		// Any other change is checked with the old range left out, then made by removing the old
		// range and adding the new one.
		String err = check(rng, old);
		if (err != null)
			return srh.setTryAgain(err);
		pm.removeStnRange(old.getBase(), old.getNumdigits(), username);
		pm.addStnRange(rng, username);
		return EMPTY;
	}

	/**
	 * Checks a range to be added to this mode, in place of old if that is not null.
	 * @return error message key, or null if the range may be added
	 */
	private String check(StnRange rng, StnRange old)
	{
		// Checks run in order: overlap within this mode with old left out, overlap with other
		// modes of the same kind, switch coverage for non-station modes, licence capacity, and
		// finally station count.
		if (pool.overlaps(rng, old))
			return "err.stnrange.overlaps";
		SystemBean sys = SystemBean.getInstance();
		Recorder rec = sys.getRecorder();
		PortPools pools = rec.getPortPools();
		StnPool switchpool = sys.getSysSwitch().getUseStns();
		// Only modes of the same kind are compared, station modes with station modes; the error
		// key depends on that kind.
		for (PortMode other : pools.values())
		{
			// ports are the switch's own stations, held by one mode; a target is recorded by one mode
			if ((other != pm) && (other.isStnmode() == pm.isStnmode()) && other.getStnPool().overlaps(rng))
				return pm.isStnmode() ? "err.stnrange.beingrecorded" : "err.stnrange.someassigned";
		}
		if (!pm.isStnmode() && !switchpool.includes(rng))
			return "err.stnrange.notenoughonswitch";
		// conferenced mode records through the SSC pool, not soft phones of its own
		if (pm.getKey().equalsIgnoreCase(PortPools.CONFERENCED))
			return null;
		// Only the growth counts: a 10-station range in place of a 4-station one gives 6, and a
		// range that shrinks gives a negative value.
		long extra = rng.size() - ((old == null) ? 0 : old.size());
		License lic = sys.getLicense();
		// Only modes with a licence token are limited by the licence's remaining capacity.
		if ((pm.getWhichToken() != null) && (extra > pools.getRemainingCapacity(lic, pm)))
			return "err.stnrange.chancountexceeded";
		// The switch's usable stations must cover all existing soft phones plus the extra ones:
		// with 20 stations and 18 soft phones, an extra of 3 fails.
		if (extra + rec.getSoftphones().size() > switchpool.size())
			return "err.stnrange.notenoughonswitch";
		return null;
	}
}
