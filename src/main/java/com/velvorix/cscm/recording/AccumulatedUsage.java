package com.velvorix.cscm.recording;

/**
 * bean to hold accumulated usage for a name
 * 
 *
 */
public class AccumulatedUsage {
	/**
	 * Immutable holder: all three values are fixed at construction and only read afterwards.
	 */
	private String name;
	private int count;	// number of recordings
	private String listing;
	
	public AccumulatedUsage(String name, int count, String listing) {
		this.name = name;
		this.count = count;
		this.listing = listing;
	}
	public String getName() {
		return name;
	}
	public int getCount() {
		return count;
	}
	public String getListing() {
		return listing;
	}
}
