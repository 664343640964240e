package com.velvorix.audioserver;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.recording.ReplaySPOwner;
import com.velvorix.cscm.recording.SoftPhone;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * One replay port: a soft phone of the "replay" recording mode, lent to one client of the
 * audio server at a time. The client dials a number with it, loads a call and plays it from a
 * given point. Every use counts as activity; ReplayPool releases a port idle for longer than its
 * timeout.
 */
public class ReplayPort
{
	private static Logger log = Logger.getLogger(ReplayPort.class);

	/** getState while a file plays; otherwise getState gives the soft phone's state */
	public static final int PLAYING = 7;

	private SoftPhone sp;
	private boolean allocated = false;
	private long lastUsed;
	private int timeout = 60;

	/** the call loaded, and the time its first sample was recorded */
	private File file;
	private Date startedat;
	/** where the last play started (or the last stop left off), and when it started */
	private Date playpoint = new Date(0);
	private long playStarted;
	private double speed = 1.0;

	ReplayPort(SoftPhone sp)
	{
		this.sp = sp;
	}

	private ReplaySPOwner owner()
	{
		lastUsed = System.currentTimeMillis();
		return (ReplaySPOwner)sp.getOwner();
	}

	boolean isAllocated()
	{
		return allocated;
	}

	boolean isIdle(long now)
	{
		return allocated && (now - lastUsed > timeout * 1000L);
	}

	void allocate()
	{
		owner();
		allocated = true;
	}

	void release()
	{
		if (sp.getState() != SoftPhone.IDLE)
			owner().hangup();
		allocated = false;
	}

	public void onAllocate()
	{
		owner();
		file = null;
		startedat = null;
		playpoint = new Date(0);
		speed = 1.0;
	}

	/**
	 * @param seconds idle time after which the port is released
	 */
	public void setTimeout(int seconds)
	{
		timeout = seconds;
	}

	public void offHook()
	{
		owner();
		sp.setOffhook();
	}

	public void hangup()
	{
		owner().hangup();
	}

	public void stop()
	{
		playpoint = getCurrentPlayPoint();
		owner().stop();
	}

	public int getState()
	{
		owner();
		int state = sp.getState();
		return (state == SoftPhone.ACTIVE) ? PLAYING : state;
	}

	/**
	 * Loads a call for playing.
	 * @param file the call's inum
	 * @param startedat when the call's recording started, the origin of play points
	 */
	public void fetchFile(String file, Date startedat)
	{
		owner();
		this.file = new NGAFileSystem(SystemBean.getInstance().getCallsPath()).makeFile(Long.parseLong(file), ".wav");
		this.startedat = startedat;
		playpoint = startedat;
		log.debug("port " + getTelephoneNumber() + " loaded " + this.file);
	}

	/**
	 * Plays the loaded call from a point in its recording.
	 */
	public void start(Date playpoint)
	{
		this.playpoint = playpoint;
		playStarted = System.currentTimeMillis();
		long offset = (startedat == null) ? 0 : playpoint.getTime() - startedat.getTime();
		owner().play(file, (int)Math.max(0, offset));
	}

	/**
	 * The soft phone plays at normal speed only; the value is kept.
	 */
	public void setPlaySpeed(double speed)
	{
		owner();
		this.speed = speed;
	}

	public void dial(String digits)
	{
		owner().call(digits);
	}

	public String getTelephoneNumber()
	{
		return sp.toDialString();
	}

	public Date getCurrentPlayPoint()
	{
		if (sp.getState() == SoftPhone.ACTIVE)
			return new Date(playpoint.getTime() + System.currentTimeMillis() - playStarted);
		return playpoint;
	}
}
