/*
 * Holds one user account: name, comment, role and export flag in the users table, plus a
 * may-replay list kept in two places. mayReplay splits the list: entries StnRange.init accepts go
 * into a StnPool under the key user.<name>.mayreplay, and the others are lowercased and stored in
 * a SettingString under the same key. getReplayList joins both halves for display, and
 * getRestriction turns them into an SQL condition on owner. isAllowed checks one id against the
 * pool only. A temp record skips the database and keeps the raw list in tmpMayReplay, so errmsg
 * can check it before a real record is built.
 */
package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.util.html.HTMLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Ordered by name ignoring case through compareTo, which is what Collections.sort uses when Users
 * sorts its list.
 */
public class UserRec implements Comparable{
	private static Logger log = Logger.getLogger(UserRec.class);

	/**
	 * Role codes stored in the users.role column; getRoleName maps any other value to the
	 * user.invalid resource.
	 */
	public static final int ROLE_FULL_ADMIN=1;
	public static final int ROLE_RESTRICTED=2;
	public static final int ROLE_REPLAY=3;
	private static final String USER="user";
	public static final String  MAY_REPLAY="mayreplay";
	private String name;
	private String comment;
	private int role;
	private boolean mayexport;
	/**
	 * Null only on a temp record, since every other constructor path assigns it; getReplayList,
	 * wipe and isAllowed test for that.
	 */
	public StnPool mayReplay;
	/**
	 * Set only by the temp constructor; errmsg checks it, and getReplayList returns it while the
	 * pool is null.
	 */
	private String tmpMayReplay;
	private Settings settings;
	
	public static String getRoleName(HttpServletRequest req,int role){
		String resource;
		switch(role){
			case ROLE_FULL_ADMIN:
				resource="user.fulladmin";
				break;
			case ROLE_RESTRICTED:
				resource="user.restricted";
				break;
			case ROLE_REPLAY:
				resource="user.replay";
				break;
			default:
				resource="user.invalid";
				break;
		}
		return SystemBean.getLocalized(req,resource);
	}

	
	/* constructor that initialises from supplied fields - writes to db unless it is a temp record */
	public UserRec(HttpServletRequest req,String name,String comment,int role,String mayreplay,boolean mayexport,boolean temp,String adminuser) throws Exception{
		this.name=name;
		this.comment=comment;
		this.role=role;
		this.mayexport=mayexport;
		// Settings must exist before mayReplay runs, because that method reads and writes the
		// MAY_REPLAY setting.
		initSettings(temp);
		if (temp){
			// a temp one
			tmpMayReplay=mayreplay;
		} else {
			// The list is checked and stored first; if it throws, the constructor fails before any
			// users row is written.
			mayReplay(req,mayreplay,adminuser);
			// A blank name still gets a pool and a setting, but no users row.
			if (name!=null && !name.equalsIgnoreCase("")){
				writeToDB();
			}
		}
	}
	
	/* constructor that initialises from supplied fields - but does not write to db */
	public UserRec(String name, String comment, int role,boolean mayexport) {
		this.name=name;
		this.role=role;
		this.comment=comment;
		// Built from the key alone with no list text, unlike mayReplay, which passes a parsed
		// list; Users uses this constructor for rows it reads.
		mayReplay=new StnPool(getMayReplayKey(),StnRange.class.getSimpleName());
		this.mayexport=mayexport;
		initSettings(false);
	}

