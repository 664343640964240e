/*
 * Manages one recording mode's station pool and the soft phones created for it. Callers construct
 * a mode, call init to choose the station-range class and open the pool, then call addAllStns to
 * build soft phones for the stored ranges. Each station in a range gets a soft phone that is
 * registered both in this mode's own bank and in the recorder's shared bank, with all changes made
 * under the global soft-phone lock. In non-station modes, a new phone replaces any phone holding
 * the same number; the mode that owned it is marked disturbed and refreshed afterwards so it can
 * rebuild its other stations. Conferenced mode passes its ranges to the JTAPI thread instead of
 * creating soft phones here, and Unify mode derives its owner class, range class and station mode
 * from its record-mode setting.
 */
package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.ConfStnRange;
import com.velvorix.cscm.admin.ConfigHistory;
import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SettingBoolean;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.Station;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.EQBPortPoolController;
import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.cscm.service.CSCMProperties;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PortMode {
	private static Logger log = Logger.getLogger(PortMode.class);
	
	private String key;
	private String whichToken;
	private String softPhoneOwnerClass;
	private String stnRangeClass;
	/**
	 * Settings store built from this mode's key; the getters below read beep mode, codec,
	 * initiator checking and record mode from it.
	 */
	private Settings settings;
	private StnPool pool;
	private boolean stnmode;
	private Recorder rec;
	/**
	 * Soft phones owned by this mode alone; each one is also added to the recorder's shared bank,
	 * so removals must update both.
	 */
	private SoftPhoneBank softphones = new SoftPhoneBank();
	private Usage usage;
	/**
	 * Other modes whose soft phones were displaced during the current non-conferenced addStnRange
	 * call; it is cleared at the start of that call and refreshed at its end.
	 */
	private ArrayList<PortMode> disturbedmodes = new ArrayList<PortMode>();
	
	public PortMode(Recorder rec, String key, String whichToken, 
			boolean stnmode, Usage parentUsage, String softPhoneOwnerClass) {
		this.key = key;
		this.whichToken = whichToken;
		this.stnmode = stnmode;
		// Usage counts roll up into the parent; the retain mode is built with a null parent.
		this.usage = new Usage(parentUsage);
		this.softPhoneOwnerClass = softPhoneOwnerClass;
		this.rec = rec;
		this.settings = new Settings(key);
	}
	
	/**
	 * Must run before any method that touches the pool, which stays null until here. A null
	 * argument lets getStnRangeClass decide, as Unify does. The pool name takes a suffix from
	 * station mode, so stnbulk opens "stnbulk.target" and meeting opens "meeting.assigned".
	 */
	public void init(String stnRangeClass) {
		if (stnRangeClass != null) {
			this.stnRangeClass = stnRangeClass;
		} else {
			this.stnRangeClass = getStnRangeClass();
		}
		pool = new StnPool(key + (isStnmode() ? ".target" : ".assigned"), this.stnRangeClass);
	}

	public String getWhichToken() {
		return whichToken;
	}
	
	public void addAllStns() {
		addAllStns(false);
	}
	
	/**
	 * Builds stations only when forced, when the system is active, or for conferenced mode. On a
	 * standby server without standby.main, a range naming a non-blank standby serial other than
	 * this recorder's is skipped. Ranges are passed as already in the pool, so they are not
	 * re-added and no history is written. Exceptions are logged and not rethrown.
	 */
	public void addAllStns(boolean forced) {
		SystemBean sys = SystemBean.getInstance();
		try {
			if (forced || sys.isActive() || 
					this.getKey().equalsIgnoreCase(PortPools.CONFERENCED)) {
				String localserial = Integer.toString(
						SystemBean.getInstance().getLicense().getSerialnumber()).trim();
				log.debug("Adding all " + getKey() + " stations/targets as recorder " 
						+ localserial + " is ACTIVE or this is Conferenced Mode");
				boolean superstabby = CSCMProperties.getBoolean("standby.main", false);
				for (StnRange stns : this.pool.stnRanges) {
					String standby = stns.getStandby();
					log.debug("Station range " + stns.getName() + " whose standby recorder=" + standby);
					if (sys.getLicense().isStandbyServer() && !superstabby &&
							standby != null && standby.trim().length() != 0 
							&& !standby.trim().equals(localserial)) {
						//Don't add it
						continue;
					}
					addStnRange(stns, true, null);
				}
			}
		} catch (Exception e) {
			log.error("Exception adding all stations", e);
		}
	}
	
	/**
	 * Recreates any station in this mode's ranges that has no phone in the recorder's bank.
	 * Station modes test by target and other modes by number, so stations now held by another mode
	 * are left alone.
	 */
	public void refresh() {
		//new range added so update the remainder
		if (!getKey().equalsIgnoreCase(PortPools.CONFERENCED)) {
			SoftPhoneBank allsps = rec.getSoftphones();
			synchronized (SoftPhoneBank.getGlobalLock()) {
				//For each port range, 
				for (StnRange stnRange : pool.stnRanges) {
					for (long j = 0; j < stnRange.size(); j++) {
						if (this.isStnmode()) {
							if (!allsps.containsTarget(stnRange.getNthString(j))) {
								addStn(stnRange, stnRange.getBase() + j);
							}
						} else {
							if (!allsps.contains(stnRange.getNthString(j))) {
								addStn(stnRange, stnRange.getBase() + j);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resets every soft phone this mode owns, passing null, while holding the global lock.
	 */
	public void refreshall() {
		synchronized (SoftPhoneBank.getGlobalLock()) {
			for (SoftPhone sp: softphones.toArray()) {
				if (sp != null) {
					sp.reset(null);
				}
			}
		}
	}

	public void addStnRange(StnRange stns, String username) {
		addStnRange(stns, false, username);
	}
	
	public StnRange getNewStnRange() {
		return StnRange.GetInstance(this.getStnRangeClass());
	}
	
	/**
	 * Callers that load ranges already stored pass alreadyinpool as true, so the pool is not
	 * extended and no "a" history record is written.
	 */
	public void addStnRange(StnRange stns, boolean alreadyinpool, String username) {
		if (getKey().equalsIgnoreCase(PortPools.CONFERENCED)) {
			log.debug("Conferenced mode to add station range " + stns.getName());
			JTAPIThread.getInstance().addStnRange((ConfStnRange)stns);
		} else {
			disturbedmodes.clear();
			for (int j = 0; j < stns.size(); j ++) {
				log.debug("Adding station " + stns.getNthString(j));
				addStn(stns, stns.getBase() + j);
			}
		}
		//only add again to the pool if it wasn't already there when this method called
		if (!alreadyinpool) {
			log.debug("Adding to pool");
			pool.addStnRange(stns);
			// The detail gets a line-break prefix only when it is non-empty, so a range without
			// detail logs just "pool : name".
			String detail = stns.getDetail(null);
			if (detail != null && detail.length() > 0) {
				detail = "<br>" + detail;
			}
			new ConfigHistory(stns, "a", username, this.pool.getName() + " : " + stns.getName() + detail);
		}
		// Runs after all of this range's phones exist, so refresh in a disturbed mode finds the
		// taken numbers present and rebuilds only its remaining gaps.
		for (PortMode disturbedmode : disturbedmodes) {
			log.debug("Repairing disturbed mode");
			disturbedmode.refresh();
		}
	}
	
	/**
	 * The owner class is loaded by name from the recording package. If that fails, the station
	 * gets no phone and the error is logged as fatal. Station modes take a free phone from the
	 * recorder and aim it at the station; other modes build a new phone for the number itself.
	 */
	private void addStn(StnRange stns, long stn) {
		SoftPhoneOwner owner;
		SoftPhone sp;
		synchronized (SoftPhoneBank.getGlobalLock()) {
			SoftPhoneBank allsps = rec.getSoftphones();
			try {
				owner = (SoftPhoneOwner)Class.forName("com.velvorix.cscm.recording." + 
						getSoftPhoneOwnerClass()).newInstance();
				owner.setPortmode(this);
			} catch (Exception e) {
				log.fatal(e.getMessage());
				return;
			}
			if (this.isStnmode()) {
				sp = rec.getFreeSoftPhone(owner, stns);
				sp.setTargetStation(stn, stns);
			} else {
				// A phone already holding this number is shut down and removed from its owning
				// mode and from the recorder's bank before the new one is added.
				SoftPhone existingsp = allsps.getSoftPhone(Station.zeroPad(stn, stns.getNumdigits()));
				if (existingsp != null) {
					log.warn("Had to replace existing softphone " + existingsp);
					PortMode disturbedpm = existingsp.getOwner().getPortmode();
					if (!disturbedmodes.contains(disturbedpm)) {
						log.info("Added port mode " + disturbedpm.getKey() + " to disturbed list");
						disturbedmodes.add(disturbedpm);
					}
					existingsp.shutdown();
					disturbedpm.getSoftphones().removeSoftPhone(existingsp);
					allsps.removeSoftPhone(existingsp);
				}
				sp = new SoftPhone(stn, stns, owner);
			}
			softphones.addSoftPhone(sp);
			rec.getSoftphones().addSoftPhone(sp);
		}
	}

	/**
	 * Repeatedly takes the first range and drops every phone whose number or target lies within
	 * base to top inclusive. The loop relies on removeStnRange shrinking the list, because it runs
	 * until no ranges remain.
	 */
	public void removeAllOtherMode() {
		synchronized (SoftPhoneBank.getGlobalLock()) {
			//for each station range
			while (this.pool.stnRanges.size() > 0) {
				//logically, we can certainly assume targets are in same range as stations in this mode!
				StnRange rng = pool.stnRanges.get(0);
				Iterator<SoftPhone> spi = this.softphones.iterator();
				while (spi.hasNext()) {
					SoftPhone sp = spi.next();
					long stn = isStnmode() ? sp.getTargetStation() 
							: sp.getNumber();
					if (stn >= rng.getBase() && 
							stn <= rng.getTop()) {
						sp.shutdown();
						spi.remove();
						rec.getSoftphones().removeSoftPhone(sp);
					}
				}
				//finally remove the range from the pool
				this.pool.removeStnRange(rng.getBase(), rng.getNumdigits());
			}
		}
	}
	
	/**
	 * Remove soft phones in this class only.
	 * Can be called when this range stop using this mode or deleted.
	 * @param base
	 * @param length
	 * @param username
	 */
	public void removeStnRange(long base, int length, String username) {
		// The range is looked up before anything is removed, since the history record uses it.
		// Pool removal and the "d" history entry happen in every mode, and quality mode also tells
		// the EQB port pool controller.
		StnRange rng = pool.getStnRange(base, length);
		if (getKey().equalsIgnoreCase(PortPools.CONFERENCED)) {
			JTAPIThread.getInstance().removeStnRange(rng);
		} else {
			synchronized (SoftPhoneBank.getGlobalLock()) {
				//soft phones are addressed by their targeted station
				Iterator<SoftPhone> spi = this.softphones.iterator();
				while (spi.hasNext()) {
					SoftPhone sp = spi.next();
					long stn = isStnmode() ? sp.getTargetStation() 
							: sp.getNumber();
					if (stn >= rng.getBase() && 
							stn <= rng.getTop()) {
						sp.shutdown();
						spi.remove();
						rec.getSoftphones().removeSoftPhone(sp);
					}
				}
				if (getKey().equalsIgnoreCase(PortPools.QUALITY)) {
					EQBPortPoolController.getInstance().removeStnRange(rng);
				}
			}
		}
		this.pool.removeStnRange(base, length);
		new ConfigHistory(rng, "d", username, this.pool.getName() + " : " + rng.getName());
	}

	public String getKey() {
		return this.key;
	}

	/**
	 * Unify picks the service-observe owner when its record mode is serviceobs and the auto-answer
	 * owner otherwise; every other mode returns the class given to the constructor.
	 */
	public String getSoftPhoneOwnerClass() {
		if (this.getKey().equals(PortPools.UNIFY)) {
			String recmode = this.getRecMode();
			if (recmode.equals(PortPools.SERVICE_OBS)) {
				return "UnifyServObsSPOwner";
			} else {
				return "UnifyAutoAnsSPOwner";
			}
		}
		return softPhoneOwnerClass;
	}

	public String getStnRangeClass() {
		if (this.getKey().equals(PortPools.UNIFY)) {
			String recmode = this.getRecMode();
			if (recmode.equals(PortPools.SERVICE_OBS)) {
				return PortPools.TARGETTED_CLASS;
			} else {
				return PortPools.RECPOOL_CLASS;
			}
		}
		//All other modes
		return stnRangeClass;
	}
	

	/**
	 * Counts live soft phones, so stations that failed to get a phone are not included.
	 */
	public int getCapacity() {
		//ask the soft phones rather than collating the number from the station ranges
		return softphones.size();
	}

	/**
	 * For Unify, a missing record-mode setting gives false, and only serviceobs gives true.
	 */
	public boolean isStnmode() {
		if (this.getKey().equals(PortPools.UNIFY)) {
			String recmode = this.getRecMode();
			return (recmode != null && recmode.equals(PortPools.SERVICE_OBS));
		}
		return stnmode;
	}

	/**
	 * For Unify mode only. No overall defaulting to conference mode.
	 * @return
	 */
	public String getRecMode() {
		// Returns null when the setting is absent; no default value is applied.
		Setting s = getSettings().get(".recordmode");
		return (s == null ? null : s.getRawValue());
	}
	
	/**
	 * Returns the string "false" when no beep-mode setting exists for this key.
	 */
	public String getBeepMode() {
		Setting s = settings.get(key + PortPools.BEEP_MODE);
		if (s != null) {
			return s.getRawValue();
		} else {
			return "false"; //global default
		}
	}

	public String getCodec() {
		Setting s = settings.get(key + PortPools.CODEC);
		if (s != null) {
			return s.getRawValue();
		} else {
			return PortPools.G711U; //global default
		}
	}

	/**
	 * @return check initiator setting for this mode
	 */
	public boolean isCheckingInitiator() {
		// The setting is cast to SettingBoolean; a missing setting counts as not checking.
		SettingBoolean checkInitiatorSetting 
			= (SettingBoolean)settings.get(key + PortPools.CHECK_INITIATOR);
		return ((checkInitiatorSetting != null) && checkInitiatorSetting.isSet());
	}
	
	/**
	 * With key "stnbulk" this gives "recmode.stnbulk.name".
	 */
	public String getNameToken() {
		return "recmode." + key.toLowerCase() + ".name";
	}
	
	public String getShortNameToken() {
		return "recmode." + key.toLowerCase() + ".short";
	}

	public SoftPhoneBank getSoftphones() {
		return this.softphones;
	}

	public Usage getUsage() {
		return this.usage;
	}

	public Settings getSettings() {
		return this.settings;
	}
	
	public StnPool getStnPool() {
		return pool;
	}

	/**
	 * Shuts down each phone and swaps in an empty bank; the recorder's shared bank is not changed
	 * here.
	 */
	public void clearAllStns(boolean b) {
		for (SoftPhone sp: softphones.toArray()) { 
			sp.shutdown();
		}
		softphones = new SoftPhoneBank();
	}
}
