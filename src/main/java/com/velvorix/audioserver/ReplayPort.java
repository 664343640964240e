package com.velvorix.audioserver;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.recording.ReplaySPOwner;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.rtp.RTPAudioFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

	/** the play list: the calls added, and the times their first samples were recorded */
	private List<File> files = new ArrayList<File>();
	private List<Date> starts = new ArrayList<Date>();
	/** the call playing, and the time its first sample was recorded */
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
		// Every use through owner() records activity, and isIdle measures against that time. The
		// cast requires the soft phone to be owned by a ReplaySPOwner.
		lastUsed = System.currentTimeMillis();
		return (ReplaySPOwner)sp.getOwner();
	}

	boolean isAllocated()
	{
		return allocated;
	}

	boolean isIdle(long now)
	{
		// The timeout is in seconds and the comparison is strict. With the default of 60, a port
		// is idle only after more than 60,000 ms without use.
		return allocated && (now - lastUsed > timeout * 1000L);
	}

	void allocate()
	{
		owner();
		allocated = true;
	}

	void release()
	{
		// A soft phone already IDLE is not hung up. Even then, this counts as activity through
		// owner().
		if (sp.getState() != SoftPhone.IDLE)
			owner().hangup();
		allocated = false;
	}

	public void onAllocate()
	{
		// The play list, play point and speed are reset. The timeout keeps whatever value the port
		// last had.
		owner();
		files.clear();
		starts.clear();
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
		// getCurrentPlayPoint only moves forward while the phone is ACTIVE, so it is read before
		// the stop.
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
	 * Adds a call to the play list.
	 * @param file the call's inum
	 * @param startedat when the call's recording started, its place in the play list's time
	 */
	public void fetchFile(String file, Date startedat)
	{
		owner();
		// A non-numeric inum throws here, before either list is added to, so files and starts
		// always stay the same length.
		files.add(new NGAFileSystem(SystemBean.getInstance().getCallsPath()).makeFile(Long.parseLong(file), ".wav"));
		starts.add(startedat);
		if (files.size() == 1)
			playpoint = startedat;
		log.debug("port " + getTelephoneNumber() + " added " + file + " to its play list");
	}

	/**
	 * Plays the call of the play list that holds the play point (the last one started by then),
	 * from that point, at the play speed. The call is read through the stream loader, which gives
	 * it in the port's codec whatever codec it was recorded in.
	 */
	public void start(Date playpoint)
	{
		this.playpoint = playpoint;
		playStarted = System.currentTimeMillis();
		if (files.isEmpty())
			return;
		// the last call started by the play point; if there is none, the first to start
		int n = -1;
		// Example: calls starting 10:00 and 10:05 with play point 10:03 pick the 10:00 call at
		// offset 180,000 ms. With play point 09:59 no call has started, so the earliest is picked
		// and its negative offset is clamped to 0.
		for (int i = 0; i < starts.size(); i++)
			if (!starts.get(i).after(playpoint) && (n < 0 || starts.get(i).after(starts.get(n))))
				n = i;
		if (n < 0)
			for (int i = 0; i < starts.size(); i++)
				if (n < 0 || starts.get(i).before(starts.get(n)))
					n = i;
		startedat = starts.get(n);
		long offset = playpoint.getTime() - startedat.getTime();
		try
		{
			// SpeedFile reads the port's speed on every packet, so later speed changes apply to
			// this play.
			sp.loadFile(new SpeedFile(new FileInputStream(files.get(n)), owner().getPortmode().getCodec()));
		}
		catch (IOException e)
		{
			log.error("cannot load " + files.get(n) + " for play: " + e.getMessage());
			return;
		}
		owner().play((int)Math.max(0, offset));
	}

	/**
	 * Sets the play speed, 1.0 being normal; a play under way goes on at the new speed from where
	 * it has got to.
	 */
	public void setPlaySpeed(double speed)
	{
		owner();
		// The play point is moved to where play has got to before the speed changes. Time already
		// played therefore keeps the old speed in getCurrentPlayPoint.
		playpoint = getCurrentPlayPoint();
		playStarted = System.currentTimeMillis();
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
			return new Date(playpoint.getTime() + (long)((System.currentTimeMillis() - playStarted) * speed));
		return playpoint;
	}

	/**
	 * A call loaded for play, read at the port's speed: each packet the soft phone asks for is
	 * taken whole from the place the speed gives, so packets are skipped or repeated and the
	 * pitch stays.
	 */
	private class SpeedFile extends RTPAudioFile
	{
		/** the soft phone's read offset where the speed last changed, and the file's offset there */
		private long from = -1;
		private long at;
		private double rate;

		SpeedFile(InputStream stream, String codec) throws IOException
		{
			super(stream, codec);
		}

		@Override
		public int getSamples(long offset, byte[] buffer, int bufOffset, int length)
		{
			// The first read anchors at its own offset. After a speed change, the anchor is the
			// place reached at the old rate, so play carries on from there.
			if (from < 0 || rate != speed) {
				at = (from < 0) ? offset : place(offset, length);
				from = offset;
				rate = speed;
			}
			return super.getSamples(place(offset, length), buffer, bufOffset, length);
		}

		private long place(long offset, int length)
		{
			// The offset is counted in whole packets, scaled by the rate and truncated. Example:
			// length 160 and anchor 0 at rate 0.5 maps both 1600 and 1760 to 800, so that packet
			// repeats; at rate 1.5, 1600 maps to 2400.
			return at + (long)((offset - from) / length * rate) * length;
		}
	}
}