	private void initSettings(boolean temp) {
		/*
		 * If it is a new user that is not yet in the db then this is a temporary record and may not be audited
		 */
		settings=new Settings(temp?"":USER+"."+name);
		// For user fred the key is user.fred.mayreplay, matching getMayReplayKey; for a temp
		// record it is just .mayreplay.
		SettingString mayreplaysetting=new SettingString(settings.getKey()+"."+MAY_REPLAY,"",0,200*1000);
		// update reports list changes in its own combined audit text.
		mayreplaysetting.setIndividuallyAudited(false);
		settings.add(mayreplaysetting);
	}

	
	/**
	 * Returns the stored alpha ids with a space after each comma, so "ab,cd" becomes "ab, cd";
	 * returns null when the setting is missing.
	 */
	private String getNonNumericMayReplay() {
		Setting s=settings.get(MAY_REPLAY);
		if (s==null){
			log.error("No may replay setting!");
			return null;
		}
		String nospaces=s.getValue();
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<nospaces.length();i++){
			if (nospaces.charAt(i)==',') sb.append(", ");else sb.append(nospaces.charAt(i));
		}
		return sb.toString();
	}

	private String getMayReplayKey() {
		return USER+"."+name+"."+MAY_REPLAY;
	}
	/**
	 * Reads the column again on every call; returns null when no row matches or the query fails.
	 */
	public String getPassword(){
		QueryHelper qh=null;
		String pwd=null;
		try{
			qh=new CSCMQueryHelper();
			qh.prepareStatement("select password from users where username=?");
			qh.setString(1,name);
			ResultSet rs=qh.executeQuery();
			if (rs.next()) pwd=rs.getString("password");
		} catch (SQLException e){
			log.error(e.getMessage());
		} finally{
			if (qh!=null) qh.close();
		}
		return pwd;	
	}
	/**
	 * True when the stored password is null or empty, which is what setPassword("") from update
	 * leaves behind.
	 */
	public boolean resetPassword(){
		String password=getPassword();
		return (password==null || password.equalsIgnoreCase(""));
	}
	
	/**
	 * Returns a message key for the problem found, or null when the record passes. It checks the
	 * name first, then the domain form when local accounts are off, then forbidden characters,
	 * then each entry of a temp list.
	 */
	public String errmsg(){
		String out=null;
		if (name==null || name.equalsIgnoreCase("")){
			out="err.user.noname";
		} else {
			if ((!SystemBean.getInstance().getUsers().isLocalAccountAllowed()) && !Users.isDomainName(name)){
				out="err.user.notdomain";
			} else if (name.contains("%") || name.contains("&") || name.contains("+") || name.contains("#") || name.contains("\"") || name.contains("'")){
				// cannot have % & + # ' "
				out="err.user.invalidchars";
			} else {
				// Only temp records carry tmpMayReplay, so the list is checked only for them.
				if (tmpMayReplay!=null){
					for (String element:tmpMayReplay.split(",")){
						String nextone=element.trim();
						// Each entry is tried the same way mayReplay tries it; the loop does not
						// stop, so a later entry's error replaces an earlier one.
						try{
							StnRange tmp=new StnRange();
							tmp.init(null,nextone,null);
						} catch (NumberFormatException e){
							// An entry that StnRange rejects as non-numeric counts as an alpha id,
							// unless it contains a dash.
							if ((nextone.indexOf("-")!=-1)){
								out="err.alphas.invalidchar";
							}
						} catch (Exception e){
							// A message containing err. is passed on as the key; any other message
							// maps to a generic key.
							if (e.getMessage().indexOf("err.")!=-1){
								out=e.getMessage();
							} else {
								out="err.user.invalidstnlist";
							}
						}
					}
				}
			}
		}
		return out;
	}
	private void writeToDB(){
		QueryHelper qh=null;
		try{
			qh=new CSCMQueryHelper();
			qh.prepareStatement("insert into users (username,comment,role,mayexport) values (?,?,?,?)");
			qh.setString(1,name);
			qh.setString(2,comment);
			qh.setInt(3,role);
			qh.setBoolean(4,mayexport);
			qh.executeUpdate();
			log.info("User "+name+" added");
		} catch (SQLException e){
			log.error(e.getMessage());
			// On failure the pool that mayReplay just built is wiped, and the error is rethrown
			// unchecked so the constructor fails.
			mayReplay.wipe();
			throw new IllegalStateException(e.getMessage());
		} finally{
			if (qh!=null) qh.close();
		}
	}
	
	/**
	 * Writes only comment, role and export flag; the password and the list are stored by
	 * setPassword and by the pool and setting.
	 */
	private void updateDB(){
		if (name==null || name.equalsIgnoreCase("")) return;
		QueryHelper qh=null;
		try{
			qh=new CSCMQueryHelper();
			qh.prepareStatement("update users set comment=?, role=?, mayexport=? where username=?");
			qh.setString(1,comment);
			qh.setInt(2,role);
			qh.setBoolean(3,mayexport);
			qh.setString(4,name);
			qh.executeUpdate();
		} catch (SQLException e){
			log.error(e.getMessage());
		} finally{
			if (qh!=null) qh.close();
		}
	}
	
	public void wipe(){
		// The pool is cleared first, even for a blank name; then the users row and the settings
		// row keyed user.<name>.mayreplay are deleted.
		if (mayReplay!=null) mayReplay.wipe();
		if (name==null || name.equalsIgnoreCase("")) return;
		QueryHelper qh=null;
		try{
			qh=new CSCMQueryHelper();
			qh.prepareStatement("delete from users where username=?");
			qh.setString(1,name);
			qh.executeUpdate();
			qh.prepareStatement("delete from settings where settingkey=?");
			qh.setString(1, getMayReplayKey());
			qh.executeUpdate();
			log.info("User "+name+" deleted");
		} catch (SQLException e){
			log.error(e.getMessage());
		} finally{
			if (qh!=null) qh.close();
		}

	}
	/**
	 * Compares each new value with the current one, applies the changes and collects one localized
	 * line per change. Only when something changed does it write the row and log a single audit
	 * entry. Returns false if any step throws, including a rejected replay list.
	 */
	public boolean update(HttpServletRequest req,boolean resetPassword,int role,String comment,String mayreplay, boolean mayexport,String adminname){
		try{
			StringBuffer sb=new StringBuffer();
			String oldreplay=getReplayList();
			// A null mayreplay throws here, and the method then returns false without changing
			// anything.
			boolean replaychanged=!mayreplay.equals(oldreplay);
			// The new list is validated and stored before any other field changes, so a bad list
			// leaves the record untouched.
			if (replaychanged) mayReplay(req,mayreplay,adminname);
			if (role!=this.role){
				sb.append(SystemBean.getLocalized(req,"user.rolechanged", getRoleName(req, this.role),getRoleName(req, role)));
				sb.append("<br>");
				this.role=role;
			}
			// A null-safe inequality test: null against text, text against null, or two different
			// texts.
			if ((comment==null && this.comment!=null) ||
					(comment!=null && this.comment==null) ||
					(comment!=null && !comment.equals(this.comment))){
				sb.append(SystemBean.getLocalized(req,"user.commentchanged", HTMLUtils.escapeHtmlSpecials(this.comment),HTMLUtils.escapeHtmlSpecials(comment)));
				this.comment=comment;
				sb.append("<br>");
			}
			if (resetPassword){
				// Leaves an empty password, which resetPassword then reports as true.
				setPassword("");
				sb.append(SystemBean.getLocalized(req,"user.passwordreset",null,null));
				sb.append("<br>");
			}
			if (mayexport!=this.mayexport){

				String stryes=SystemBean.getLocalized(req,"setting.value.true");
				String strno=SystemBean.getLocalized(req,"setting.value.false");
				sb.append(SystemBean.getLocalized(req,"user.exportchanged",this.mayexport? stryes:strno,mayexport? stryes:strno));
				sb.append("<br>");
				this.mayexport=mayexport;
			}
			if (replaychanged){
				// The old list was kept before the change, so that the before and after values
				// both appear.
				sb.append(SystemBean.getLocalized(req,"user.mayreplaychanged",HTMLUtils.escapeHtmlSpecials(oldreplay),HTMLUtils.escapeHtmlSpecials(mayreplay)));
				sb.append("<br>");
			}
			if (sb.length()>0){
				// something changed - update db and audit
				updateDB();
				Audit.logConfigChange(adminname,SystemBean.getLocalized(req,"user.changed",HTMLUtils.escapeHtmlSpecials(name),sb.toString()));
			}
		} catch(Exception e){
			log.error(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Throws ClassCastException for anything that is not a UserRec.
	 */
	public int compareTo(Object element) {
		UserRec user=(UserRec)element;
		return getName().compareToIgnoreCase(user.getName());
	}

	/* validates the may replay list and splits it into numeric ranges and alpha ids */
	public void mayReplay(HttpServletRequest req,String mayreplay,String admin) throws Exception{
		// Null is treated as an empty list, which clears both the alpha ids and the pool.
		if (mayreplay==null) mayreplay="";
		StringBuffer numerics=new StringBuffer();
		StringBuffer alphas=new StringBuffer();
		// StringTokenizer skips empty tokens, so "a,,b" yields only a and b.
		StringTokenizer st=new StringTokenizer(mayreplay,",");
		while (st.hasMoreTokens()){
			String nextone=st.nextToken().trim();
			// Entries StnRange accepts go into numerics as typed; a NumberFormatException marks an
			// alpha id.
			try{
				StnRange tmp=new StnRange();
				tmp.init(null,nextone,null);
				if (numerics.length()>0) numerics.append(",");
				numerics.append(nextone);
			} catch (NumberFormatException e){
				if (nextone.indexOf("-")!=-1){
					throw new Exception("err.alphas.invalidchar");
				}
				if (alphas.length()>0) alphas.append(",");
				alphas.append(nextone.toLowerCase());
			} catch (Exception e){
				// Any other failure is passed on before anything is stored.
				throw e;
			}
		}
		Setting s=settings.get(MAY_REPLAY);
		// A rejected alpha text leaves both the setting and the pool unchanged, since nothing has
		// been written yet.
		if (!s.isValid(alphas.toString())) throw new Exception("err.alphas.toolong");		
		// The setting is written before the pool is rebuilt, so a later pool failure keeps the new
		// alpha ids.
		s.setRawValue(alphas.toString(),admin);
		String oldlist=null;
		if (mayReplay!=null) {
			// The old list text is kept so the pool can be rebuilt from it if the new one fails.
			oldlist=mayReplay.ListStns();
			mayReplay.wipe();
		}
		try{
			mayReplay=new StnPool(getMayReplayKey(),StnRange.class.getSimpleName(),numerics.toString());
		} catch (Exception e){
			// restore old settings error in user supplied range string
			log.debug("error in numeric list - restoring old rights "+oldlist);
			mayReplay=new StnPool(getMayReplayKey(),StnRange.class.getSimpleName(),oldlist);
			throw e;
		}
	}

	/**
	 * Numeric part first, then alpha ids, joined by ", "; pool text X and alphas "ab,cd" give "X,
	 * ab, cd".
	 */
	public String getReplayList(){
		if (mayReplay==null) return tmpMayReplay;
		StringBuffer sb=new StringBuffer(mayReplay.ListStns());
		String nonnumeric=getNonNumericMayReplay();
		if (nonnumeric!=null && nonnumeric.length()>0){
			if (sb.length()>0) sb.append(", ");
			sb.append(nonnumeric);
		}
		return sb.toString();
	}

	public String getComment() {
		return comment;
	}

	/**
	 * Stores the value as given; errors are only logged.
	 */
	public void setPassword(String password) {
		QueryHelper qh=null;
		try{
			qh=new CSCMQueryHelper();
			qh.prepareStatement("update users set password=? where username=?");
			qh.setString(1,password);
			qh.setString(2,name);
			qh.executeUpdate();
		} catch (SQLException e){
			log.error(e.getMessage());
		} finally{
			if (qh!=null) qh.close();
		}
	}

	public String getName() {
		return name;
	}
	
	public boolean isFullAdmin (){
		return role==ROLE_FULL_ADMIN;
	}
	public boolean isRestrictedAdmin (){
		return role==ROLE_RESTRICTED;
	}
	public boolean mayExport(){
		return mayexport;
	}

	/**
	 * Builds an SQL condition over owner. Ranges with more than three members become bounds plus a
	 * length test. Smaller ranges are expanded into single ids in one IN list, and alpha ids form
	 * a second IN list. All parts are joined with or.
	 */
	public String getRestriction(){
		ArrayList<StnRange> list=mayReplay.stnRanges;
		StringBuffer sb=new StringBuffer();
		// A set, so ids produced by overlapping small ranges appear once.
		Set<String> singles=new HashSet<String>();
		long single;
		for (StnRange range:list){
			if (range.size()>3){
				if (sb.length()>0) sb.append(" or ");
				sb.append("((owner>='");
				sb.append(range.getBaseString());
				sb.append("')and(owner<='");
				sb.append(range.getTopString());
				// The string bounds alone would admit longer ids: '01000' sorts between '0100' and
				// '0199', and the length test excludes it.
				sb.append("')and(length(owner)=");
				sb.append(range.getNumdigits());
				sb.append("))");
			} else {
				single=range.getBase();
				// For a range of size 3 with base 7, the numbers 7, 8 and 9 are each padded by
				// Station.zeroPad to getNumdigits digits.
				for (int j=0;j<range.size();j++){
					singles.add(Station.zeroPad(single++,range.getNumdigits()));
				}
			}
		}
		if (!singles.isEmpty()){
			if (sb.length()>0) sb.append(" or ");
			sb.append("owner in ('");
			boolean first=true;
			for (String elem:singles){
				if (!first) sb.append("','");
				sb.append(elem);
				first=false;
			}
			sb.append("')");
		}
		String nonnumeric=getNonNumericMayReplay();
		if (nonnumeric!=null && nonnumeric.length()>0){
			if (sb.length()>0) sb.append(" or ");
			sb.append("owner in ('");
			// The text here has ", " separators, so each token is trimmed.
			StringTokenizer st=new StringTokenizer(nonnumeric,",");
			boolean first=true;
			while (st.hasMoreTokens()){
				if (!first) sb.append("','");
				// quotes doubled so an alpha id cannot end the sql literal
				sb.append(st.nextToken().trim().replace("'","''"));
				first=false;
			}
			sb.append("')");
		}
		// With no rights at all, the condition inum=0 is returned.
		if (sb.length()==0) sb.append("inum=0");
		return sb.toString();
	}
	/* 
	 * returns true if user is allowed to replay the station
	 * */
	public boolean isAllowed(String station){
		try{
			// if it is an alpha, without a "-" then it will fail to instantiate a StnRange, and we like that behaviour
			StnRange tmp=new StnRange();
			tmp.init(null,station,null);
			if (mayReplay==null) return false;// not enabled on numeric list (always check numeric list first)
			// Only pool ranges are checked; alpha ids stored in the setting play no part here.
			return  mayReplay.overlaps(tmp);
		} catch (Exception e){
			log.debug("Exception thrown isAllowed on "+station);
			// it must have been an alpha id for which we have not enabled replay
			return false;
		}
	}
	public int getRole() {
		return role;
	}
}
