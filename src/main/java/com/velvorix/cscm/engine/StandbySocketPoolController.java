package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.LicToken;
import com.velvorix.cscm.admin.License;
import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.service.CSCMProperties;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * Manages the links to the primary recorder when this recorder
 * runs as a standby.  Over these links the primary tells the
 * standby to go active or stand by, and sends its configuration:
 * 
 * - the license token values.
 * - the port pools, with the settings for each pool.
 * - the station ranges in each pool, with the comment and
 *   settings for each range.
 * 
 * The controller also reports to the system whether any link
 * to the primary is up and whether any link is still trying.
 */
public class StandbySocketPoolController extends SocketPoolController {
	private static Logger log = Logger.getLogger(StandbySocketPoolController.class);

	public static final String PARAM_LICTOKEN = "TOKEN";
	public static final String PARAM_POOL = "POOL";
	public static final String PARAM_STNS = "STNS";
	public static final String PARAM_COMMENT = "COMMENT";
	public static final String PARAM_SETTING = "VALUE";
	
	private static StandbySocketPoolController theInstance = null;
	private static boolean applyingconfig = false;
	private String lastconfig = null;

	public static boolean isLocallyConfigured()
	{
		return CSCMProperties.getBoolean("standby.localconfig", false);
	}
	
	public synchronized static StandbySocketPoolController getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new StandbySocketPoolController();
		}
		return theInstance;
	}

	private StandbySocketPoolController()
	{
		super("Standby Pool");
	}

	@Override
	protected boolean isPoolNeeded()
	{
		License lic = SystemBean.getInstance().getLicense();
		return lic.isStandbyServer();
	}

	@Override
	protected SettingSemicolonList getURLList() {
		return (SettingSemicolonList)SystemBean.getInstance().getSettings("calls").get("calls.primary");
	}

	@Override
	protected SocketThread getNewThread(String url)
	{
		return new StandbyThread(url);
	}

	@Override
	protected String getLinkType()
	{
		return "link.type.primary";
	}

	/**
	 * Tell the system whether any link to the primary is up.
	 */
	public void reportStatus() {
		boolean linkup = false;
		synchronized (threads) {
			for (int i = 0 ; i < threads.size() ; i++) {
				SocketThread t = threads.get(i);
				// Stops at the first link found up; one up link is enough.
				if (t.getSocketHelper().isLinkUp()) {
					linkup = true;
					log.debug("Link " + i + " is up");
					break;
				}
			}
		}
		// Tell the system
		SystemBean.getInstance().setPrimaryLinkUp(linkup);
	}

	/**
	 * Tell the system whether any link is still trying to connect to the primary.
	 */
	public void reportTrying() {
		boolean trying = false;
		synchronized (threads) {
			for (SocketThread thread : threads) {
				// The cast holds because getNewThread only ever creates StandbyThread.
				StandbyThread t = (StandbyThread)thread;
				if (t.isTrying()) {
					trying = true;
					break;
				}
			}
		}
		// Tell the system
		SystemBean.getInstance().setTryingLink(trying);
	}

	/**
	 * Use the command just obtained from the primary recorder
	 * to set up the various ports and recordings pools as it
	 * says to.
	 * @param command
	 */
	public synchronized void applyConfig(SocketThread thread, String command) {
		// Skip a repeat of the last config, or any config when configured locally
		if ((lastconfig != null && lastconfig.equalsIgnoreCase(command)) || isLocallyConfigured()) {
			log.debug("Same config again or locally configured");
			return;
		}
		// Or if we are still processing a config
		else if (applyingconfig) {
			log.info("Still applying previous config changes");
			return;
		}

		// Cleared by the CONFIG thread that refreshPool starts, or below when no pool
		// is refreshed.
		applyingconfig = true; 
		boolean refreshed = false;

		// Apply the license from this config
		ArrayList<LicToken> tokens = SystemBean.getInstance().getLicense().getOrderedTokens();
		for (LicToken token : tokens) {
			try {
				String val = thread.getSocketHelper().getDelimitedField(PARAM_LICTOKEN, thread.getSocketHelper().getLastDelimiter());
				// The value is still read for servertype so the remaining fields stay aligned with
				// the token order; only its stored value is left alone.
				if (!token.getKey().equalsIgnoreCase("servertype")) {
					token.setValue(Integer.parseInt(val));
				}
			} catch (JspException e) {
				log.error("JspException parsing token value");
			} catch (NumberFormatException e) {
				log.error("NumberFormatException parsing token value");
			}
		}

		// Then apply any port recording pools
		SystemBean sys = SystemBean.getInstance();
		String nextpool;
		while ((nextpool = thread.getSocketHelper().getDelimitedField(PARAM_POOL, thread.getSocketHelper().getLastDelimiter())) != null)
		{
			// Start with the switch's own station pool
			StnPool pool = sys.getSysSwitch().getUseStns();
			PortMode pm = null;
			// Any other pool belongs to a port pool, so look that up
			if (!nextpool.equals(pool.getName())) {
				PortPools pools = sys.getRecorder().getPortPools();
				int i = 0;
				// Search for a matching pool
				for (i = 0 ; i < pools.size() ; i++)
				{
					pm = pools.getLogicallyOrdered(i);
					pool = pm.getStnPool();
					if (nextpool.equals(pool.getName()))
						break;
				}
				if (i >= pools.size())
				{
					Alarms.generateAlarm("Unrecognized station pool from primary ",
							3,
							nextpool,
							null);
					// The pool's settings and station ranges are not read here, so any fields that
					// follow for it stay in the stream.
					pool = null;
				}
				else
				{
					// Use the settings as they come from the primary
					Settings ss = pm.getSettings();
					// One VALUE field is read per local setting, in the pool's own setting order,
					// whether or not it differs.
					for (Setting s : ss)
					{
						String onwirevalue = thread.getSocketHelper().getDelimitedField(PARAM_SETTING, thread.getSocketHelper().getLastDelimiter());
						String localvalue = s.getDBString();
						if ((onwirevalue != null && !onwirevalue.equals(localvalue)) ||
								onwirevalue == null && localvalue != null)
						{
							// The primary's value is loaded only to capture its raw form; the
							// local value is then put back so that setRawValue sees a real change
							// from it.
							s.setFromDBString(onwirevalue);
							// Keep the raw form of the primary's value
							String newvalue = s.getRawValue();
							// Put the local value back
							s.setFromDBString(localvalue);
							// Then set the primary's value as a proper change
							s.setRawValue(newvalue, null);
						}
					}
				}
			}
			
			if (pool != null)
			{
				refreshed = true;
				refreshPool(pool, pm, thread, nextpool);
			}
		}
		if (!refreshed) {
			applyingconfig = false;
		}
		// Recorded even if parts failed, so an identical command later is skipped rather than
		// retried.
		lastconfig = command;
	}

	/**
	 * Take the given recording pool and change the station ranges for it based on the
	 * station ranges the primary says it needs
	 * @param pool
	 * @param nextpool
	 */
	@SuppressWarnings("deprecation")
	private void refreshPool(StnPool pool, final PortMode pm, SocketThread thread, final String nextpool) {
		final HashMap<String, StnRange> newstnranges = new HashMap<String, StnRange>();
		final HashMap<String, StnRange> oldstnranges = new HashMap<String, StnRange>();
		for (StnRange rng : pool.getStnRanges())
		{
			oldstnranges.put(rng.getName(), rng);
		}
		// Loop for the ranges it wants in this pool
		while (thread.getSocketHelper().isNextDelimitedField(PARAM_STNS, thread.getSocketHelper().getLastDelimiter())) {
			String stns = thread.getSocketHelper().getDelimitedField(PARAM_STNS, thread.getSocketHelper().getLastDelimiter());
			String comment = thread.getSocketHelper().getDelimitedField(PARAM_COMMENT, thread.getSocketHelper().getLastDelimiter());

			try {
				StnRange rng = StnRange.GetInstance(pool.getStnrangeclass());
				rng.init(null, stns, comment);
				// Is this one we have already?
				StnRange old = oldstnranges.remove(rng.getName());
				if (old == null)
				{
					log.debug("Will add " + stns + " to station pool '" + nextpool + "'");
					newstnranges.put(rng.getName(), rng);
				}
				else {
					log.debug("Refreshing " + stns + " in station pool '" + nextpool + "'");
					// Yes, so keep using the existing range
					rng = old;
					// If the comment has changed
					String oldcomment = old.getComment();
					// A null comment and an empty one count as the same, so neither alone causes
					// an update.
					if (oldcomment == null)
						oldcomment = "";
					if (comment == null)
						comment = "";
					if (!comment.equals(oldcomment)) {
						rng.setComment(comment);
					}
				}
				Settings ss = rng.getSettings();
				// Set up the settings for this range according to what the primary
				// says it should be
				for (Setting s : ss)
				{
					String rawvalue = thread.getSocketHelper().getDelimitedField(PARAM_SETTING, thread.getSocketHelper().getLastDelimiter());
					s.setRawValue(rawvalue, null);
				}
			} catch (Exception e) {
				// Any failure drops just this range; the loop goes on with the next STNS field,
				// though unread VALUE fields for this range are left in the stream.
				Alarms.generateAlarm("alarms.standby.invalidstns", 2, nextpool, stns);
			}
		}

		// Adding and removing ranges runs on its own thread so applyConfig returns and the CONFIG
		// command can be confirmed without waiting.
		Thread child = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Remove whatever is left in the old list, now if active,
					// otherwise from the pool only
					for (String rngname : oldstnranges.keySet())
					{
						StnRange rng = oldstnranges.get(rngname);
						log.debug("Removing " + rngname + " from station pool '" + nextpool + "'");
						// While standby, only the pool's list changes; when active, or for a pool
						// named "conferenced...", the change goes through the port mode at once if there is one.
						boolean applyitnow = pm != null && (SystemBean.getInstance().isActive() || pool.getName().startsWith("conferenced"));
						if (applyitnow)
						{
							pm.removeStnRange(rng.getBase(), rng.getNumdigits(), null);
						}
						else
						{
							pool.removeStnRange(rng.getBase(), rng.getNumdigits());
						}
					}
					// And add anything new the same way
					for (String rngname : newstnranges.keySet())
					{
						boolean applyitnow = pm != null && (SystemBean.getInstance().isActive() || pool.getName().startsWith("conferenced"));
						StnRange rng = newstnranges.get(rngname);
						log.debug("Adding " + rngname + " to station pool '" + nextpool + "'");
						if (applyitnow)
						{
							pm.addStnRange(rng, null);
						}
						else
						{
							pool.addStnRange(rng);
						}
					}
				}
				catch (Exception e)
				{
					log.error("Exception updating pools", e);
				}
				finally
				{
					// Lets the next config in once the pool changes finish, whether they succeeded
					// or not.
					applyingconfig = false;
				}
			}}, "CONFIG");
		child.setDaemon(true);
		child.start();
	}

	@Override
	protected int getDefaultPort()
	{
		return 1414;
	}
}
