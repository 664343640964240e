package com.velvorix.utils.session;

import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.layout.Layout;
import com.velvorix.vx2.layout.FilterSettings;

import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Application-Specific session state management
 * 
 */
public class SessionState {

    // user has been successfully authenticated
    private boolean authenticated=false;

    /** User has authenticated by Windows authentication. */
    private boolean windowsUser=false;

    /** admin role: 1 = full admin, 2 = restricted admin */
    private int role=0;
    private String username;
    
    private boolean mayexport=false;

    /** signed in with a password that must be changed before any other page */
    private boolean passwordChangeNeeded=false;
    
    // layout-related stuff

    /** query-specific information */
    private FilterSettings settings;
    /** the currently selected layout */
    private Layout layout;

    /** the result set for the last query */
    private CachedResultSet crs;
    /** current results page */
    private int page=1;
    /**
     * An empty string means no sort column is selected.
     */
    private String sortColumn="";
    private boolean sortAscending=true;

    /** current row - for outcallset */
    private int row;

    /** the command that was executed last from ICC.jsp, used for outcallset */
    private String lastcommand;
    /** are the results from last query still in crs or have we invalidated them? */
    private boolean resultSetPopulated=false;

    /** number that has been passed in on the URL or in the dialer */
    private String telephoneNumber="";

    // outcallset information
    private int activeCallset=0;
    private Set inumSet;

    private String layoutChoice;

    
    /**
     * Session attribute key under which this state is stored. putToSession and getFromSession must
     * agree on it.
     */
    public static final String SESSION_VARIABLE="session.state";

    public SessionState() {
    }
    
    // convenience methods

    public static SessionState getFromSession(HttpSession session) {
    	// Returns null when no state has been stored in this session yet.
    	return (SessionState)session.getAttribute(SESSION_VARIABLE);
    }
    
    public static SessionState getFromPageContext(PageContext pageContext) {
    	return getFromSession(pageContext.getSession());
    }
    
    /**
     * Stores this object under SESSION_VARIABLE, replacing any earlier state.
     */
    public void putToSession(HttpSession session) {
    	session.setAttribute(SESSION_VARIABLE, this);
    }
    
    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isPasswordChangeNeeded() {
        return passwordChangeNeeded;
    }

    public void setPasswordChangeNeeded(boolean passwordChangeNeeded) {
        this.passwordChangeNeeded = passwordChangeNeeded;
    }

    public boolean isWindowsUser() {
        return windowsUser;
    }

    public void setWindowsUser(boolean windowsUser) {
        this.windowsUser = windowsUser;
    }

    public boolean isFullAdmin() {
        return role==1;
    }

    public boolean isRestrictedAdmin() {
        return role==2;
    }

    public void setRole(int role) {
        this.role = role;
    }

    /**
     * do we have permission to perform ICC downloads
     */
    public boolean mayExport() {
        return mayexport;
    }

    public void setMayexport(boolean mayexport) {
        this.mayexport = mayexport;
    }

    // getters and setters
    
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public FilterSettings getSettings() {
        return settings;
    }

    public void setSettings(FilterSettings settings) {
        this.settings = settings;
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * Layouts are compared by name, not identity. Setting a different instance with the same name
     * keeps the old layout along with its results, sort order and page.
     */
    public void setLayout(Layout layout) {
        // only replace the layout (and reset the results) if it differs from the current one
        if (getLayout()==null || !getLayout().getName().equals(layout.getName())) {
            this.layout = layout;
            // Changing layout drops the cached results and resets sorting and paging, because the
            // old result columns no longer apply.
            setCrs(null);
            setSortColumn("");
            setSortAscending(true);
            setResultSetPopulated(false);
            setPage(1);
        }
    }

    public CachedResultSet getCrs() {
        return crs;
    }

    public void setCrs(CachedResultSet crs) {
        this.crs = crs;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getLastcommand() {
        return lastcommand;
    }

    public void setLastcommand(String lastcommand) {
        this.lastcommand = lastcommand;
    }

    public boolean isResultSetPopulated() {
        return resultSetPopulated;
    }

    public void setResultSetPopulated(boolean resultSetPopulated) {
        this.resultSetPopulated = resultSetPopulated;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public int getActiveCallset() {
        return activeCallset;
    }

    public void setActiveCallset(int activeCallset) {
        this.activeCallset = activeCallset;
    }
    
    public Set getInumSet() {
        return inumSet;
    }

    public void setInumSet(Set inumSet) {
        this.inumSet = inumSet;
    }
   
    public String getLayoutChoice() {
        return layoutChoice;
    }   
    
    public void setLayoutChoice (String s) {
        layoutChoice=s;
    }

}
