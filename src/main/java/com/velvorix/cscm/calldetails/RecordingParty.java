/*
 * Holds one party on a recorded call (number, name, agent ID, agent name, start and end times) and
 * builds display labels from them. The two-argument constructor and the agent setters turn empty
 * strings into null, so the label methods only need to test for null, and merge combines two
 * records of the same party.
 */
package com.velvorix.cscm.calldetails;

import java.util.Date;

public class RecordingParty {
	private String number;
	private String name;
	private String agentId;
	private String agentName;
	private Date startTime;
	private Date endTime;
	
	/**
	 * Both times start at the same instant, so getDuration returns 0 until one of them is set.
	 */
	public RecordingParty(String pNumber, String pName) {
		number = pNumber;
		if (pName != null && pName.length() == 0) pName = null;
		name = pName;
		startTime = new Date();
		endTime = new Date();
	}
	
	public RecordingParty() {
		startTime = new Date();
		endTime = new Date();
	}
	
	public String getNumber() {
		return number;
	}

	public void setNumber(String pNumber) {
		this.number = pNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String pName) {
		this.name = pName;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String pAgentId) {
		if (pAgentId != null && pAgentId.length() == 0) pAgentId = null;
		agentId = pAgentId;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String pAgentName) {
		if (pAgentName != null && pAgentName.length() == 0) pAgentName = null;
		this.agentName = pAgentName;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date pStartTime) {
		this.startTime = pStartTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date pEndTime) {
		this.endTime = pEndTime;
	}
	
	/**
	 * Seconds between start and end as a fraction, e.g. 1500 ms apart gives 1.5.
	 */
	public float getDuration() {
		return (getEndTime().getTime() - getStartTime().getTime())/(float)1000;
	}
	
	/**
	 * Gives "100 (Sales)" when both are set, whichever one is set alone, or null.
	 */
	public String getNameNumber() {
		if (number != null) {
			if (name != null) {
				return number + " (" + name + ")";
			} else {
				return number;
			}
		} else {
			if (name != null) {
				return name;
			} else {
				return null;
			}
		}
	}
	
	public String getAgentNameNumber() {
		if (agentId != null) {
			if (agentName == null || agentName.length() == 0) {
				return agentId;
			} else {
				return agentId + " (" + agentName + ")";
			}
		} else {
			if (agentName != null) {
				return agentName;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Agent ID and agent name are taken from rp only where this record lacks them; rp's name
	 * replaces this one when this one is missing or rp's is longer. Number and times are kept, and
	 * rp must not be null.
	 */
	public void merge(RecordingParty rp) {
		if (agentId == null || agentId.length() == 0) {
			agentId = rp.agentId;
		}
		if (agentName == null || agentName.length() == 0) {
			agentName = rp.agentName;
		}
		if (name == null || name.length() == 0 || ((rp.getName() != null) && (rp.getName().length() > name.length()))) {
			name = rp.getName();
		}
	}

}
