/*
 * Handles the administration requests for user accounts. The editmode parameter picks one branch:
 * settings, delete, a blank new form, edit, paging or sorting, or a form submission that adds or
 * updates a user. Unless the branch keeps the current view, the user list is rebuilt into a
 * CachedResultSet on the session. The columns of that list and of getLayout both depend on whether
 * replay is allowed. Every path then sets the error, the settings and a fresh token, and forwards
 * to the chosen JSP.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.admin.UserRec;
import com.velvorix.cscm.admin.Users;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.delegates.DelegateHelper;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UsersDelegate implements RequestDelegate
{
  private static Logger log = Logger.getLogger(UsersDelegate.class);
  public static final String FIELD_USER = "username";
  public static final String FIELD_ROLE = "role";
  public static final String FIELD_COMMENT = "comment";
  public static final String FIELD_MAYREPLAY= "mayreplay";
  public static final String FIELD_EXPORT= "export";
  /**
   * Parallel arrays: getLayout pairs each heading with the type at the same index, so the heads
   * and types arrays must keep equal lengths.
   */
  private static String [] withreplaycolheads = { FIELD_USER, FIELD_ROLE, FIELD_COMMENT, FIELD_MAYREPLAY, FIELD_EXPORT };
  private static int [] withreplaycoltypes = { 1, 1, 1, 1, 1 };
  private static String [] withoutreplaycolheads = { FIELD_USER, FIELD_COMMENT };
  private static int [] withoutreplaycoltypes = {  1, 1 };

  public static final int USERS_PAGE_SIZE = 50;
  public static final String USER_PAGE = "../jsp/cfg_users.jsp";
  public static final String ENTERUSER_PAGE = "../jsp/enter_user.jsp";

  public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
  {
    String editmode = request.getParameter("editmode");
    String name = request.getParameter("name");
    String roleparam = request.getParameter("role");
    String resetpassword = request.getParameter("resetpassword");
    String comment = request.getParameter("comment");
    String mayreplay = request.getParameter("mayreplay");
    String export = request.getParameter("export");
    String [] sKeys = request.getParameterValues("userrec");
    String next = "";
    // Export is granted only for a case-insensitive "Yes"; a missing parameter means false.
    boolean mayexport = export != null && export.equalsIgnoreCase("Yes");
    boolean stickwithcurrent = false;
    // Role 3 is the default when the parameter is absent or not numeric, and it is also the role
    // given to blank new-user records.
    int role = 3;
    if (roleparam != null)
    {
      try
      {
	role = Integer.parseInt(roleparam);
	// A restricted admin may only submit role 3; any other value ends the request with false and
	// no forward. A non-numeric role is only logged and stays 3.
	if (ss.isRestrictedAdmin() && role != 3)
	{
          log.warn("RESTRICTED ADMIN TRYING TO SET ROLE!");
	  return false;
	}
      }
      catch (NumberFormatException  nfe)
      {
        log.error("Invalid role parameter " + roleparam);
      }
    }
    Users users = SystemBean.getInstance().getUsers();
    UserRec userrec;
    // The layout is set before dispatching so that paging and sorting run against columns that
    // match the current replay setting.
    ss.setLayout(getLayout());

    String errmsg;
    try
    {
      request.setAttribute("editmode", editmode);
      errmsg = null;
      if (editmode == null)
	next = USER_PAGE;
      else
      {
        if  (request.getParameter("settings") != null)
	{
	  // SettingHelper applies the settings and returns the next page. The layout is then rebuilt
	  // because getLayout reads isReplayAllowed, which the settings may have changed.
	  next = SettingHelper.setting(request, ss.getUsername());
	  stickwithcurrent = false;
          ss.setLayout(getLayout());
	}
        else
	if (editmode.equalsIgnoreCase("delete"))
	{
	  // Deletion runs only when the request token checks out; otherwise the list is shown again
	  // without an error.
	  if (DelegateHelper.checkToken(request))
          {
	   if (sKeys != null && sKeys.length != 0)
	   {
	     // Each selected key is removed in turn, and errmsg keeps the result of the last removal
	     // only.
	     for (String sKey : sKeys)
	       errmsg = users.remove(sKey, ss.getUsername());
	   }
	   else
	     errmsg = "err.delete.nothingselected";
          }
	  next = USER_PAGE;
	}
	else
	if (editmode.equalsIgnoreCase("new"))
	{
	  // Keeping the current view leaves the session's list result set untouched while the blank
	  // form is shown.
	  request.setAttribute("userrec", new UserRec(request, "", "", 3, "", false, true, ss.getUsername()));
	  next = ENTERUSER_PAGE;
	  stickwithcurrent = true;
	}
	else
	if (editmode.equalsIgnoreCase("edit"))
	{
	 userrec = users.get(name);
	 if (userrec == null)
	 {
	   errmsg = "err.user.doesnotexist";
	   next = USER_PAGE;
	   stickwithcurrent = true;
	 }
	 else
	 {
	  next = ENTERUSER_PAGE;
	  request.setAttribute("userrec", userrec);
	  stickwithcurrent = true;
	 }
	}
	else
	if (DelegateHelper.pageOrSort(request, ss))
	{
	  stickwithcurrent = true;
	  next = USER_PAGE;
	}
	else
	{
	 // Any other editmode is a form submission: the entered values are first validated as a
	 // temporary record, and on error the form is shown again with them.
	 UserRec tmpUser = new UserRec(request, name, comment, role, mayreplay, mayexport, true, ss.getUsername()); 
	 errmsg = tmpUser.errmsg();
	 if (errmsg != null)
	 {
	  request.setAttribute("userrec", tmpUser);
	  next = ENTERUSER_PAGE;
	 }
	 else
	 {
	  // The lookup is done once and serves both the add and the set branch.
	  UserRec existing = users.get(name);
	  if (editmode.equalsIgnoreCase("add"))
	  {
	   if (existing != null)
	   {
	     errmsg = "err.user.duplicate";
	     request.setAttribute("userrec", tmpUser);
	     next = ENTERUSER_PAGE;
	   }
	   else
	   {
	     try
	     {
	       users.add(request, name, role, comment, mayreplay, mayexport, ss.getUsername());
	       // After a successful add, andTheresMore decides between another blank form and the
	       // empty page.
	       if (AdminDelegateHelper.andTheresMore(request))
	       {
		next = ENTERUSER_PAGE;
		request.setAttribute("userrec", new UserRec(request, "", "", 3, "", false, true, ss.getUsername()));
	       }
	       else
		next = "../jsp/empty.jsp";
	     }
	     catch (Exception e)
	     {
	       // Any exception from the add is reported with this error key and the entered values are
	       // redisplayed.
	       errmsg = "err.stnrange.duplicate";
	       request.setAttribute("userrec", tmpUser);
	       next = ENTERUSER_PAGE;
	     }
	   }
	  }
	  else
	  if (editmode.equalsIgnoreCase("set"))
	  {
	    if (existing == null)
	    {
	     errmsg = "err.user.doesnotexist";
	     next = USER_PAGE;
	    }
	    else
	    // the last full administrator must keep the administrator role
	    if (existing.isFullAdmin() && users.getAdministrators() == 1 && role != 1)
	    {
	     errmsg = "err.user.lastadmin";
	     next = ENTERUSER_PAGE;
	     request.setAttribute("userrec", existing);
	     request.setAttribute("mayreplay", mayreplay);
	    }
	    else
	    {
	       boolean resetpass = resetpassword != null && resetpassword.equalsIgnoreCase("yes");
	       // update returns false when it rejects the input; the form then shows the stored record
	       // together with the submitted replay value.
	       if (existing.update(request, resetpass, role, comment, mayreplay, mayexport, ss.getUsername()))
		 next = "../jsp/empty.jsp";
	       else
	       {
		 errmsg = "err.user.invalidstnlist";
		 next = ENTERUSER_PAGE;
		 request.setAttribute("userrec", existing);
		 request.setAttribute("mayreplay", mayreplay);
	       }
	    }
	  }
	  else
	    next = USER_PAGE;
	 }
	}
      }
    }
    catch (Exception e)
    {
      // The exception text becomes the error shown to the user.
      errmsg = e.getMessage();
      log.error(e.getMessage());
    }
    // This check runs on every request and overrides any earlier page or error with the settings
    // page.
    if (users.isInvalidLocalSetting(ss.isWindowsUser()))
    {
      errmsg = "err.user.invalidlocalsetting";
      next = "../jsp/enter_setting.jsp";
    }

    if (!stickwithcurrent)
    {
      // The list is rebuilt only when the branch did not keep the current view.
      boolean isreplay = users.isReplayAllowed();
      boolean islocal= users.isLocalAccountAllowed();
      String yesstr = SystemBean.getLocalized(request, "setting.value.true");
      String nostr = SystemBean.getLocalized(request, "setting.value.false");
      String [] colheads = isreplay ? withreplaycolheads : withoutreplaycolheads;
      CachedResultSet crs = new CachedResultSet(colheads);
      for (UserRec user : users)
      {
        // With replay each row has 5 values (name, role, comment, replay list, export); without
        // it, 2 (name, comment). The counter n fills them in that order.
        Object [] values = new String[colheads.length];
        int n = 0;
	// Without replay only full admins are listed. A restricted admin never sees full or restricted
	// admins. Without local accounts, names lacking a backslash are skipped.
	if (!isreplay && !user.isFullAdmin())
	  continue;
	if (ss.isRestrictedAdmin() && (user.isFullAdmin() || user.isRestrictedAdmin()))
	  continue;
	String username = user.getName();
	// without local accounts only domain users (DOMAIN\name) are listed
	if (!islocal && !username.contains("\\"))
	   continue;
	values[n++] = username;
	if (isreplay)
	  values[n++] = UserRec.getRoleName(request, user.getRole());
	values[n++] = user.getComment();
	if (isreplay)
	{
	  values[n++] = user.getReplayList(); 
	  values[n] = user.mayExport() ? yesstr : nostr;
	}
        crs.AddRow(values);
      }
      ss.setCrs(crs);
      // The fresh list is sorted on its first column, the username.
      DelegateHelper.sortAfterRefresh(colheads[0], true, ss);
    }
 
    ErrTag.setError(request, errmsg); 
    request.setAttribute("settings", SystemBean.getInstance().getUsers().getSettings());
    request.setAttribute("lastcmd", "users");
    // A new token goes out with every response; the delete branch checks it on the next request.
    DelegateHelper.setToken(request);
    request.getRequestDispatcher(next).forward(request, response);
    return(true);
  }

  /**
   * Builds the list layout with a name suffix per replay state, the matching column set and a page
   * size of 50.
   */
  private Layout getLayout()
  {
    Layout layout;
    if (SystemBean.getInstance().getUsers().isReplayAllowed())
    {
      layout = new Layout(USER_PAGE + "_wreplay");
      for (int i = 0; i < withreplaycolheads.length; ++i)
        layout.addColumn( withreplaycolheads[i], withreplaycoltypes[i], null);
    }
    else
    {
      layout = new Layout(USER_PAGE + "_woreplay");
      for (int i = 0; i < withoutreplaycolheads.length; ++i)
        layout.addColumn( withoutreplaycolheads[i], withoutreplaycoltypes[i], null);
    }
    layout.setPageSize(USERS_PAGE_SIZE);
    return(layout);
  }
}
