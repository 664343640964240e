/*
 * Handles the web requests that manage the station ranges used by the switch. doRequest picks an
 * action from the editmode parameter and hands form filling, parameter parsing and overlap checks
 * to a StnRangeHelper built for the switch pool. Unless the user stays on the entry form or list
 * page, it rebuilds the list and then forwards to the chosen JSP. Adds and edits check the
 * licensed channel count; deletes and edits check the total capacity of the port pools. Each
 * change that succeeds is written to the pool and to a ConfigHistory record.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.ConfigHistory;
import com.velvorix.cscm.admin.SoftPhoneStnRange;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.utils.delegates.DelegateHelper;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**handles configuration of the station ranges used by the switch
 */
public class SwitchIfDelegate implements RequestDelegate
{
	private static Logger log = Logger.getLogger(SwitchIfDelegate.class);
	private static final String SWITCH_CONFIG = "../jsp/cfg_cm.jsp";
	public static final String SOFTPHONE = "SoftPhoneStnRange";

	/**
	 * Both fields are reset at the start of every request inside the lock, and the private
	 * handlers read them, so the handlers rely on doRequest having set them first.
	 */
	private StnPool pool;
	private StnRangeHelper srh;

	/**
	 * doRequest is the IfDelegate method to handle client requests
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param ss the delegate-specific session state object
	 * @return boolean, true if the request was acted upon
	 * @throws ServletException
	 * @throws IOException
	 */
	public boolean doRequest(
		HttpServletRequest request,
		HttpServletResponse response,
		SessionState ss)
		throws ServletException, IOException
	{
		// The whole request, including the forward, holds the softphone bank's global lock. This
		// keeps the pool checks and the changes that follow them from interleaving with another
		// request through this delegate.
		synchronized (SoftPhoneBank.getGlobalLock())
		{
			//how did we get here?
			String editmode = request.getParameter("editmode");
			String next = SWITCH_CONFIG;
			// When true, the next page is the entry form or the current list page, so populateList
			// is skipped and the session's list is left as it is.
			boolean stickwithcurrent = false;
			pool = SystemBean.getInstance().getSysSwitch().getUseStns();
			srh= new StnRangeHelper(request, pool, ss);
			String errmsg = null;

			if ((editmode == null) || (editmode.length() == 0))
			{
				next = SWITCH_CONFIG;
			}
			else
			{
				// A settings parameter takes precedence over every editmode value.
				if (request.getParameter("settings") != null)
				{
					next = SettingHelper.setting(request, ss.getUsername());
				}
				else if (editmode.equalsIgnoreCase("new"))
				{
					stickwithcurrent = true;
					srh.setNew(); //new
					next = StnRangeHelper.ENTER_STNRANGE;
				}
				else if (editmode.equalsIgnoreCase("add"))
				{
					stickwithcurrent = false;
					next = addswitchstnrange(request, ss.getUsername());
				}
				else if (editmode.equalsIgnoreCase("delete"))
				{
					stickwithcurrent = false;
					next = delswitchstnranges(request,ss.getUsername());
				}
				else if (editmode.equalsIgnoreCase("edit"))
				{
					stickwithcurrent = true;
					next = srh.editRange(SWITCH_CONFIG);
				}
				else if (editmode.equalsIgnoreCase("set"))
				{
					stickwithcurrent = false;
					next = editswitchstnrange(request, ss);
				}
				else if (editmode.equalsIgnoreCase("advanced"))
				{
					stickwithcurrent = true;
					srh.showAdvanced();
					next = StnRangeHelper.ENTER_STNRANGE;
				}
				else if (DelegateHelper.pageOrSort(request, ss))
				{
					stickwithcurrent = true;
					next = SWITCH_CONFIG;
				}
			}
			if (!stickwithcurrent)
				srh.populateList();
			request.setAttribute("settings",SystemBean.getInstance().getSysSwitch().getSettings());
			request.setAttribute(StnRangeHelper.RP_POOL,pool.getName());
			ErrTag.setError(request, errmsg);
			DelegateHelper.setToken(request);
			request.setAttribute("lastcmd","cm");
			request.getRequestDispatcher(next).forward(request, response);
		}
		return true;
	}


	/**addswitchstnrange adds a StationRange to the switch pool
	 * @param req HttpServletRequest
	 * @param username String
	 * @return String name of next jsp to display
	 * */
	private String addswitchstnrange(HttpServletRequest req, String username)
	{
		// createStnRange returns null after it has already set per-field error attributes, so the
		// form is shown again with an empty general message.
		SoftPhoneStnRange sps =  (SoftPhoneStnRange)srh.createStnRange();
		if (sps == null)
		{
			return srh.setTryAgain("");
		}

		if (pool.overlaps(sps))
		{
			return srh.setTryAgain("err.stnrange.overlaps");
		}
		// Example: a pool of 40 stations, 48 licensed channels and a new range of 10 gives 50 >
		// 48, so the range is rejected.
		if (pool.size() + sps.size() > SystemBean.getInstance().getLicense().getTotalChans())
		{
			return srh.setTryAgain("err.stnrange.exceedslicensed");
		}
		if (srh.isOverlappingRecordedStns(sps))
		{
			return srh.setTryAgain("err.stnrange.beingrecorded");
		}
		pool.addStnRange(sps);
		String detail = sps.getDetail(req);
		// The break is prefixed only when there is some detail, so the history text carries no
		// empty line.
		if(detail != null && detail.length() > 0)
		{
			detail = "<br>"+detail;
		}
		new ConfigHistory(sps,"a",username,pool.getName()+" : "+sps.getName()+detail);
		// When the request asks to enter another range, a blank form is prepared instead of the
		// empty page.
		if (AdminDelegateHelper.andTheresMore(req))
		{
			srh.setNew();
			return StnRangeHelper.ENTER_STNRANGE;
		}
		return "../jsp/empty.jsp";
	}

