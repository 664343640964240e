package com.velvorix.utils.delegates;

import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.session.SessionState;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Contains helper functions to implement RequestDelegate.
 */
public class DelegateHelper
{
	private static Logger log=Logger.getLogger(DelegateHelper.class);
	private static final SecureRandom random=new SecureRandom();

	// request parameters
	public static final String EDIT_MODE="editmode";
	// EDIT modes
	public static final String RP_PAGE="page";
	public static final String RP_SORT="sort";
	public static final String RP_COL="col";
	public static final String RP_DIR="dir";
	public static final String PARAM_ASCENDING="asc";
	public static final String PARAM_DESCENDING="desc";

	/**
	 * Sort the data after a refresh. Attempt to restore the sort order.
	 */
	public static void sortAfterRefresh(String defaultSort, boolean defaultAsc, SessionState ss)
	{
		CachedResultSet crs=ss.getCrs();
		
		// Moves back to the first page, but only when paging is in use (page above zero).
		if (ss.getPage()>0)
			ss.setPage(1);
		if (crs==null)
		{
			log.error("Invalid session state contents");
			return;
		}
		try
		{
			// Only checks that the stored sort column still exists; an exception means it is gone.
			crs.getColByName(ss.getSortColumn());
		}
		catch (Exception e)
		{
			// column doesn't exist, so reset sort column and direction
			ss.setSortColumn(defaultSort);
			ss.setSortAscending(defaultAsc);
		}

		// do the sorting
		crs.setSortcol(crs.getColByName(ss.getSortColumn()));
		// Sorting is skipped when there are fewer than two rows.
		if (crs.getRows()>1)
			crs.sort(ss.isSortAscending());
	}
	
	/**
	 * Handle a sort or a page request. Return true if was either of these types of requests.
	 * The session state is updated to include the new page or sort information.
	 */
	public static boolean pageOrSort(HttpServletRequest request, SessionState ss)
	{
		String editmode=request.getParameter(EDIT_MODE);

		// Without editmode, data or layout, the request is not treated as a page or sort.
		if ((editmode==null) || (ss.getCrs()==null) || (ss.getLayout()==null))
		{
			// invalid state
			return false;
		}
		if (editmode.equalsIgnoreCase(RP_PAGE))
		{
			//user has changed the page number
			int newpage=Integer.parseInt(request.getParameter(RP_PAGE));
	
			log.debug("change page request "+newpage);
			ss.setPage(newpage);
			return true;
		}
		else if (editmode.equalsIgnoreCase(RP_SORT))
		{
			// user wants to sort the data
			String sortcolname=request.getParameter(RP_COL);
			String direction=request.getParameter(RP_DIR);
			
			log.debug("sort request "+sortcolname+" "+direction);
			// Any direction other than "asc" sorts descending; a missing direction throws.
			ss.setSortAscending(direction.equals(PARAM_ASCENDING));
			ss.setSortColumn(sortcolname);
			// A new sort returns to the first page when paging is in use.
			if (ss.getPage()>0)
				ss.setPage(1);
			
			CachedResultSet crs=ss.getCrs();
		
			crs.setSortcol(crs.getColByName(sortcolname));
			crs.sort(ss.isSortAscending());
			return true;
		}
		return false;
	}

	/**
	 * Set a random token in the session scope.
	 */
	public static void setToken(HttpServletRequest req)
	{
		HttpSession sess=req.getSession();
		
		// Each call replaces the previous token, so only the latest page's token matches.
		sess.setAttribute("token",Double.toString(random.nextDouble()));
	}
	
	/**
	 * Check the token in the session state and the request parameters are identical.
	 */
	public static boolean checkToken(HttpServletRequest req)
	{
		HttpSession sess=req.getSession();
		String sesskey=(String)sess.getAttribute("token");
		String key=req.getParameter("token");
	
		// A missing token on either side always fails the check.
		if ((key==null) || (sesskey==null))
		{
			return false;
		}
		else
		{
			return key.equals(sesskey);
		}
	}
}
