/*
 * Serves the search and replay viewer and is refused when replay is not allowed. Each request
 * settles the layout from LayoutCache and rebuilds the row selection from checked row parameters.
 * It then takes one action: switching layout, deleting from or adding to a callset, selecting none
 * or all, a new search, redraw, paging or a drill-down. doSearch builds filter settings from the
 * request before querying, and doUnderSearch fetches the rows under one row. Results, selection
 * and active callset live on the session, and every path forwards to the viewer page.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.webapp.CSCMContextListener;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.delegates.DelegateHelper;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;
import com.velvorix.vx2.database.Callset;
import com.velvorix.vx2.layout.Filter;
import com.velvorix.vx2.layout.FilterSetting;
import com.velvorix.vx2.layout.FilterSettings;
import com.velvorix.vx2.layout.LayoutCache;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ViewerDelegate implements RequestDelegate
{
  private static Logger log = Logger.getLogger(ViewerDelegate.class);

  public static final String MODE_REDRAW = "redraw";
  public static final String MODE_NEWSEARCH = "newsearch";

  public static final String VIEWER_PAGE = "../jsp/vx.jsp";
  public static final String DEFAULT_VIEW = "browse";
  public static final int VIEWER_PAGE_SIZE = 10;
  public static final String RP_PAGE = "page";


  public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
  {
    if (!SystemBean.getInstance().getUsers().isReplayAllowed())
    {
      log.warn("ATTEMPT TO USE SEARCH AND REPLAY BY " + ss.getUsername());
      request.getRequestDispatcher("../jsp/cfg_intro.jsp").forward(request, response);
      return(true); 
    }
    String editmode = request.getParameter("editmode");
    Layout layout;
    FilterSettings settings;

    LayoutCache lc = LayoutCache.getInstance(); 
    // With exactly one cached layout, that layout is always the choice.
    if (lc.getCount() == 1)
    {
      ss.setLayoutChoice(lc.firstLayout().getName()); 
    }
    // The layout is reset when the session has none or its layout is no longer in the cache.
    if ((ss.getLayout() == null) || (!lc.contains(ss.getLayout().getName())))
    {
      ss.setLayout(getLayout(lc, ss)); 
    }
 
    Enumeration e = request.getParameterNames();
    String pname, pval;
    // The selection starts empty on every request and is rebuilt from the rows checked in this
    // one.
    Set<Long> set = new HashSet<Long>();
    ss.setInumSet(set); 
    String underCol = null;
    String underInum = null;

    // checked rows arrive as inum_<id>=on, a drill-down as under_<column>=<inum>
    while (e.hasMoreElements())
    {
       pname = (String)e.nextElement();
       pval = request.getParameter(pname);
       log.debug("Search param " + pname + "=" + pval); 
       // For example inum_1234=on adds 1234; substring(5) strips the "inum_" prefix.
       if (pname.startsWith("inum_") && pval.equalsIgnoreCase("on"))
       {
	 set.add(new Long(pname.substring(5)));
       }
       // A drill-down is under_<column>=<inum>; if several are sent, the last one read wins.
       if (pname.startsWith("under_") && pval != null && pval.length() > 0)
       {
	 underCol = pname.substring(6);
	 underInum = pval;
       }
    }
    // A missing parameter parses as false.
    boolean newlayout = Boolean.valueOf(request.getParameter("newlayout")).booleanValue();

    // Switching layout clears filters, results, selection and active callset, then forwards at
    // once.
    if (newlayout)
    {
      ss.setLayoutChoice(request.getParameter("layout"));
      layout = getLayout(lc, ss);
      ss.setLayout(layout);

      settings = new FilterSettings(layout.getFilterCount());
      ss.setSettings(settings);
      ss.setCrs(null);
      ss.setResultSetPopulated(false);
      ss.setInumSet(new HashSet<Long>());
      ss.setActiveCallset(0);

      request.getRequestDispatcher(VIEWER_PAGE).forward(request, response);
      return(true);
   }

    boolean  delcommand = Boolean.valueOf(request.getParameter("delfromcallset")).booleanValue();
    String  ecallset = request.getParameter("ecallset");
    String  ncallset = request.getParameter("ncallset");
    ecallset = (ecallset == null)? "" :ecallset;
    ncallset = (ncallset == null)? "" :ncallset; 
    // Either callset field triggers an add; an existing callset id takes precedence over a new
    // name.
    boolean addcommand = (ecallset.length() > 0) || (ncallset.length() > 0);
    int selectcommand = -1;
    String selall = request.getParameter("selectallnone");
    // A missing or non-numeric value leaves -1, which matches neither select-none (0) nor
    // select-all (1).
    selall = (selall == null) ? "-1" : selall; 
    try
    {
      selectcommand = Integer.parseInt(selall);
    }
    catch (NumberFormatException nfe)
    {
      // this is ok
    }

    boolean stickwithcurrent;
    // The order of these tests sets precedence: delete (only with an active callset), none, all,
    // add, editmode, and otherwise keep the view.
    if (delcommand && (ss.getActiveCallset() != 0))
    {
      Callset.deleteFromCallset(ss.getActiveCallset(), set); 
      // Not keeping the current view reruns the search, so the results no longer show the deleted
      // rows.
      stickwithcurrent = false;
    }
    else
    if (selectcommand == 0)
    {
      ss.setInumSet(new HashSet<Long>());
      stickwithcurrent = true;
    }
    else
    if (selectcommand == 1)
    {
      // Select-all adds the inum of every cached row, and only when a result set is populated.
      if (ss.isResultSetPopulated() && (ss.getCrs()!= null))
      {
        CachedResultSet crs = ss.getCrs();
        for (int i = 0; i < crs.getRows(); ++i)
          set.add(new Long(crs.getRow(i).getColumn("inum").toString()));
      }
      stickwithcurrent = true;
    }
    else
    if (addcommand)
    {
      if (ecallset.length() > 0)
      {
        Callset.add2Callset(Integer.parseInt(ecallset), set); 
      }
      else
      {
        // A new callset is created first, and the checked rows are then added under its id.
        Callset cs = Callset.addCallset(ncallset,null); 
        Callset.add2Callset(cs.getId(), set); 
      }
      stickwithcurrent = true;
    }
    else
    if (editmode != null)
    {
      if (editmode.equalsIgnoreCase(MODE_NEWSEARCH))
      {
	stickwithcurrent = false;
      }
      else
      if (editmode.equalsIgnoreCase(MODE_REDRAW))
      {
	stickwithcurrent = true;
      }
      else
       stickwithcurrent = DelegateHelper.pageOrSort(request, ss);
    }
    else
      stickwithcurrent = true;

    // A drill-down runs whatever stickwithcurrent was set to.
    if (underCol != null)
    {
      doUnderSearch(underCol, underInum, ss); 
    }
    else
    if (!stickwithcurrent)
      doSearch(request, ss);

    request.getRequestDispatcher(VIEWER_PAGE).forward(request, response);
    return(true);
  }

  /**
   * Uses the first cached layout when no choice is stored, and sets the viewer page size of 10 on
   * the layout it returns.
   */
  public Layout getLayout (LayoutCache lc, SessionState ss)
  {
    String choice = ss.getLayoutChoice(); 
    Layout l; 
    if (choice == null)
    {
      l = lc.firstLayout();
    }
    else
    {
      l = lc.getByName(ss.getLayoutChoice());
    }
    l.setPageSize(VIEWER_PAGE_SIZE);
    return(l);
  }

  public void doSearch(HttpServletRequest request, SessionState ss)
  {
    Layout layout = ss.getLayout();
    FilterSettings settings = new FilterSettings(layout.getFilterCount());
    Filter f;
    FilterSetting fs;
    boolean error = false;
    ss.setSettings(settings);
    ss.setActiveCallset(0);
    int activeCallset = 0;

    // Each filter gets a fresh setting filled from the request. One erroneous filter blocks the
    // search, but the settings stay on the session for the form. The active callset comes from the
    // last filter that has one.
    for (int i = 0; i < layout.getFilterCount(); ++i)
    {
      f = layout.getFilter(i);
      fs = FilterSetting.getEmptyFilterSetting(f, request);
      fs.update(f,request);
      settings.setSetting(fs, i);
      if (fs.isErroneous())
	error = true; 
      if (fs.getActiveCallset() != 0)
	activeCallset = fs.getActiveCallset();
    }
    if (!error)
    {
      CachedResultSet crs = null;
      log.debug("do the search.....");
      try
      {
          crs = CSCMContextListener.getHelper().getResults(ss);
          log.info("search by user " + ss.getUsername() + " returned " + crs.getRows() + " rows");
      }
      catch (SQLException e)
      {
	  // On an SQL error only the log records it and the stored result set is null.
	  log.error("SQL exception getting results: " + e.getMessage());
      }
      ss.setCrs(crs);
      ss.setResultSetPopulated(true);
      ss.setInumSet(new HashSet<Long>()); 
      ss.setActiveCallset(activeCallset); 
      DelegateHelper.sortAfterRefresh("startedat", true, ss);
    }
    // The page is reset to 1 whenever it is positive, even if an erroneous filter prevented the
    // search.
    if (ss.getPage() > 0)
      ss.setPage(1);
  }

  private void doUnderSearch(String underCol, String underInum, SessionState ss) 
  {
    // The inum arrives as text from the under_ parameter and is parsed to a long before the
    // lookup.
    long inum = Long.parseLong(underInum);
    CachedResultSet crs = null;
    try
    {
      crs = CSCMContextListener.getHelper().getUnderResults(inum, underCol, ss); 
      log.info("search by user " + ss.getUsername() + " returned " + crs.getRows() + " rows");
    }
    catch (SQLException e)
    {
      log.error("SQL exception getting results: " + e.getMessage());
    }
    ss.setCrs(crs);
    ss.setResultSetPopulated(true);
    ss.setInumSet(new HashSet<Long>()); 
    DelegateHelper.sortAfterRefresh("startedat", true, ss);
    if (ss.getPage() > 0)
      ss.setPage(1); 
  }
}
