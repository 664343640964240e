/*
 * Loads every users row once into this list, kept sorted by name, and into a map keyed by exact
 * name. It also holds the global user settings: local accounts, plain HTTP, replay and session
 * minutes. add builds a UserRec that writes its own row, puts it into both structures and logs an
 * audit entry. remove wipes the record from the database before dropping it from both. The list
 * and map are changed only under lock; the settings getters do not take it.
 */
package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.util.html.HTMLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Users extends ArrayList<UserRec> {
	private static Logger log=Logger.getLogger(Users.class);
	public static final String USERS="users";
	public static final String ALLOW_HTTP="allowhttp";
	public static final String ALLOW_LOCAL_ACCOUNTS="allowlocalaccounts";
	public static final String ALLOW_REPLAY="allowreplay";
	public static final String SESSION_MINS="sessionmins";
	/**
	 * Guards the list and the map together so the two stay in step.
	 */
	private final Object lock=new Object();
	/**
	 * Keyed by the exact stored name, so get(String) is case-sensitive, while remove matches
	 * ignoring case.
	 */
	private HashMap<String,UserRec> indexed;
	private Settings settings;
	
	/**
	 * True only for exactly one backslash with text on both sides: hdc\fred passes, while fred,
	 * \fred, hdc\ and a\b\c fail.
	 */
	public static boolean isDomainName(String username) {
		if (username==null) return false;
		int slashpos=username.indexOf("\\");
		return slashpos>0 && slashpos < username.length()-1  && username.length()>=3 && username.indexOf("\\",slashpos+1)==-1;
	}

	public Users(){
		settings=new Settings(USERS);
		settings.add(new SettingBoolean(USERS+"."+ALLOW_LOCAL_ACCOUNTS,true));
		// Plain HTTP is on by default unless the cscm.forcesecure property is true.
		settings.add(new SettingBoolean(USERS+"."+ALLOW_HTTP,!CSCMProperties.getBoolean("cscm.forcesecure",false)));
		// This setting may be absent; isReplayAllowed treats a missing setting as allowed.
		if (!CSCMProperties.isCSIPO() || CSCMProperties.getBoolean("allowreplay.show", false)) settings.add(new SettingBoolean(USERS+"."+ALLOW_REPLAY,true));
		settings.add(new SettingInteger(USERS+"."+SESSION_MINS,15,1,1440));
		synchronized(lock){
			this.indexed=new HashMap<String,UserRec>();
			QueryHelper qh=null;
			try{
				qh=new CSCMQueryHelper();
				qh.prepareStatement("select * from users");
				ResultSet rs=qh.executeQuery();
				while (rs.next()){
					// Uses the constructor that does not write to the database.
					UserRec nextuser=new UserRec(rs.getString("username"),
							                     rs.getString("comment"),
							                     rs.getInt("role"),
							                     rs.getBoolean("mayexport")
					);
					super.add(nextuser);
					indexed.put(nextuser.getName(), nextuser);
				}
				Collections.sort(this);
			} catch (SQLException e){
				log.error(e.getMessage());
			} finally {
				if (qh!=null) qh.close();
			}
		}
	}

	public Settings getSettings() {
		return settings;
	}

	public boolean isHttpAllowed(){
		SettingBoolean s=(SettingBoolean)settings.get(ALLOW_HTTP);
		return s!=null && s.isSet();
	}
	
	public boolean isLocalAccountAllowed(){
		SettingBoolean s=(SettingBoolean)settings.get(ALLOW_LOCAL_ACCOUNTS);
		return s!=null && s.isSet();
	}
	
	public boolean isInvalidLocalSetting(boolean iswindowsuser){
		// If local accounts are switched off by someone not on a domain account, they are turned
		// back on and true is returned.
		if (!isLocalAccountAllowed() && !iswindowsuser){
			log.warn("Tried to restrict local accounts when logged on as local account");
			SettingBoolean s=(SettingBoolean)settings.get(ALLOW_LOCAL_ACCOUNTS);
			s.setValue(true,null);
			return true;
		}
		return false;
	}	
	public boolean isReplayAllowed(){
		SettingBoolean s=(SettingBoolean)settings.get(ALLOW_REPLAY);
		return s==null || s.isSet();
	}
	
	public int getSessionMins(){
		SettingInteger s=(SettingInteger)settings.get(SESSION_MINS);
		// Falls back to 60 when the setting is missing.
		return s==null? 60:s.getIntValue();
	}

	public UserRec get(String name){
		synchronized(lock){
			return indexed.get(name);
		}
	}
	
	public void add(HttpServletRequest req,String name,int role,String comment,String mayreplay,boolean mayexport,String adminuser) throws Exception{
		StringBuffer sb=new StringBuffer();
		// The constructor checks the list and inserts the row; if it throws, nothing joins the
		// list and no audit entry is logged.
		UserRec newuser=new UserRec(req,name,comment,role,mayreplay,mayexport,false,adminuser);
		synchronized(lock){
			super.add(newuser);
			indexed.put(newuser.getName(), newuser);
			Collections.sort(this);
		}
		sb.append(SystemBean.getLocalized(req,"user.nameset",HTMLUtils.escapeHtmlSpecials(name),null));
		sb.append("<br>");
		if (comment!=null && comment.length()>0){
			sb.append(SystemBean.getLocalized(req,"user.commentset",HTMLUtils.escapeHtmlSpecials(comment),null));
			sb.append("<br>");
		}
		sb.append(SystemBean.getLocalized(req,"user.roleset",UserRec.getRoleName(req, role),null));
		sb.append("<br>");
		if (mayreplay!=null && mayreplay.length()>0){
			sb.append(SystemBean.getLocalized(req,"user.mayreplayset",HTMLUtils.escapeHtmlSpecials(newuser.getReplayList()),null));
			sb.append("<br>");
		}
		if (mayexport){
			sb.append(SystemBean.getLocalized(req,"user.exportset", "setting.value.true", null));
		}
		Audit.logNewUser(adminuser, sb.toString());
	}

	/* returns null on success - an error otherwise */
	public String remove(String name,String adminuser) {
		synchronized(lock){
			for (int i=0;i<super.size();i++){
				UserRec nextuser=super.get(i);
				// Name matching ignores case. The index entry is removed using the stored name.
				if (nextuser.getName().equalsIgnoreCase(name)){
					// The lock is re-entrant, so getAdministrators can take it again here;
					// removing the last full admin is refused.
					if (nextuser.isFullAdmin() && getAdministrators()<=1){
						return  "err.user.lastadmin";
					}
					nextuser.wipe();
					super.remove(i);
					indexed.remove(nextuser.getName());
					Audit.logRemoveUser(adminuser, name);
					break;
				}
			}
		}
		// Also returns null when no name matched.
		return null;
	}
	
	public int getAdministrators(){
		int n=0;
		synchronized(lock){
			for (int i=0;i<size();i++){
				// get(i) resolves to the inherited index lookup, not to get(String).
				if (get(i).isFullAdmin()) n++;
			}
		}
		return n;
	}
	
	/* test */
	public static void main(String[] args){
		boolean isdom=Users.isDomainName("fred");
		isdom=Users.isDomainName("hdc\\fred");
		isdom=false;
	}
}