	private String delswitchstnranges(HttpServletRequest req, String username)
	{
		String[] sKeys = req.getParameterValues("range");

		// A failed token check returns to the list before anything is parsed or removed.
		if(!DelegateHelper.checkToken(req))
		{
			return SWITCH_CONFIG;
		}
		if ((sKeys == null) || (sKeys.length == 0))
		{
			ErrTag.setError(req, "err.delete.nothingselected");
			return SWITCH_CONFIG;
		}

		int num = 0;
		ArrayList<StnRange> stnrngs = new ArrayList<>();
		try
		{
			for (String sKey: sKeys)
			{
				// Each selected key is parsed into a range. Any failure logs the error and
				// abandons the whole delete before the pool is touched.
				StnRange rng = new SoftPhoneStnRange();
				rng.init("", sKey, "");
				num += rng.size();
				stnrngs.add(rng);
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
			return SWITCH_CONFIG;
		}

		// Example: a pool of 100, deleting 30 stations, with 80 allocated across the port pools
		// gives 70 < 80, so the delete is refused.
		if (pool.size() - num < srh.getTotalAllocated())
		{
			ErrTag.setError(req, "err.stnrange.wouldnotbeenough");
			return SWITCH_CONFIG;
		}

		for (StnRange stnrng : stnrngs)
		{
			if (srh.isOverlappingARecMode(stnrng))
			{
				ErrTag.setError(req, "err.stnrange.someassigned");
				return SWITCH_CONFIG;
			}
		}

		//no reason not to delete it, so do it
		for (StnRange rng : stnrngs)
		{
			// The stored range is fetched before removal so that the history record describes the
			// object that was actually removed.
			StnRange stored = pool.getStnRange(rng.getBase(), rng.getNumdigits());
			if (!pool.removeStnRange(
				rng.getBase(),
				rng.getNumdigits()))
				ErrTag.setError(req, "err.stnrange.cannotdelete");
			else
			{
				new ConfigHistory(stored,"d",username,pool.getName()+" : "+rng.getName());
			}
		}
		return SWITCH_CONFIG;
	}

	private String editswitchstnrange(HttpServletRequest req, SessionState ss)
	{
		SoftPhoneStnRange sps = (SoftPhoneStnRange) srh.createStnRange();
		if (sps == null)
		{
			return srh.setTryAgain("");
		}

		SoftPhoneStnRange oldsps = (SoftPhoneStnRange)srh.getStnRangeFromName();
		if (oldsps == null)
		{
			log.error("stnrange name not found");
			return SWITCH_CONFIG;
		}
		String olddetail = oldsps.getDetail(req);
		String oldname = oldsps.getName();
		// When the name and the CLAN override are both unchanged, only the comment and standby are
		// updated in place, and the capacity and overlap checks are skipped.
		if (sps.getName().equals(oldsps.getName()) &&
				!srh.isChanged(oldsps.getCLANOverride().getRawValue(), sps.getCLANOverride().getRawValue())) //if nothing has changed
		{
			oldsps.setComment(sps.getComment());
			oldsps.setStandby(sps.getStandby(),ss.getUsername());
			log.debug("no significant changes");
			oldsps.auditChanges(req,ss.getUsername(),oldname,olddetail);
			return "../jsp/empty.jsp";
		}

		// The resulting pool size is the current size minus the old range plus the new one, for
		// example 100 - 20 + 10 = 90.
		if (pool.size() - oldsps.size() + sps.size()
			< srh.getTotalAllocated())
		{
			return srh.setTryAgain("err.stnrange.wouldnotbeenough");
		}
		if (pool.size() - oldsps.size() + sps.size() >
				SystemBean.getInstance().getLicense().getTotalChans())
		{
			return srh.setTryAgain("err.stnrange.exceedslicensed");
		}

		// Each station of the old range is checked one at a time. Only stations the new range no
		// longer covers must be free of other port pools and softphones.
		for (int i=0; i< oldsps.size(); i++)
		{
			StnRange single = new StnRange();
			single.init(null,
						oldsps.getBase() + i,
						1,
						null,
						oldsps.getNumdigits());
			if (!sps.overlaps(single)) //if we're overlapping, we are
			//OK to leave it as (perhaps) allocated to someone
			{
				if (srh.isOverlappingARecMode(single)) //a station being dropped
					//must not be assigned elsewhere
				{
					return srh.setTryAgain("err.stnrange.someassigned");
				}
			}
		}
		//check that stnrange does not overlap existing ones
		for (int i=0; i<sps.size(); i++)
		{
			// The old range is still in the pool at this point, so stations it already held are
			// skipped to avoid reporting an overlap with itself.
			StnRange single = new StnRange();
			single.init(null,
						sps.getBase() + i,
						1,
						null,
						sps.getNumdigits());
			if (!oldsps.overlaps(single))   //unless we overlapped before we
				//are no longer allowed to overlap
			{
				if (srh.isOverlappingRecordedStns(single))
					return srh.setTryAgain("err.stnrange.beingrecorded");
				else if (pool.overlaps(single))
					return srh.setTryAgain("err.stnrange.overlaps");
			}
		}
		// The old range is removed before the new one is added. If the removal fails, the pool is
		// left unchanged and the form is shown again.
		if (!pool.removeStnRange(oldsps.getBase(), oldsps.getNumdigits()))
			return srh.setTryAgain("err.stnrange.cannotdelete");
		else
		{
			pool.addStnRange(sps);
			sps.auditChanges(req, ss.getUsername(), oldname, olddetail);
		}
		return "../jsp/empty.jsp";
	}

}
