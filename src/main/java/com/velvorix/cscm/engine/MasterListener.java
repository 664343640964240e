/*
 * Lazily creates one shared PortListener named master on port 1416, whose far end is called
 * slaves.
 */
package com.velvorix.cscm.engine;

public class MasterListener extends PortListener
{
	/**
	 * Not final, so a change takes effect only if made before the first getInstance.
	 */
	public static int DEFAULT_PORT = 1416;
	public static final String NAME = "master";
	public static final String FARENDNAME = "slaves";
	private static MasterListener theInstance = null;
	
	public static synchronized MasterListener getInstance()
	{
		if(theInstance == null)
			theInstance = new MasterListener();
		return theInstance;
	}
	
	private MasterListener()
	{
		super(NAME,FARENDNAME,"MasterThread",DEFAULT_PORT);
	}
}
