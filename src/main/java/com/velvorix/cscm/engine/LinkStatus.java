/*
 * Holds a snapshot of one link: its URL, far-end type and a status code of down, up or active.
 */
package com.velvorix.cscm.engine;

public class LinkStatus
{
	public static final int LINK_DOWN = 0;
	public static final int LINK_UP = 1;
	public static final int LINK_ACTIVE = 2;

	protected int status;
	protected String url;
	protected String farendtype;
	
	public LinkStatus(String url,boolean up,String farendtype)
	{
		this.status = up ? LINK_UP : LINK_DOWN;
		this.url = url;
		this.farendtype = farendtype;
	}
	public LinkStatus(String url,int status,String farendtype)
	{
		this.status = status;
		this.url = url;
		this.farendtype = farendtype;
	}
	public boolean isUp()
	{
		// Any code other than LINK_DOWN counts as up, so LINK_ACTIVE and unknown codes do too.
		return status!=LINK_DOWN;
	}
	public int getStatus()
	{
		return status;
	}
	public String getUrl()
	{
		return url;
	}
	public String getFarendtype()
	{
		return farendtype;
	}
}
