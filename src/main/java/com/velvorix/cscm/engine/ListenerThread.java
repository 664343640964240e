/*
 * Base for threads serving one accepted socket: init binds the thread to a PortListener and wraps
 * the socket in a SocketHelper, and run then loops on it until exit is requested or an error
 * occurs. Subclasses supply poll and slowpoll and may extend processCommand, while the timeout
 * handlers close the socket and raise alarms. init must run before run, since sockethelper is used
 * there without a null check.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.threads.WatchedThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class ListenerThread extends WatchedThread implements SocketInterface
{
	private static Logger log = Logger.getLogger(ListenerThread.class);
	
	protected SocketHelper sockethelper;
	private String name;
	private String url;
	private boolean hadhello = false;
	private PortListener listener;
	private long lastRun = 0;

	public void init(PortListener listener,String name,Socket socket) throws IOException
	{
		this.listener = listener;
		this.name = name;
		log.debug("New socket helper");
		sockethelper = new SocketHelper(this,socket);
		// Set before initSocket; subclasses such as MasterThread may replace this 60 in their run.
		sockethelper.setInactivityTimeout(60);
		InetSocketAddress remoteSocketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
		url = remoteSocketAddress.getAddress().getHostAddress();
		sockethelper.initSocket(socket);
	}
	public String getURL()
	{
		return url;
	}
	public void run()
	{
		long lastTick = 0;
		log.info("ListenerThread established contact with " + getURL());
		while(isExitRequested()==false)
		{
			// Each pass checks inactivity and polls at most once per second, then either moves
			// socket data or, once per 60 s, runs slowpoll in place of the read. lastRun starts at
			// 0, so the first pass runs slowpoll and skips reading.
			try
			{
				// the poll, which can be more complex with more time needed, is only run once/sec
				if(System.currentTimeMillis()-lastTick >= 1000)
				{
					sockethelper.checkInactivityTimeout(this);
					poll();
					lastTick = System.currentTimeMillis();
				}
				// and do the slow poll once every 60 secs
				if(System.currentTimeMillis()-lastRun < 60000)
				{
					sockethelper.readAndWrite();
				}
				else
				{
					lastRun = System.currentTimeMillis();
					slowpoll();
				}
			}
			catch(Exception e)
			{
				// Any failure raises a filtered alarm keyed by link name and URL, closes the
				// socket and ends the thread; there is no retry here.
				Alarms.addFiltered(3,getLinkErr()+url,getLinkErr(),url,e.getMessage());
				shutdownSocket();
				break;
			}
		}
		log.info("ListenerThread ending for " + getURL());
	}
	public void processCommand(String command)
	{
		log.debug("processCommand " + command);
		// Only the first 1 HELLO is acted on; later ones are logged and ignored.
		if(!hadhello && command.startsWith("1 HELLO"))
			processHello(command);
	}

	protected void processHello(String command)
	{
		hadhello=true;
		// Registers the peer address with the owning listener before replying to the greeting.
		listener.addRemote(url);
		sockethelper.send("1 HELLO CMAPICapture");
	}

	public void send(String command)
	{
		// Guards against calls made before init has created the helper.
		if(sockethelper != null)
			sockethelper.send(command);
	}

	private String getLinkErr()
	{
		return "link."+name+".linkerr";
	}

	protected void shutdownSocket()
	{
		sockethelper.shutdownSocket();
	}
	public void onInactivityTimeout()
	{
		// Each timeout handler closes the socket first, then raises the same alarm key with a
		// reason naming the timeout kind.
		shutdownSocket();
		Alarms.generateAlarm("alarms."+name+".timeout",3,"standby.reason.noactivity",url);
	}
	public void onConnectTimeout()
	{
		shutdownSocket();
		Alarms.generateAlarm("alarms."+name+".timeout",3,"standby.reason.connecttimeout",url);
	}
	public void onReconnectTimeout()
	{
		shutdownSocket();
		Alarms.generateAlarm("alarms."+name+".timeout",3,"standby.reason.reconnecttimeout",url);
	}
}
