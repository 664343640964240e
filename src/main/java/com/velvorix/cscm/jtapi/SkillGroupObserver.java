package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.velvorix.cscm.admin.ConfStnRange;
import com.velvorix.threads.QueuedJobThreadPool;

import java.util.HashMap;

import javax.telephony.MethodNotSupportedException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.callcenter.ACDAddressObserver;
import javax.telephony.callcenter.events.ACDAddrLoggedOffEv;
import javax.telephony.callcenter.events.ACDAddrLoggedOnEv;
import javax.telephony.events.AddrEv;
import javax.telephony.events.AddrObservationEndedEv;

import org.apache.log4j.Logger;

/**
 * There has to be an observer per address.  This one just does extra work when
 * the address is a skill group, in that it watches agent log on states from that
 * group.
 */
public class SkillGroupObserver extends Observer implements ACDAddressObserver
{
	private static Logger log = Logger.getLogger(SkillGroupObserver.class);
	
	/**
	 * Queue of skill group event handling jobs.
	 */
	private static QueuedJobThreadPool skillq = new QueuedJobThreadPool(
			"queue.name.skills", 100000L);
	
	private ConfStnRange rng = null;

	/**
	 * Map from agentid to station
	 */
	private final HashMap<String, String> agentlocations = new HashMap<String, String>();

	/**
	 * @param name of address
	 * @param address to track
	 * @throws ResourceUnavailableException
	 * @throws MethodNotSupportedException
	 */
	public SkillGroupObserver(String name, LucentAddress address)
			throws ResourceUnavailableException, MethodNotSupportedException
	{
		// A null third argument is passed to the Observer constructor for skill group addresses.
		super(name, address, null);
		address.addObserver(this);
		log.debug("Successfully added as skill group observer of " + name);
	}

	/**
	 * @return the recorded range, or null
	 */
	public ConfStnRange getRecordedRng()
	{
		return rng;
	}

	/**
	 * @param rng
	 */
	public void setRecorded(ConfStnRange rng)
	{
		this.rng = rng;
		// When a range is set, every agent already known to be logged in is reported again against
		// the new range; a null range reports nothing.
		if (rng != null)
		{
			synchronized(agentlocations)
			{
				for (String agentid: agentlocations.keySet())
				{
					String station = agentlocations.get(agentid);
					JTAPIThread.getInstance().agentLoggedIn(agentid, station, getName(), rng);
				}
			}
		}
	}


	/**
	 * Removes the observer and reports it lost.
	 */
	@Override
	public	void shutdown()
	{
		// quickshutdown runs first, so the observer is detached from the address before the
		// tracker is told it is lost.
		quickshutdown();
		reportshutdown();
	}

	/**
	 * Gone.
	 */
	public void quickshutdown()
	{
		log.debug("Shutting down skillgroupobserver of " + getName());
		try
		{
			// Errors from removeObserver are ignored, so shutting down an address that is already
			// dead still goes on to report the loss.
			getAddress().removeObserver(this);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Tell the agent tracker that this observer is lost.
	 */
	public void reportshutdown()
	{
		super.shutdown();
		AgentTracker.getInstance().lostObserver(getName());
	}


	/**
	 * Queues handling of agent log on and log off events.
	 * @param addrEvs events received
	 */
	public void addressChangedEvent(AddrEv[] addrEvs)
	{		
		// Events arriving while the JTAPI thread is dying are dropped rather than queued.
		if (JTAPIThread.isDying())
		{
			return;
		}
		// Handling runs on the shared skill queue rather than the JTAPI event thread. Each batch
		// runs in one job, so events in a batch stay in their order.
		skillq.spawn("SkillGroupObs addressChangedEvent", new Runnable()
		{
			public void run()
			{
				log.debug("Address changed on " + getName() + " got " + addrEvs.length + " events");				
				for (AddrEv ev : addrEvs)
				{
					// Each event is caught on its own, so one failed event does not stop the rest
					// of the batch.
					try
					{
						if (ev instanceof AddrObservationEndedEv)
						{
							log.debug("ObsEndedEv");
							reportshutdown();
						}
						else if (ev instanceof ACDAddrLoggedOnEv)
						{
							ACDAddrLoggedOnEv logonev = (ACDAddrLoggedOnEv) ev;
							log.debug("ACDAddrLoggedOnEv address=" + ev.getAddress() + ", agentid=" + logonev.getAgentAddress()
								+ ", agentterminal=" + logonev.getAgentTerminal());

							String agentid = logonev.getAgent().getAgentID(); // send to conferenceng
							String station = logonev.getAgentTerminal().getName(); // to find match
							log.debug("ACDAddrLoggedOnEv agentid=" + agentid + ", station=" + station);

							// The local map is updated before the agent is reported, so a later
							// setRecorded includes this agent.
							agentLoggedIn(agentid, station);
							
							JTAPIThread.getInstance().agentLoggedIn(agentid, station, getName(), rng);
						}
						else if (ev instanceof ACDAddrLoggedOffEv)
						{
							ACDAddrLoggedOffEv logoffev = (ACDAddrLoggedOffEv) ev;
							String agentid = logoffev.getAgent().getAgentID();// send to conferenceng
							synchronized(agentlocations)
							{
								agentlocations.remove(agentid);
							}
							JTAPIThread.getInstance().agentLoggedOff(agentid, logoffev.getAgentTerminal().getName());
						}
					}
					catch (Exception e)
					{
						log.error("EXCEPTION PROCESSING SKILLGROUP EVENTS", e);
					}
				}
				
			}});
	}

	/**
	 * @return string
	 */
	public String getAgents()
	{
		StringBuffer sb = new StringBuffer();
		synchronized(agentlocations)
		{
			for (String key: agentlocations.keySet())
			{
				String station = agentlocations.get(key);
				sb.append(key);
				sb.append('@');
				sb.append(station);
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * @param agentID
	 * @param name of station
	 */
	public void agentLoggedIn(String agentID, String name)
	{
		synchronized(agentlocations)
		{
			agentlocations.put(agentID, name);
		}
	}
}
