/*
 * Keeps one JTAPI provider connected to the TSAPI service named in the switch settings, and holds
 * the shared registry of address observers, call observers and agent/station locations that other
 * recording classes update through this singleton. The run loop ticks once a second. Once the
 * conferenced port mode is known, it refreshes the SSC pool and drops the provider when it goes
 * out of service or when the service setting changes. It then reconnects after a delay by
 * rewriting tsapi.pro and trying each configured service in turn. While the link is up it
 * refreshes VDN tracking and retries ripe NullObservers one at a time. Login, logoff, skill and
 * range calls swap AddressObservers and NullObservers in the map under globallock, and conference
 * requests run as retried jobs on their own queue.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.avaya.jtapi.tsapi.LucentV5Call;
import com.avaya.jtapi.tsapi.TsapiInvalidPartyException;
import com.avaya.jtapi.tsapi.TsapiInvalidStateException;
import com.avaya.jtapi.tsapi.TsapiMethodNotSupportedException;
import com.avaya.jtapi.tsapi.TsapiPlatformException;
import com.avaya.jtapi.tsapi.TsapiPrivilegeViolationException;
import com.avaya.jtapi.tsapi.TsapiResourceUnavailableException;
import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.ConfStnRange;
import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.engine.EQConnectThread;
import com.velvorix.cscm.engine.LinkStatus;
import com.velvorix.cscm.recording.ConfRecSPOwner;
import com.velvorix.cscm.recording.DumbSPOwner;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.QueuedJobThreadPool;
import com.velvorix.threads.WatchedThread;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.telephony.Address;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.JtapiPeer;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.JtapiPeerUnavailableException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.Provider;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.TerminalConnection;
import javax.telephony.callcenter.ACDAddress;
import javax.telephony.callcontrol.CallControlConnection;
import javax.telephony.callcontrol.CallControlTerminalConnection;

import org.apache.log4j.Logger;

public class JTAPIThread extends WatchedThread
{

    /**
     * Component name
     */
    public static final String JTAPITHREAD = "JTAPIThread";
    
    private static Logger log = Logger.getLogger(JTAPIThread.class);
    
    /**
     * JTAPI provider alarms
     */
    public static final String JTAPI_INVALID_PARAMS = "alarms.jtapi.invalidparams";
    /**
     * The backlog alarm is raised when a queued conference job starts more than 15000 ms after it
     * was queued, and cleared by the next job that starts in time.
     */
    public static final String JTAPI_BACKLOG="alarms.jtapi.backlogged";
    public static final String JTAPI_ERR="alarms.jtapi.error";
    public static final String JTAPI_OOS="alarms.jtapi.outofservice";
    public static final String JTAPI_SHUTDOWN="alarms.jtapi.shutdown";
    public static final String JTAPI_OBSENDED="alarms.jtapi.observationended";
    public static final String JTAPI_PROVIDEROK="alarms.jtapi.providerok";
    public static final String JTAPI_CONFIG_CHANGED="alarms.jtapi.configchanged";;
    
    

    /**
     * Bounds the UCID read loop in triggerRecording, which sleeps 100 ms after each failed read,
     * so 20 tries cost at least 2000 ms, all spent holding globallock.
     */
    private static int MAX_TRIES=20;
    
    /**
     * Created on first use by getInstance and never replaced.
     */
    private static JTAPIThread theInstance;
    /**
     * Cached by getPm on the first non-null lookup and never looked up again after that.
     */
    private static PortMode pm=null;
    /**
     * Null whenever there is no connection; only run assigns a new provider, and run and
     * dropProvider clear it, so readers must expect null between a disconnect and the next
     * successful connect.
     */
    private static JtapiProvider provider = null;
    /**
     * The entry of switch.tsapiservice that produced the current provider; it is reported by
     * getLinks and alarms and is cleared when the setting changes.
     */
    private String service;
    /**
     * Returns the current provider or null; the value can change at any tick of the run loop.
     */
    public static Provider getProvider()
    {
        return provider;
    }
    /**
     * Set to true only as the run loop exits, just before the provider is shut down.
     */
    private static boolean isdying=false;
    public static boolean isDying()
    {
        return isdying;
    }
    
    /**
     * Guards addressobservers, callobservers, agentlocations and stationoccupants; every change to
     * these maps in this class is made while holding it.
     */
    private static final Object globallock= new Object();
    
    /**
     * The raw switch.tsapiservice value seen on the previous tick; a difference from the current
     * value drops the provider so the next pass reconnects with the new services.
     */
    private String lastUsedSetting;
    
    /**
     * Kept across reconnects so the peer is loaded only once, and cleared when the service setting
     * changes.
     */
    private JtapiPeer jtapipeer=null;

    

    /**
     * Global list of observers for each port/agent
     */
    private static HashMap<String, Observer> addressobservers = new LinkedHashMap<String, Observer>(100, .75f,false);
    
    /**
     * Global list of call observers
     */
    private static HashMap<LucentV5Call, CallObserver> callobservers = new HashMap<LucentV5Call, CallObserver>();
    
    
    /**
     * Agent ID to the party at the agent's station; the same RecordingParty object is also stored
     * in stationoccupants under its station number.
     */
    private final HashMap<String, RecordingParty> agentlocations = new HashMap<String, RecordingParty>();
    
    /**
     * Station number to the party logged in there; kept in step with agentlocations by the login
     * and logoff methods.
     */
    private final HashMap<String, RecordingParty> stationoccupants = new HashMap<String, RecordingParty>();
    
    /** Lits of agent timed ranges
     * 
     */
    private final static StnPool agentrngs=new StnPool(null, "ConfStnRange");
    
    /**
     * Refreshed on every tick while the link is up, and force-refreshed whenever a new provider is
     * created.
     */
    private final VdnTracker vdntracker = new VdnTracker();
    
    /**
     * Return text overview of internals 
     * @return
     */
    public static String getCounts()
    {
        // Calls getInstance, so it builds the singleton if none exists yet; the map sizes are read
        // without taking globallock.
        return "JTAPIThread: addressobservers x "+addressobservers.size()
        +", callobservers x "+callobservers.size()
        +", agentlocations x "
        +getInstance().agentlocations.size()
        +", stationoccupants x "
        +getInstance().stationoccupants.size();
    }
    
    /**
     * Receives call events from JTAPI threads and queues them for processing on other threads
     */
    private static QueuedJobThreadPool eventq = new QueuedJobThreadPool("queue.name.jtapicallevents", 2000L);
    
    /**
     * Background jobs, eg shutting down addressobservers that are blocking
     */
    private static QueuedJobThreadPool backgroundq = new QueuedJobThreadPool("queue.name.jtapibackground", 600000L);
    
    /**
     * Outgoing conference commands
     */
    private static QueuedJobThreadPool conferenceq = new QueuedJobThreadPool("queue.name.jtapiconf", 2000L, 5, 20);
    
    /**
     * single active Port mode
     * 
     * @return Returns the pm.
     */
    public PortMode getPm()
    {
        // Stays null until the recorder exists; run skips all work while it is null, so nothing
        // connects before the conferenced pool is available.
        if (pm==null)
        {
            Recorder rec = SystemBean.getInstance().getRecorder();
            if (rec!=null)
            {
                // Takes the port pool registered under "conferenced"; its settings supply the beep
                // mode and the VDN list.
                pm = rec.getPortPools().get("conferenced");
            }
        }
        return pm;
    }

    /**
     * Return existing or create new singleton instance
     * 
     * @return singleton
     */
    public static synchronized JTAPIThread getInstance()
    {
        // The method is synchronized, so two threads calling at the same time still get a single
        // instance.
        if (theInstance == null)
        {
            theInstance = new JTAPIThread();
        }
        return theInstance;
    }

    
    /**
     * Each pass sleeps one second, then works through these steps: detect a lost provider, detect
     * a changed service setting, reconnect if needed, then refresh VDNs and retry ripe observers
     * while the link is up.
     */
    public void run()
    {
        log.info(JTAPITHREAD+" started");
        while (!isExitRequested())
        {
            try
            {
                // An interrupt only shortens this sleep; the exit flag is what ends the loop.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                /* ignore */
            }
            // Checked again after the sleep so that a shutdown request does not start a reconnect.
            if (isExitRequested())
            {
                continue;
            }
            if (getPm()==null)
            {
                /* not got single active port yet */
                continue;
            }
            // Runs every tick once the port mode exists, whether or not JTAPI is connected.
            SSCPool.getInstance().refreshPool();
            // The shutdown reason is read before the provider reference is dropped, and setStatus
            // raises the error alarm with that reason as its text.
            if (provider!=null && !provider.isInService())
            {
                /* caught the Provider "maintbusy" or "out of service" events */
                int shutdownreason=provider.getShutdownreason();
                provider=null;
                setStatus(Integer.toString(shutdownreason));
            }
            Settings switchSettings = SystemBean.getInstance().getSysSwitch().getSettings();
            SettingSemicolonList config = (SettingSemicolonList)switchSettings.get("switch.tsapiservice");
            // On the first pass lastUsedSetting is null, so nothing is dropped; after that, any
            // change in the raw text drops the provider and clears the peer and service so the
            // next connect starts fresh.
            if (lastUsedSetting!=null && !lastUsedSetting.equals(config.getRawValue()))
            {
                dropProvider(JTAPIThread.JTAPI_CONFIG_CHANGED); 
                jtapipeer=null;
                service=null;
            }
            lastUsedSetting=config.getRawValue();
            // A blank service setting means JTAPI is not wanted, so no connection is attempted.
            if (lastUsedSetting.trim().length()==0)
            {
                continue;
            }
            
            if (provider==null)
            {
                // Waits jtapi.connecttimeout seconds (default 30) before every connect attempt,
                // checking the exit flag once a second; with the default, a lost link is retried
                // about 30 s after the tick that noticed it, and each failed attempt waits again.
                int n = CSCMProperties.getInt("jtapi.connecttimeout",30);
                while (n-- > 0 && !isExitRequested())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        /* ignore */
                    }
                }
                if (isExitRequested())
                {
                    continue;
                }
                
                /* Create tsapi.pro from settings */
                makeTsapi_pro();
                
                /* Get the JTAPI peer */
                if (jtapipeer==null)
                {
                    try
                    {
                        // The peer is loaded by class name through JtapiPeerFactory, and its
                        // services are logged to help match them against the configured list.
                        jtapipeer = JtapiPeerFactory.getJtapiPeer("com.avaya.jtapi.tsapi.TsapiPeer");
                        String[] services=jtapipeer.getServices();
                        if (services!=null)
                        {
                            for (String s : services)
                            {
                                log.info("JTAPI Services Available="+s);
                            }
                        }
                    }
                    catch (JtapiPeerUnavailableException jpue)
                    {
                        // Leaving provider null makes the next tick wait the connect delay again
                        // and retry.
                        log.error("JTAPI Peer Unavailable "+jpue.getMessage());
                        /* The service is definitely required now */
                        setStatus(jpue.getMessage());
                        continue;
                    }
                }
                // Services are tried in configuration order and the first that connects is kept.
                String[] services=config.getEntries();
                String username=switchSettings.get("switch.tsapiusername").getRawValue();
                String passwd=switchSettings.get("switch.tsapipassword").getRawValue();
                // Missing credentials raise the invalid-parameters alarm and skip this attempt;
                // the check repeats after each connect delay until they are set.
                if (username.length()==0 || passwd.length()==0)
                {
                    Alarms.addFiltered(3, JTAPI_INVALID_PARAMS, JTAPI_INVALID_PARAMS,"", null);
                    continue;
                }

                /* Try to login to each type JTAPI service in turn */
                for (String s : services)
                {
                    // Each attempt uses a string of the form service;login=user;passwd=password.
                    StringBuffer conn= new StringBuffer(s);
                    conn.append(";login=").append(username).append(";passwd=").append(passwd);
                    try
                    {
                        // If the constructor throws, provider keeps the null it had on entry to
                        // this branch, so the loop moves on to the next service.
                        provider = new JtapiProvider(jtapipeer, conn.toString());
                        // Makes the VDN tracker rebuild its state against the new provider on the
                        // next refresh.
                        vdntracker.forceRefresh();
                    }
                    catch (Exception e)
                    {
                        log.warn("Exception creating JTAPI provider [" + service + "] " + e.getMessage());
                        // A per-service alarm keyed by jtapi.noconnect plus the service entry, so
                        // each failing service shows separately.
                        Alarms.addFiltered(1, "jtapi.noconnect."+s, JTAPI_ERR, s, e.getMessage());
                    }
                    if (provider != null)
                    {
                        /* Victory! */
                        service=s;
                        break;
                    }
                }

                // The overall error alarm is raised only when no service connected, and cleared
                // with the provider-ok message as soon as one does.
                if (provider == null)
                {
                    Alarms.addFiltered(3, JTAPI_ERR, JTAPI_ERR, config.getRawValue(), "");
                }
                else
                {
                    Alarms.clearFiltered(JTAPI_ERR, JTAPI_PROVIDEROK, service, null);
                }
                // The viability flag follows connection success only when jtapi.required is true,
                // which is the default.
                if (CSCMProperties.getBoolean("jtapi.required", true))
                {
                    SystemBean.getInstance().setViable(64, provider != null);
                }
            }

            // The provider may have been created above but not yet be in service; isLinkUp checks
            // both.
            if (isLinkUp())
            {
                // The VDN list comes from the conferenced port mode settings.
                vdntracker.refresh((SettingSemicolonList) pm.getSettings().get("conferenced.vdns"), provider);
                
                /* see if anything ended with too long for retry timeout and now needs retrying */
                do {
                    // Each pass picks the first ripe NullObserver under the lock, then calls
                    // addObserver outside it because that call talks to the provider. The loop
                    // stops when none is ripe, when a retry falls back to a NullObserver, on exit,
                    // or when the link drops. For example, with ripe entries A, B and C, if A
                    // succeeds and B fails, C waits for the next tick.
                    Observer obstotry = null;
         
                    synchronized (globallock) {
                        try {
                            for (Iterator<String> iter = addressobservers.keySet().iterator(); iter.hasNext();)
                            {
                                String name = iter.next();
                                /* see if still there */
                                Observer obs = addressobservers.get(name);
                                if ((obs instanceof NullObserver) && ((NullObserver)obs).isRipe())
                                {
                                    obstotry=obs;
                                    break;
                                }
                            }
                        }
                        catch (ConcurrentModificationException cme)
                        {
                            // A concurrent change to the map only skips retries for this tick.
                            log.warn("CME!");
                            obstotry=null;
                        }
                    }
                    if (obstotry!=null)
                    {
                        // A null address name lets addObserver use the agent's current station, or
                        // the key itself.
                        if (!addObserver(obstotry.getName(), null, obstotry.getRng()) || isExitRequested() || !isLinkUp())
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                } while (true);
            }
        }
        log.info(JTAPITHREAD+" shutting down");
        // Flagged before shutdown so other code can tell the component is stopping.
        isdying=true;
        // The provider is shut down on a separate daemon thread so that a slow shutdown neither
        // delays this thread's exit nor keeps the JVM alive.
        Thread killer = new Thread(new Runnable() {  public void run() { if (provider!=null) provider.shutdown(); } }, "Killer");
        killer.setDaemon(true);
        killer.start();
        log.info(JTAPITHREAD+" exiting");
    }

    /**
     * Notifies AgentTracker first, then, under the lock, raises the alarm with the message, shuts
     * down the provider and turns each live observer into a NullObserver with the same range. The
     * run loop reconnects on a later tick because provider is now null.
     */
    public void dropProvider(String msg)
    {
        if (provider!=null)
        {
            AgentTracker.getInstance().lostAll();
            synchronized (globallock)
            {
                log.debug("I have the globallock b");
                // The replacements are collected in a separate map and added after the scan,
                // because putting into addressobservers while iterating its keys would break the
                // iterator.
                HashMap<String,Observer> newobs = new HashMap<String,Observer>();
                setStatus(msg);
                provider.shutdown();
                provider=null;
                for (Iterator<String> iter = addressobservers.keySet().iterator(); iter.hasNext();)
                {
                    String name = iter.next();
                    Observer w=addressobservers.get(name);
                    if (!(w instanceof NullObserver))
                    {
                        iter.remove();
                        w.shutdown();
                        newobs.put(name, getNullObserver(name, w.getRng()));
                    }
                }
                addressobservers.putAll(newobs);
            }
        }
    }

    /**
     * Does nothing once exit is requested, so a normal shutdown raises no error alarm.
     */
    private void setStatus(String msg)
    {
        if (!isExitRequested())
        {
            Alarms.addFiltered(3, JTAPI_ERR, JTAPI_ERR, service, msg);
            // Viability is cleared only when servers are configured and jtapi.required is true
            // (the default).
            if (isJTAPIConfigured() && CSCMProperties.getBoolean("jtapi.required", true))
            {
                SystemBean.getInstance().setViable(64, false);
            }
        }
    }

    /**
     * Reads switch.tsapiservers, the server list written into tsapi.pro, rather than the service
     * list used for login.
     */
    public boolean isJTAPIConfigured()
    {
        Settings ss = SystemBean.getInstance().getSysSwitch().getSettings();
        SettingSemicolonList servers=(SettingSemicolonList)ss.get("switch.tsapiservers");
        return servers.getNumEntries()>0 ;
    }

    /**
     * Agent has logged in at specified station
     * 
     * @param agent
     * @param station
     */
    public void agentLoggedIn(String agent, String station, String recordedSkill, ConfStnRange skillrng)
    {
        // The first locked block reconciles stale state: a repeat login at the same station only
        // updates skills and returns. A login at a new station clears the old location. Any other
        // agent still shown at the target station is logged off. EQConnectThread is told of each
        // logoff it implies.
        synchronized (globallock)
        {
            log.debug("I have the globallock c");
            log.debug("Agent " + agent + " logged in at " + station);
            RecordingParty oldparty=getAgentPartyByAgentID(agent);
            if (oldparty!=null)
            {
                // For example, agent 1001 already at station 5000 logging in again at 5000 with
                // skill S gets S added to its AddressObserver; without an observer it gets a new
                // one for S. Nothing else changes, and no logon event is sent.
                if (oldparty.getNumber().equals(station))
                {
                    /* probably a refresh as agent's skills have changed */
                    log.debug("Redundant login. Checking skills");
                    if (recordedSkill!=null && skillrng!=null)
                    {
                        Observer obs=addressobservers.get(agent);
                        if (obs!=null)
                        {
                            if (obs instanceof AddressObserver)
                            {
                                ((AddressObserver)obs).addSkill(recordedSkill);                            
                            }
                        }
                        else
                        {
                            // Called while holding globallock; Java monitors are reentrant, so
                            // addObserver's own locking nests inside this one.
                            addObserver(agent, station, skillrng);
                            Observer newobs = addressobservers.get(agent);
                            AddressObserver addrobs = (newobs instanceof AddressObserver) ? (AddressObserver)newobs : null;
                            if (addrobs==null)
                            {
                                log.warn("No new AddressObserver for "+agent); 
                            }
                            else
                            {
                                // Marked as not wanted for the station, so its need rests on
                                // skills; removeSkill and removeStnRange drop an AddressObserver
                                // once isNeeded reports false.
                                addrobs.setStationWanted(false);
                                addrobs.addSkill(recordedSkill);
                            }
                        }
                    }
                    return;
                }
                // The agent moved without a logoff, so the old station mapping is removed and a
                // logoff for the old station is reported before the new login is recorded.
                log.warn("Previous agent location for "+agent+" still shown as "+oldparty.getNumber()+" when now logged in at "+station);
                agentlocations.remove(agent);
                stationoccupants.remove(oldparty.getNumber());
                EQConnectThread.getInstance().onAgentLogOff(agent, oldparty.getNumber());
            }
            // Another agent may still be shown at this station; that agent is logged off so the
            // station has one occupant.
            oldparty=getAgentPartyByStation(station);
            if (oldparty!=null)
            {
                log.debug("Previous agent at "+station+" still shown as "+oldparty.getAgentId()+" when "+agent+" now logged in!");
                agentlocations.remove(oldparty.getAgentId());
                stationoccupants.remove(station);
                EQConnectThread.getInstance().onAgentLogOff(oldparty.getAgentId(), station);
            }
        }
        // The directory names for station and agent are looked up here, between the two locked
        // blocks.
        RecordingParty agentparty =
            new RecordingParty(station, DirectoryLookup.getDirName(station));
        agentparty.setAgentId(agent);
        agentparty.setAgentName(DirectoryLookup.getDirName(agent));
        Observer oldobs;
        synchronized (globallock)
        {
            log.debug("I have the globallock c2");
            // Both maps point to the same party object, so a name filled in later through one map
            // shows through the other.
            agentlocations.put(agent, agentparty);
            stationoccupants.put(station, agentparty);
            /* replace any existing observer for the agent */
            oldobs=addressobservers.remove(agent);
        }
        // An existing observer for the agent is shut down and rebuilt, so that it watches the
        // agent's new station. It leaves the map first, as in makeNullObserver, so that its
        // shutdown (lostObserver) does not build a second observer that nothing would shut down.
        if (oldobs!=null)
        {
            oldobs.shutdown();
            // The rebuilt observer keeps the old observer's range; addObserver finds the new
            // station through the agentlocations entry just written.
            ConfStnRange rng=oldobs.getRng();
            addObserver(agent, station, rng);
            // The range goes into agentrngs, which addObserver checks with overlaps before it
            // builds an AddressObserver for a station.
            agentrngs.addStnRange(rng);
        }
        else if (recordedSkill!=null && skillrng!=null)
        {
            /* Have not got observer for the agent or the station. Maybe we need a new one for the skill */
            addObserver(agent, station, skillrng);
            // addObserver may have removed the entry (ACD address) or stored a NullObserver, so
            // the result is checked before it is used as an AddressObserver.
            Observer newobs = addressobservers.get(agent);
            AddressObserver addrobs = (newobs instanceof AddressObserver) ? (AddressObserver)newobs : null;
            if (addrobs==null)
            {
                log.warn("No AddressObserver for "+agent); 
            }
            else
            {
                addrobs.setStationWanted(false);
                addrobs.addSkill(recordedSkill);
            }
        }
        // Sent for every login that is not a redundant repeat, after the maps and observers are
        // updated.
        EQConnectThread.getInstance().onAgentLogOn(agent,station);
    }
    
    /**
     * Agent has logged off at specified station
     * 
     * @param agent
     * @param station
     */
    public void agentLoggedOff(String agent, String station)
    {
        // Clears both maps and reports logoffs, handling the case where the maps disagree with the
        // station given. For example, if agent 1001 was recorded at 5000 but logs off from 5001,
        // the 5000 occupant entry is removed, and any other agent shown at 5001 is logged off too.
        synchronized (globallock)
        {
            log.debug("I have the globallock d");
            log.debug("Agent " + agent + " logged off");
            RecordingParty pty=agentlocations.remove(agent);
            if (pty!=null)
            {
                if (!pty.getNumber().equals(station))
                {
                    log.warn("Thought agent "+agent+" was at station "+ pty.getNumber());
                    stationoccupants.remove(pty.getNumber());
                }
                EQConnectThread.getInstance().onAgentLogOff(agent,station);
                
            }
            pty=stationoccupants.remove(station);
            if (pty!=null && !pty.getAgentId().equals(agent))
            {
                log.warn("Thought agent "+pty.getAgentId()+" was logged on at "+station);
                agentlocations.remove(pty.getAgentId());
                EQConnectThread.getInstance().onAgentLogOff(pty.getAgentId(),station);
            }
        }
        // Done after the lock is released so the observer shutdown does not hold globallock.
        makeNullObserver(agent);
    }
    
    /**
     * Replays a logon event for every known agent at its recorded station; EQConnectThread is
     * called while globallock is held.
     */
    public void refreshAgentStates()
    {
        synchronized(globallock)
        {
            log.debug("I have the globallock X");
            for (String key : agentlocations.keySet())
            {
                RecordingParty party = agentlocations.get(key);
                EQConnectThread.getInstance().onAgentLogOn(key, party.getNumber());
            }
        }
    }

    /**
     * Remove a recorded skill and any address observers that are no longer needed
     * @param skill
     */
    public void removeSkill(String skill)
    {
        // Removes the skill from every AddressObserver, then removes and shuts down those that are
        // no longer needed. Keys are collected first and removed in a second loop so the map is
        // not changed during the scan. NullObservers are not touched, and shutdown happens while
        // globallock is held.
        synchronized (globallock)
        {
            log.debug("I have the globallock x");
            Set<String> removed = new HashSet<String>();
            Set<AddressObserver> toberemoved = new HashSet<AddressObserver>();
            for (Iterator<String> iter = addressobservers.keySet().iterator(); iter.hasNext();)
            {
                String address = iter.next();
                Observer obs = addressobservers.get(address);
                if (obs instanceof AddressObserver)
                {
                    AddressObserver addrobs = (AddressObserver) obs;
                    addrobs.removeSkill(skill);
                    if (!addrobs.isNeeded())
                    {
                        removed.add(address);
                        toberemoved.add(addrobs);
                    }
                }
            }
            for (Iterator<String> iter = removed.iterator(); iter.hasNext();)
            {
                String item = iter.next();
                addressobservers.remove(item);
            }
            for (Iterator<AddressObserver> iter = toberemoved.iterator(); iter.hasNext();)
            {
                Observer obs = (Observer)iter.next();
                obs.shutdown();
            }
        }
    }

    /**
     * Controlled destruction of a possible normal observer
     * @param name
     */
    private void makeNullObserver(String name)
    {
        // A live observer leaves the map before its shutdown, so a lostObserver call made during
        // shutdown finds no entry and builds nothing; the NullObserver is put in afterwards. An
        // existing NullObserver stays in the map but is still shut down.
        Observer oldobs;
        synchronized (globallock)
        {
            log.debug("I have the globallock e");
            oldobs=addressobservers.get(name);
            if (oldobs!=null && !(oldobs instanceof NullObserver))
            {
                addressobservers.remove(name);
            }
            
        }
        /* from hereon, do not block other threads trying to add */
        if (oldobs!=null)
        {
            oldobs.shutdown();
            if (!(oldobs instanceof NullObserver))
            {
                synchronized (globallock)
                {
                    log.debug("I have the globallock e2");
                    // The placeholder keeps the old observer's range so a later retry can watch
                    // the same range again.
                    addressobservers.put(name, getNullObserver(name, oldobs.getRng()));
                }
            }
        }
    }

    /**
     * Creates new observer and puts it in the list, overwriting any existing one
     * @param name
     */
    private boolean addObserver(String name, String addressname, ConfStnRange rng)
    {
        /* Try to create a new observer */
        Observer newobs=null;
        // Returns true only when an ACD address's skill was registered or a live observer was
        // stored; returns false when it falls back to a NullObserver or AgentTracker refuses the
        // skill.
        LucentAddress address=null;
        try
        {
            // The address defaults to the key, but a logged-in agent is watched at its current
            // station; for example key 1001 with agent 1001 at 5000 watches address 5000.
            if (addressname==null)
            {
               addressname=name;
            }
            RecordingParty party = getAgentPartyByAgentID(name);
            if (party != null)
            {
                addressname = party.getNumber();
            }
            // While the link is down the code goes straight to storing a NullObserver for a later
            // retry.
            if (isLinkUp())
            {
                address=(LucentAddress)provider.getAddress(addressname);
                // ACD addresses are not watched here: the skill is registered with AgentTracker
                // and the map entry is removed. If AgentTracker refuses, the method returns false
                // and leaves the map unchanged.
                if (address instanceof ACDAddress)
                {
                    if (!AgentTracker.getInstance().addRecordedSkill(address, rng))
                    {
                        return false;
                    }
                    synchronized (globallock)
                    {
                        log.debug("I have the globallock z1");
                        addressobservers.remove(name);
                    }
                    return true;
                }
                /* see if station in a range that we record all agents at */
                StnRange tmprng = new StnRange();
                // A one-station range built from the address so it can be tested against
                // agentrngs.
                tmprng.init(null, addressname, null);
                // A station inside agentrngs gets no AddressObserver and falls through to a
                // NullObserver.
                if (!agentrngs.overlaps(tmprng))
                {
                    /* no - so maybe we can watch the agent at this address */
                    newobs = new AddressObserver(name, address, rng);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while looking up the address or building the observer is logged at info
            // level and ends in a NullObserver.
            log.info(
                "Cannot get observer on " + name + " at " + addressname + ": " + e.getMessage());
        }
        /* Watch for calls if it fails */
        if (newobs == null)
        {
            newobs = getNullObserver(name, rng);
        }
        log.debug("Watching address " + name + " with observer of type " + newobs.getClass());
        synchronized (globallock)
        {
            log.debug("I have the globallock e");
            // Removing before putting moves the key to the end of the map's insertion order.
            if (addressobservers.remove(name)==null)
            {
                log.debug("Addressobserver for " + name + " was not present in list");
            }
            addressobservers.put(name, newobs);
        }
        return !(newobs instanceof NullObserver);
    }

    /**
     * Returns null if the NullObserver constructor throws.
     */
    private NullObserver getNullObserver(String name, ConfStnRange rng)
    {
        try
        {
            return new NullObserver(name, null, rng);
        }
        catch (Exception nullexception)
        {
            log.error("NullObserver constructor threw " + nullexception.getMessage());
            return null;
        }
    }

    /**
     * @param rng
     */
    public void addStnRange(ConfStnRange rng)
    {
        // Every station in the range gets a NullObserver marked ripe, so the run loop's retry pass
        // tries to build real observers on the next tick while the link is up. A key already owned
        // by this same range object, compared by identity, is left alone; one owned by another
        // range is shut down and replaced.
        synchronized (globallock)
        {
            log.debug("I have the globallock f");
            log.debug("Adding range " + rng.getName() + " to conferenced mode");
            for (int n = 0; n < rng.size(); n++)
            {
                String name = rng.getNthString(n);
                Observer oldobs=addressobservers.get(name);
                if (oldobs!=null && oldobs.getRng()==rng)
                {
                    /* got this already for this range. ignore */
                    log.info("Already have "+name+" in addressobserver map.");
                }
                else
                {
                    if (oldobs!=null)
                    {
                        log.warn("Already have "+name+" in addressobserver map for different range. Replacing.");
                        oldobs.shutdown();
                    }
                    NullObserver newobs = getNullObserver(name,rng);
                    // Marked ripe at once so the retry pass picks it up without waiting.
                    newobs.setRipe();
                    addressobservers.put(name,newobs);
                }
            }
        }
    }

    /**
     * @param agent
     * @param stn
     */
    public boolean isRecorded(String agent, String stn)
    {
        // Counts NullObservers too, so true means the agent or station is in the map, not that a
        // live observer exists.
        synchronized (globallock)
        {
            return addressobservers.containsKey(agent) || addressobservers.containsKey(stn);
        }
    }

    /**
     * 
     * @param agentid
     * @return party for specified agent
     */
    public RecordingParty getAgentPartyByAgentID(String agentid)
    {
        // Returns the shared party object, not a copy, so changes to it are seen through both
        // maps.
        synchronized (globallock)
        {
            log.debug("I have the globallock g");
            return agentlocations.get(agentid);
        }
    }

    /**
     * 
     * @param station
     * @return party for agent logged in at specified station
     */
    public RecordingParty getAgentPartyByStation(String station)
    {
        synchronized (globallock)
        {
            log.debug("I have the globallock h");
            RecordingParty agent = stationoccupants.get(station);
            // A missing agent name is filled in from the directory here; this changes the shared
            // party object.
            if (agent!=null && (agent.getAgentName()==null || agent.getAgentName().length()==0))
            {
                log.debug("Agent with no name!");
                agent.setAgentName(DirectoryLookup.getDirName(agent.getAgentId()));
            }
            return agent;
        }
    }

    /**
     * Handles each station in the range by type. An AddressObserver no longer needed is removed
     * and shut down on the background queue, so the lock is not held during that shutdown. A
     * NullObserver is removed and shut down inline. A station with no entry is handed to
     * AgentTracker, which matches the ACD path in addObserver that leaves no map entry.
     */
    public void removeStnRange(StnRange rng)
    {
        synchronized (globallock)
        {
            log.debug("I have the globallock i");
            log.debug("Removing range " + rng.getName() + " from conferenced mode");
            for (int n = 0; n < rng.size(); n++)
            {
                final String name = rng.getNthString(n);

                final Object obj = addressobservers.get(name);
                if (obj!=null)
                {
                    if (obj instanceof AddressObserver)
                    {
                        AddressObserver addrobs = (AddressObserver)obj;
                        addrobs.setStationWanted(false);
                        if (!addrobs.isNeeded())
                        {
                        	addressobservers.remove(name);
                            backgroundq.spawn("Shutdown", new Runnable() {
                                public void run() 
                                {
                                    try 
                                    {
                                        ((AddressObserver)obj).shutdown();
                                    } 
                                    catch (Exception e) 
                                    {
                                        log.debug("Exception shutting down addressobserver: "+e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                    else if (obj instanceof NullObserver)
                    {
                        final NullObserver obs=(NullObserver)obj;
                        addressobservers.remove(name);
                        obs.shutdown();
                    }
                }
                else
                {
                    AgentTracker.getInstance().removeRecordedSkill(name);
                }
            }
        }
    }

    /**
     * Hands the job to the call-event queue, so JTAPI callback threads return without doing the
     * work themselves.
     */
    public void queueEvents(String name, Runnable r)
    {
        eventq.spawn(name,r);
    }

    /**
     * Talk/listen is on unless the port mode's beep mode is exactly "false". externalcontrol is
     * false, so the join is skipped later if the call has no observers.
     */
    public String conference(String sscportnum, LucentV5Call call, String target)
    {
        return conference(sscportnum, call, !pm.getBeepMode().equals("false"), target, false);
    }
    
    /**
     * First looks for a connection in the established state (or initiated/unknown when
     * jtapi.stateworkaround is true, the default) that has a talking terminal connection. If none
     * matches, it takes the first connection whose state is 51. It returns null once a join is
     * queued, "NO JTAPI" without a provider, or an error text.
     */
    public String conference(String sscportnum, String address, boolean talklisten)
    {
        String msg="Attempting to join "+sscportnum+" to call on "+address+"(active="+talklisten+"): ";
        if (provider==null)
        {
            return "NO JTAPI";
        }
        String err;
        try
        {
            Address addr = provider.getAddress(address);
            Connection[] conns = addr.getConnections();
            if (conns!=null)
            {
                for (Connection conn : conns)
                {
                    if (conn instanceof CallControlConnection)
                    {
                        CallControlConnection callctlconn = (CallControlConnection)conn;
                        int callControlState = callctlconn.getCallControlState();
                        /* 88 = established, 84 = initiated, 91 = unknown */
                        if (callControlState==88 || ((callControlState==84 || callControlState==91) && CSCMProperties.getBoolean("jtapi.stateworkaround", true)))
                        {
                            log.debug("CallControlState = Established or (initiated or unknown and workaround) "+callControlState);
                            TerminalConnection[] terms = callctlconn.getTerminalConnections();
                            if (terms!=null)
                            {
                                for (TerminalConnection term : terms)
                                {
                                    log.debug("Checking TerminalConnection ");
                                    if (term instanceof CallControlTerminalConnection)
                                    {
                                        CallControlTerminalConnection callctlterm = (CallControlTerminalConnection)term;
                                        if (callctlterm.getCallControlState()==98)
                                        {
                                            log.debug("Talking");
                                            /* Client has matching TerminalConnection in Talking state */
                                            return conference(sscportnum, (LucentV5Call)conn.getCall(), talklisten, address, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // guess we never found one
                for (Connection conn : conns)
                {
                    if (conn.getState()==51)
                    {
                        return conference(sscportnum, (LucentV5Call)conn.getCall(), talklisten, address, true);
                    }
                }
            }
            // Reached only when neither search found a connection.
            err="No active connection";
        }
        catch (InvalidArgumentException e)
        {
            err=msg+"Invalid Argument "+e.getMessage();
        }
        if (err!=null)
        {
            log.error(err);
        }
        return err;
    }
    
    /**
     * Sets the port's recording flag, then queues the join on conferenceq and returns null at
     * once, so null means queued, not joined. The flag is true unless the port is a ConfRecSPOwner
     * whose fallback is off.
     */
    private String conference(final String sscportnum, final LucentV5Call call, final boolean talklisten, final String target, final boolean externalcontrol)
    {
        final String msg = "Attempting to join " + sscportnum + " to call " + call.getUCID() + " (active="+talklisten+"): ";
        if (provider == null)
        {
            log.error("No JTAPI provider available");
            return "NO JTAPI";
        }
        final long timequeued= System.currentTimeMillis();
        DumbSPOwner spo = SSCPool.getInstance().getSSCPort(sscportnum);
        if (spo!=null)
        {
            spo.setRecording(!(spo instanceof ConfRecSPOwner) || ((ConfRecSPOwner)spo).getFallback());
        }
        else
        {
            log.debug("Not one of my ports. May be external control.");
        }
        conferenceq.spawn("Conference", new Runnable()
        {
            public void run()
            {
                if (System.currentTimeMillis()-timequeued>15000)
                {
                    Alarms.addFiltered(3, JTAPI_BACKLOG, JTAPI_BACKLOG, null, null);
                }
                else
                {
                    Alarms.clearFiltered(JTAPI_BACKLOG, "alarms.jtapi.backlogcleared", null, null);
                }
                // Runs up to jtapi.retries attempts (default 3) with jtapi.retrydelayms between
                // them (default 500). A failed attempt is followed by a sleep, so three failures
                // with the defaults sleep about 1500 ms in all. Both properties are read on every
                // pass.
                int attempt = 1;
                String err=null;
                while (attempt <= CSCMProperties.getInt("jtapi.retries", 3))
                {
                    err = tryonce(attempt++, externalcontrol);
                    if (err==null)
                    {
                        /* OK done! */
                        return;
                    }
                    // Retrying stops as soon as the port's state is no longer 3.
                    DumbSPOwner spo = SSCPool.getInstance().getSSCPort(sscportnum);
                    if (spo!=null)
                    {
                        int state=spo.getState();
                        if (state != 3)
                        {
                            log.info("Giving up as port is now in state "+state);
                            return;
                        }
                    }
                    try
                    {
                        /* wait between re-tries */
                        Thread.sleep(CSCMProperties.getInt("jtapi.retrydelayms", 500));
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // After the last attempt fails, the alarm carries the last error and the target,
                // and hanging up the port forces an event for it.
                Alarms.generateAlarm("alarms.jtapi.conffailed", 1, err+"/"+target, null);
                DumbSPOwner spo = SSCPool.getInstance().getSSCPort(sscportnum);
                if (spo!=null)
                {
                    /* hang up, forcing event */
                    spo.hangup();
                }
                else
                {
                    log.debug("Null dumbspowner. May be external control.");
                }
            }

            // Returns null, which the caller treats as done, when addParty succeeds, when the call
            // has no observers and this is not external control, when the link is down, or on an
            // invalid-party error; every other error returns its text so the caller retries.
            private String tryonce(int attempt, boolean externalcontrol)
            {

                String err=null;
                try
                {
                    if (externalcontrol || call.getObservers()!=null) 
                    {
                        log.debug(msg +" Attempt="+attempt+" UCID Now="+call.getUCID());
                        if (isLinkUp())
                        {
                            call.addParty(sscportnum, talklisten);
                            return null;
                        }
                        else
                        {
                            log.warn("Single-step conference job aborted as jtapi is down");
                        }
                    }
                    else
                    {
                        log.debug("No observers on call. "+sscportnum+" will timeout in 30s");
                        return null;
                    }
                    
                }
                catch (TsapiResourceUnavailableException tre)
                {
                    err=msg+"Resource Unavailable "+tre.getMessage();
                }
                catch (TsapiPrivilegeViolationException tpe)
                {
                    err=msg+"Privilege Violation "+ tpe.getMessage();;
                }
                catch (TsapiMethodNotSupportedException tme)
                {
                    err=msg+"Method not supported " + tme.getMessage();
                }
                catch (TsapiInvalidPartyException ipe)
                {
                    /* call probably ended */
                    log.warn(msg+" Failed. Invalid Party. Call may have ended while trying.");
                }
                catch (TsapiInvalidStateException ise)
                {
                    err=msg+" Failed. Call may have ended while trying. "+ise.getMessage()+" Code="+ise.getErrorCode()+", Type="+ise.getErrorType();
                }
                catch (Exception e)
                {
                    err="Exception adding call party: "+e.getMessage();
                    log.error(err, e);
                }
                log.debug(err);
                return err;
            }
        });
        return null;
    }

    public boolean isLinkUp()
    {
        // Requires a provider that also reports itself in service, not just one that exists.
        return provider != null && provider.isInService();
    }

    /**
     * 
     * Return the time of the avaya switch
     * 
     * @return
     */
    public Date getSwitchTime() throws TsapiMethodNotSupportedException
    {
        // Reads the switch clock through the current provider.
        return provider.getSwitchDateAndTime();
    }
    
    /**
     * Rebuilds the observer only if the key is still in the map, so a caller that removed the
     * entry before shutting the observer down gets no rebuild. addObserver runs while globallock
     * is held.
     */
    public void lostObserver(String name, String addressname, ConfStnRange rng)
    {
        synchronized (globallock)
        {
            log.debug("I have the globallock j");
            Observer obs = addressobservers.get(name);
            if (obs!=null)
            {
                /* still there! */
                addressobservers.remove(name);
                addObserver(name, addressname, rng);
            }
        }
    }

    /**
     * @param call
     * @param name
     * @param address
     * @param rng
     * @return
     */
    public CallObserver triggerRecording(LucentV5Call call, String name, LucentAddress address, ConfStnRange rng)
    {
        // The whole method runs under globallock. The UCID is read up to MAX_TRIES times, 100 ms
        // apart, and an empty UCID counts as a failed read. It returns null at once if the call is
        // no longer observed, or on a platform error of type 2 with code 24, which the log reports
        // as no active call.
        synchronized (globallock) {
            log.debug("I have the globallock k");
            String identifier = null;
            int tries=0;
            while (tries<MAX_TRIES) {
                try {
                    long then=System.currentTimeMillis();
                    if (call.getObservers()==null)
                    {
                        log.debug("Too late - call no longer observed");
                        return null;
                    }
                    identifier = call.getUCID();
                    log.debug("call.getUCID() took "+(System.currentTimeMillis()-then)+"ms");
                    if (identifier==null || identifier.length()==0) 
                    {
                        log.warn("NO UCID! but call has hashCode "+call.hashCode());
                    }
                    else
                    {
                        break;
                    }
                }
                catch (TsapiPlatformException e)
                {
                    if (e.getErrorType() == 2)
                    {
                        if(e.getErrorCode() == 24)
                        {
                            log.debug("Too late - no active call");
                            return null;
                        }
                        else
                        {
                            log.error("CSTA Error" + e.getErrorCode());
                        }
                    }
                    else
                    {
                        log.error("getUCIDError: PLATFORM EXCEPTION " + e.getErrorType() + " - " + e.getErrorCode());
                    }
                }
                catch (Exception ge)
                {
                    log.error("CANNOT RECORD CALL - UCID FAILED!"+ge.getMessage());
                }
                try
                {
                    log.debug("sleeping before retry");
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
                tries++;
            }
            // tries counts the failed reads before success, so a first-time read logs at debug
            // level and a retried one at info.
            if (tries>0)
            {
                log.info("triggerRecording of call " + identifier+" RETRIES="+tries);
            }
            else
            {
                log.debug("triggerRecording of call " + identifier);
            }
            // Every read failed, so no observer is created.
            if (tries==MAX_TRIES)
            {
                log.error("Failed despite multiple retries");
                return null;
            }
            String stnaddress=address!=null?address.getName():null;
            /* see if we already have a CallObserver for this call */
            CallObserver obs = callobservers.get(call);
            if (obs == null)
            {
                try
                {
                    log.debug("Creating call observer with identifier :" + identifier+" on "+ name);
                    // The UCID is read again from the call here as the last argument.
                    obs = new CallObserver(call, identifier, name, stnaddress, rng, call.getUCID());
                }
                catch (ResourceUnavailableException rue)
                {
                    // A failure whose message contains "CSTA Error: 44" also raises the csta44
                    // alarm for the station.
                    if (rue.getMessage()!=null && rue.getMessage().indexOf("CSTA Error: 44")!=-1) 
                    {
                        Alarms.generateAlarm("alarms.jtapi.csta44", 2, stnaddress, null);
                    }
                    log.debug("Couldn't observe call " +
                    		identifier +": "+rue.getMessage());
                }
                catch (MethodNotSupportedException mnse)
                {
                    if (mnse.getMessage()!=null && mnse.getMessage().indexOf("CSTA Error: 44")!=-1) 
                    {
                        Alarms.generateAlarm("alarms.jtapi.csta44", 2, stnaddress, null);
                    }
                    log.debug("Couldn't observe call " +
                        identifier+": "+mnse.getMessage());
                }
                // Stored even when obs is null, so a later trigger for this call finds null and
                // tries to build the observer again.
                callobservers.put(call, obs);
                // For a range marked to grave the observer is kept, but the caller gets null.
                if (rng.isToGrave() || obs == null)
                {
                    return null;
                }
                // The call's current connections are passed so the observer knows the parties
                // already on the call.
                obs.addConns(call.getConnections());
                return obs;
            }
    
            else
            {
                /* check if we have already started recording for this party for this call */
                if (obs.addTriggeredParty(name, stnaddress))
                {
                    log.debug("Added new trigger party to existing call observer with identifier :" +
                        identifier + " new trigger= "+ name+" existing="+obs.getTriggeredParties());
                    obs.addConns(call.getConnections());
                    return obs;
                }
                // redundant add - everything is OK
                log.debug("Redundant add existing call observer with identifier :" +
                    identifier + " new trigger= "+ name);
                return null;        
            }
        }
    }

    /**
     * Removes the entry only if it still maps to the given observer, so a newer observer for the
     * same call is not removed.
     */
    public void clearObserver(LucentV5Call call, CallObserver oldobs)
    {
        synchronized (globallock)
        {
            log.debug("I have the globallock m");
            if (callobservers.get(call)==oldobs)
            {
                callobservers.remove(call);
            }
        }
    }
    
    private void makeTsapi_pro()
    {
        // tsapi.pro is written to a fixed path under the witness home; missing parent directories
        // are created first.
        File tsapiprofile = new File(new File(new File(new File(CSCMProperties.getWitnessHome(), "tomcat5525"), "shared"), "classes"), "tsapi.pro");
        try
        {
            tsapiprofile.getParentFile().mkdirs();
            ArrayList<String> oldentries = new ArrayList<String>();
            if (tsapiprofile.exists())
            {
                BufferedReader br = new BufferedReader(new FileReader(tsapiprofile));
                String entry;
                while ((entry=br.readLine())!=null)
                {
                    entry=entry.trim();
                    // Lines ending in "=450" are the ones this method writes, so they are dropped
                    // and rebuilt from the current server list while other lines are kept. For
                    // example, old lines "a=450" and "x=1" with servers s1 and s2 give "s1=450",
                    // "s2=450", "x=1".
                    if (!entry.endsWith("=450"))
                    {
                        oldentries.add(entry);
                    }
                }
                br.close();
                // The old file is deleted before the new one is written; lines are trimmed when
                // read.
                tsapiprofile.delete();
            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(tsapiprofile));
            Settings ss = SystemBean.getInstance().getSysSwitch().getSettings();
            SettingSemicolonList servers=(SettingSemicolonList)ss.get("switch.tsapiservers");
            int numEntries = servers.getNumEntries();
            for (int i = 0; i < numEntries; i++)
            {
                String nthEntry = servers.getNthEntry(i);
                log.debug("Creating tsapi.pro file entry for server "+nthEntry);
                bw.write(nthEntry);
                bw.write("=450");
                bw.newLine();
            }
            for (String old : oldentries)
            {
                log.debug("Preserving tsapi.pro entry "+old);
                bw.write(old);
                bw.newLine();
            }
            bw.close();
        }
        catch (Exception e)
        {
            // Failure is only logged; the connect attempt in run goes ahead with whatever file
            // exists.
            log.error("Cannot create tsapi.pro",e);
        }
    }
    
    /**
     * text status report
     */
    public String getStatus()
    {
        // Builds HTML table rows. Both observer maps are read under globallock, and the agent and
        // station maps after it is released.
        StringBuffer sb = new StringBuffer();
        synchronized (globallock)
        {
            log.debug("I have the globallock z3");
            sb.append("<tr><td><b>AddressObservers</b></td></tr><tr><td><table border=\"1\" cellpadding=\"1\" cellspacing=\"0\">");
            Iterator iter = addressobservers.keySet().iterator();
            appendHeaders(sb, new String[] { "Key", "Address", "Class", "Part of", "rawWanted", "Skill(s)", "isNeeded"});
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                sb.append("<tr>");
                appendCell(sb, key);
                Observer obs = addressobservers.get(key);
                // A dash stands in for an observer with no address.
                appendCell(sb, obs.getAddress()==null?"-":obs.getAddress().getName());
                String classname=obs.getClass().getName();
                // Only the simple class name is shown, which tells AddressObserver rows from
                // NullObserver rows.
                appendCell(sb, classname.substring(classname.lastIndexOf('.')+1));
                appendCell(sb, obs.getRng().getName());
                if (obs instanceof AddressObserver)
                {
                    AddressObserver addrobs=(AddressObserver)obs;
                    appendCell(sb, Boolean.toString(addrobs.isRawWanted()));
                    appendCell(sb, addrobs.getSkills());
                    appendCell(sb, Boolean.toString(addrobs.isNeeded()));
                    sb.append("</td>");
                    addrobs.getSkills();
                }
                sb.append("</tr>");
            }
            sb.append("</table></td></tr>");
            sb.append("<tr><td><b>CallObservers</b></td></tr><tr><td><table border=\"1\" cellpadding=\"1\" cellspacing=\"0\">");
            iter = callobservers.keySet().iterator();
            appendHeaders(sb, new String[] {"Key", "Address","Part of", "Triggered by",  "CurrentParties",  "UCID", "Port"});
            while (iter.hasNext())
            {
                LucentV5Call key = (LucentV5Call)iter.next();
                sb.append("<tr>");
                // The key column shows the call's UCID rather than the call object.
                appendCell(sb, key.getUCID());
                CallObserver obs = callobservers.get(key);
                if (obs==null)
                {
                    appendCell(sb, "NULL!!!");
                }
                else
                {
                    appendCell(sb, obs.getAddress()==null?"-":obs.getAddress().getName());
                    appendCell(sb, obs.getRng()!=null?obs.getRng().getName():"NULL");
                    appendCell(sb, obs.getTriggeredParties());
                    appendCell(sb, obs.getCurrentParties());
                    appendCell(sb, obs.getUCID());
                    DumbSPOwner port = obs.getsscport();
                    appendCell(sb,port==null?"-":port.getNumber());
                }
                sb.append("</tr>");
            }
            sb.append("</table></td></tr>");
        }
        sb.append("<tr><td><b>AgentLocations</b></td></tr><tr><td><table border=\"1\" cellpadding=\"1\" cellspacing=\"0\">");
        Iterator iter=agentlocations.keySet().iterator();
        appendHeaders(sb, new String[] { "Agent ID", "Agent Name", "Station", "Station Name" });
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            sb.append("<tr>");
            appendCell(sb, key);
            RecordingParty party = agentlocations.get(key);
            appendCell(sb, party.getAgentName());
            appendCell(sb, party.getNumber());
            appendCell(sb, party.getName());
            sb.append("</tr>");
        }
        sb.append("</table></td></tr>");
        sb.append("<tr><td><b>StationOccupants</b></td></tr><tr><td><table border=\"1\" cellpadding=\"1\" cellspacing=\"0\">");
        iter=stationoccupants.keySet().iterator();
        appendHeaders(sb, new String[] { "Station", "Station Name", "Agent ID", "Agent Name" });
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            sb.append("<tr>");
            appendCell(sb, key);
            RecordingParty party = stationoccupants.get(key);
            appendCell(sb, party.getName());
            appendCell(sb, party.getAgentId());
            appendCell(sb, party.getAgentName());
            sb.append("</tr>");
        }
        sb.append("</table></td></tr>");
        // The agent tracker, SSC pool and VDN tracker reports are appended after this class's own
        // tables.
        sb.append(AgentTracker.getInstance().getStatus());
        sb.append(SSCPool.getInstance().getStatus());
        sb.append(vdntracker.getStatus());
        return sb.toString();
    }
    /**
     * Header cells are written with appendCell, so they use td like the data cells.
     */
    private void appendHeaders(StringBuffer sb, String[] headers)
    {
        sb.append("<tr>");
        for (String header : headers)
        {
            appendCell(sb, header);
        }
        sb.append("</tr>");
    }

    private void appendCell(StringBuffer sb, String val)
    {
        sb.append("<td>");
        // Null or empty values become a non-breaking space so the cell is never left blank.
        if (val==null || val.length()<=0)
        {
            sb.append("&nbsp;");
        }
        else
        {
            sb.append(val);
        }
        sb.append("</td>");
    }

    public VdnTracker getVdntracker()
    {
        return vdntracker;
    }
    
    /**
     * Reports a single link; the service name is null until a service has connected.
     */
    public LinkStatus[] getLinks()
    {
        ArrayList<LinkStatus> links = new ArrayList<LinkStatus>();
        links.add(new LinkStatus(service, isLinkUp(), "Avaya CT/JTAPI"));
        return links.toArray(new LinkStatus[links.size()]);
    }
    
}
