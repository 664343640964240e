package com.velvorix.cscm.rtp;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.recording.SoftPhoneOwner;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;
import com.velvorix.threads.QueuedJobThreadPool;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Owns one RTP/RTCP socket pair and a worker thread that sends and receives media. Public calls
 * from other threads mostly post HandlerCommands; the worker applies them in queue order.
 */
public class RTPHandler implements Runnable {

	private static int DEFAULT_PACKET_SIZE_MS = 60;
	private static final String WARN_SHORT_PACKET = "alarms.softphone.shortpacket";
	
	private static Logger log = Logger.getLogger(RTPHandler.class);
		
	private static QueuedJobThreadPool eventq =
		new QueuedJobThreadPool("queue.name.mediaevents",1000L);
	
	private DatagramChannel rtpChannel;
	private DatagramChannel rtcpChannel;
	
	private RTPSocketPair pair;
	
	private InetSocketAddress contra;
	private String counterparty;
	
	// Thread synchronisation
	private final List<HandlerCommand> queue = new LinkedList<HandlerCommand>();
	private Thread child = null;
	
	// File handling
	private boolean playing;
	private RTPAudioFile audioFile;
	private long intervalMS = 0L;
	private int newPlayOffset = -1;
	
	// Copying to other handlers
	private boolean sendCopies = false;
	
	// Jitter buffer
	private LMJitterBuffer jitterBuffer = new LMJitterBuffer(); 

	private SoftPhone sp;
	
	public RTPHandler(SoftPhone sp) {
		this.sp = sp;		
		try {
			pair = RTPSocketPair.getRTPPair();
			rtpChannel = pair.getRtpChannel();
			rtpChannel.socket().setReceiveBufferSize(64000);
			rtcpChannel = pair.getRtcpChannel();
		} catch (IOException e) {
			log.error("cannot create rtp or rtcp socket: "+e.getMessage());
		}
	}
	
	public int getLocalPort() {
		return pair.getPort();
	}
	
	public int getLocalControlPort() {
		return pair.getPort() + 1;
	}
		
	public void setSendCopies(boolean sendCopies) {
		this.sendCopies = sendCopies;
	}
	
	public void reset() {
		enqueue(new HandlerCommand(HandlerCommand.RESET));
	}
	
	public void destroy() {
		enqueue(new HandlerCommand(HandlerCommand.EXIT));
		child.interrupt();
		
		// release the socket to break the link between the worker thread and us
		releasePair();
		
		// give him a little time
		for (int i=5; i>=0; i--) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
			if (!child.isAlive()) {
				log.debug("RTP child died ok");
				return;
			}
		}
		log.debug("RTP child did not die in time");
		
	}
	
	public void setRecordEnabled(boolean recordEnabled) {
		enqueue(new HandlerCommand((recordEnabled?
										HandlerCommand.RECORDING_ENABLE:
										HandlerCommand.RECORDING_DISABLE)));
	}

	public void loadFile(File file) throws IOException {
		loadFile(new RTPAudioFile(file,sp.getOwner().getPortmode().getCodec()));
	}

	public void loadFile(InputStream stream) throws IOException {
		loadFile(new RTPAudioFile(stream,sp.getOwner().getPortmode().getCodec()));
	}
	

	public void loadFile(RTPAudioFile af) {
		if (audioFile != null) audioFile = null;
		audioFile = af;
	}
	
	public void play(int offset) {
		play(offset,-1);
	}
	public void play(int offset, int intervalms) {
		intervalMS = intervalms;
		newPlayOffset = offset;
		pad = 0;
		playing = true;
	}
	
	public void stop() {
		playing = false;
	}

	public void breakRecording() {
		enqueue(new HandlerCommand(HandlerCommand.RECORDING_BREAK));		
	}
	
	public void startCopyTo(RTPHandler handler) {
		enqueue(new HandlerCommand(HandlerCommand.START_COPY,handler));
	}
	
	public void endCopyTo(RTPHandler handler) {
		enqueue(new HandlerCommand(HandlerCommand.END_COPY,handler));
	}
	
	
	/**
	 * Called to start media from the DMCC event thread
	 */
	public void mediaStarted(final MediaStartEvent event) {
		log.debug("MediaStartEvent for "+sp.toDialString());
		final SoftPhoneOwner owner = sp.getOwner();
		if (owner != null) {
			eventq.spawn("MediaStarted", new Runnable() {
					public void run() {
						owner.onMediaStarted(event);
					}
				});
		}
		
		String remote = event.getRtpAddress();
		int packetSizeMS = event.getPacketSize();
		String rxkey = null;
		String txkey = null;
		String encryption = event.getProtocol();
		if (encryption != null) {
			rxkey = event.getReceiveKey();
			txkey = event.getTransmitKey();
		}
		
		try {
            enqueue(new HandlerCommand(
									HandlerCommand.MEDIA_STARTED,
									InetAddress.getByName(remote), // ip
									event.getRtpPort(),   // and port
									packetSizeMS,
									event.getCodec(),
									rxkey,
									txkey
									));
		} catch (UnknownHostException e) {
			log.error("MediaStartedEvent contains bad ip address");
		}
		if (packetSizeMS < DEFAULT_PACKET_SIZE_MS) {
			Alarms.addFiltered(1,
							   WARN_SHORT_PACKET, 
							   WARN_SHORT_PACKET,
							   sp.toDialString(),
							   Integer.toString(packetSizeMS));							   
		}
	}
	
	
	/**
	 * Called to stop media from the DMCC event thread
	 */
	public void mediaStopped(final MediaStopEvent event) {
		log.debug("MediaStopEvent for "+sp.toDialString());
		enqueue(new HandlerCommand(HandlerCommand.MEDIA_STOPPED));		
		final SoftPhoneOwner owner = sp.getOwner();
		if (owner != null) {
			eventq.spawn("MediaStopped", new Runnable() {
					public void run() {
						owner.onMediaStopped(event);
					}
				});
		}
	}
	
	/**
	 * Put a command to the worker thread
	 * @param cmd The command
	 */
	private void enqueue(HandlerCommand cmd) {
		if (child == null || !child.isAlive()) {
			child = new Thread(this,"RTP-"+sp.toDialString());
			child.setPriority(6);
			child.setDaemon(true);
			child.start();
		}
		synchronized(queue) {
			queue.add(cmd);
			queue.notify();
		}
	}
	

	// Worker thread variables	
	private boolean mediaRunning = false;
	private boolean copyMediaRunning = false;
	
	private RTPPacket txPacket;
	private RTPPacket rxPacket;
	private RTCPPacket rxCPacket = new RTCPPacket();
	
	private RTPPacketSequencer assembler;

	private boolean recordEnabled;
	private Recording recording;

	private long nextTime;

	private long pad = 0;
	private long byteOffset = 0;
	private long playStartedAt = 0;
	
	private boolean mute;
	
	private Set<RTPHandler> copyClients = new HashSet<RTPHandler>(); 
	
	public void run() {
		Thread self = Thread.currentThread();
		try {
		// The loop runs only while this thread is still the current child. If enqueue starts a new
		// worker after this one died, the old one drops out here.
		while (child == self) {
			
			// check commands from main thread
			HandlerCommand cmd = checkForCommand(mediaRunning);
			if (cmd != null) {
				switch (cmd.getCommand()) {
					case HandlerCommand.MEDIA_STARTED:
						handleMediaStarted(cmd);
						break;
					case HandlerCommand.MEDIA_STOPPED:
						handleMediaStopped();
						break;
					case HandlerCommand.RECORDING_ENABLE:
						handleRecordEnable();
						break;
					case HandlerCommand.RECORDING_DISABLE:
						handleRecordDisable();
						break;
					case HandlerCommand.RECORDING_BREAK:
						handleRecordingBreak();
						break;
					case HandlerCommand.EXIT:
						return;
					case HandlerCommand.RESET:
						handleReset();
						break;
					case HandlerCommand.START_COPY:
						handleStartCopy(cmd);
						break;
					case HandlerCommand.END_COPY:
						handleEndCopy(cmd);
						break;
				}		
			}
			
			if (mediaRunning) handleRTP();
		
		} // end while
		
		// if we get here, another thread has replaced this one as the worker
		log.debug("RTP Thread ends "+self+" "+child);
				
		} catch (Exception e) {
			// deliberate releasing the pair on exit even in cases of error
			// will cause an exception
			if (pair  == null) return;
			String message = e.getMessage();
			if (message == null) {
				message = e.getClass().getName();
			}
			log.error("Unhandled exception in rtp handler "+message,e);
			sp.goFaulty("alarms.softphone.rtpthread", message);
		}
	}

	private void handleRTP() throws IOException {
		// Paces the loop from nextTime, which moves forward by one packet interval each pass.
		// Short gaps of 10 ms or less are not slept, which keeps drift from building up. Example:
		// with nextTime 60 ms ahead, the thread sleeps 60 ms.
		long interval = nextTime - System.currentTimeMillis();
		if (interval > 10) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {}
		}
		try {
	
			// A pending offset in ms becomes a byte position. Example: at 8 bytes per ms, an
			// offset of 500 gives byte 4000. The -1 sentinel means no pending restart.
			if (newPlayOffset != -1) {
				log.debug("new play offset of "+newPlayOffset);
				byteOffset = txPacket.getBytesPerMillisecond()*newPlayOffset;
				playStartedAt = System.currentTimeMillis();
				newPlayOffset = -1;
			}
			
			// One packet is sent before one is received on each pass. So the send rate sets the
			// loop timing, and the receive side is driven by the same clock.
			prepareBuffer(txPacket);
			txPacket.send(rtpChannel,contra);
			rxPacket.receiveAndProcess(rtpChannel,assembler,copyClients,mute);
			rxCPacket.flush(rtcpChannel); // flush rtcp buffer
		} catch (PortUnreachableException e) {
			// ignored, the remote end is not listening yet
		} 
		
		// How far in the future do we want to trigger at?
		nextTime += txPacket.getInterPacketMillis();
		
	}

	private void prepareBuffer(RTPPacket packet) {
		// File audio is sent only while pad is zero. While pad counts down, jitter buffer audio or
		// silence is sent instead.
		if (audioFile != null && playing && pad <= 0) {
			try {
				byteOffset = packet.fillAudio(audioFile,byteOffset);				
			} catch (EOFException e) {
				// endtime reached!
				if (intervalMS > 0) {
				
					// audio file play to be looped
					
					// Simplest solution is to fill payload with silence
					packet.fillSilence();
					
					// If we need to lag behind, determine how many packets to lag

					long gap = intervalMS - (System.currentTimeMillis() - playStartedAt);
					if (gap > 0) {
						pad = gap/packet.getInterPacketMillis();
					} else {
						pad = 0;
					}

					// If we dont need to lag, restart right now
					if (pad == 0) newPlayOffset = 0;
					
					
				} else 	if (byteOffset == 0) {
							// the file doesnt seem to have any data
							packet.fillSilence();
							// dont set stop playing flag because we may get given a file that
							// has content at a later time ..
							
				} else {
					// file with content, play once to finish
					playing = false;
					sp.onPlayEnded();						
				}
			}
		} else {
			
			ByteBuffer bb = jitterBuffer.get();
			if (bb != null) {			
				packet.copyPayloadFrom(bb);
			} else {
				packet.fillSilence();		
			}
			
			// count down on padding
			if (pad > 0 && --pad == 0) {
				newPlayOffset = 0;
			}
		}
		
	}
	
	/**
	 * Sleeps for delay ms, then discards whatever is waiting on both sockets. An IOException here
	 * is only logged.
	 */
	private void flush(int delay) {
		try { Thread.sleep(delay); } catch (InterruptedException e) {}
		try {
			if (rxPacket  != null) rxPacket.flush(rtpChannel);
			if (rxCPacket != null) rxCPacket.flush(rtcpChannel);
		} catch (IOException e) {
			log.debug("io exception flushing: "+e.getMessage());
		}
		
	}
	
	private void handleMediaStarted(HandlerCommand cmd) throws IOException {
		counterparty = cmd.getRemote().getHostAddress()+":"+cmd.getPort();
		if (log.isDebugEnabled()) {
			log.debug("Media Started:"+counterparty+":"+
									cmd.getCodec()+":"+
									cmd.getPacketSize());
		}		
		// A second start without a stop is treated as a restart. The old recording and copy
		// clients are closed before the new addresses are applied.
		if (mediaRunning) {
			log.warn("Handled duplicate media started event"); 
			handleMediaStopped();
		}
 		nextTime = System.currentTimeMillis();
		contra = new InetSocketAddress(cmd.getRemote(),cmd.getPort());
		// Connecting the channel limits receiving to the counterparty. It is also what lets
		// PortUnreachableException be reported.
		rtpChannel.connect(contra);
		

		// Each direction gets its own packet object because the receive and transmit keys differ.
		// Both keys are null when the event had no protocol.
		rxPacket = RTPPacket.getByCodec(cmd.getCodec(),cmd.getPacketSize(),cmd.getRxkey());
		txPacket = RTPPacket.getByCodec(cmd.getCodec(),cmd.getPacketSize(),cmd.getTxkey());
		
		// Drops stale packets left from any earlier session before media starts.
		flush(0);
		
		// assembler is created when media starts so its choice of file writer
		// can use the audio codec
		assembler = new RTPPacketSequencer(txPacket.getPayloadType(),sp.getOwner().allowCompress());
		
		// Recording state and mediaRunning change under this lock. Copy callbacks come from
		// another handler's worker and take the same lock.
		synchronized (this) {
			if (recordEnabled) {
				startRecording(null);
			}
			mediaRunning = true;
		}
		
		for (RTPHandler copyClient : copyClients) {
			copyClient.handleCopyMediaStarted(rxPacket.getPayloadType());
		}
		
	}

	private void handleMediaStopped() throws IOException {
		log.debug("Media Stopped");
		
		synchronized (this) {
			if (recordEnabled) {
				stopRecording();
			}
			mediaRunning = false;			
		}
		
		if (rtpChannel != null) {
			contra = null;
			rtpChannel.disconnect();
		}

		for (RTPHandler copyClient : copyClients) {
			copyClient.handleCopyMediaStopped();
		}
		
		// Drain incoming packets
		flush(100);
		
	}
	
	/**
	 * Runs on the source handler's worker thread, not on this handler's worker. A false return
	 * tells the source that this target has no sophone running.
	 */
	public boolean handleCopyRTPPacket(RTPPacket p) throws IOException {
		if (sp.getSoPhone() == null) {
			// we (the target) do not have a sophone running, so any incoming copy packet
			// is bounced
			log.warn("Bounced unexpected copy RTP packet - target="+sp.toDialString());
			synchronized (this) {
				if (copyMediaRunning) {
					copyMediaRunning = false;
					log.debug("Implicit copyMediaStopped");
				}
			}
			return false;
		}
		// Copied audio is mixed into our transmit only while our own media runs and sendCopies is
		// set.
		if (mediaRunning && sendCopies) {
			jitterBuffer.add(p);
		}
		synchronized (this) {
			if (copyMediaRunning) {
				assembler.handlePacket(p);
			}
		}
		return true;
	}
	
	private void handleCopyMediaStarted(byte payloadtype) {
		log.debug("Copy Media Started");
		synchronized (this) {
			copyMediaRunning = true;
			
			// assembler is created when media starts so its choice of file writer
			// can use the audio codec
			if (assembler == null) {
				log.debug("Creating assembler");
				assembler = new RTPPacketSequencer(payloadtype,sp.getOwner().allowCompress());
			}
			
			if (recordEnabled && recording == null) {
				startRecording(null);
			} else {
				log.debug("Redundant copyMediaStarted");
			}
			
		}
	 }

	private void handleCopyMediaStopped() {
		log.debug("Copy Media Stopped");
		synchronized (this) {
			copyMediaRunning = false;
			if (recordEnabled) {
				stopRecording();
			}
		}
	}
	
	private void handleRecordEnable() {
		log.debug("recording enabled");
		// Recording starts immediately if media is running
		synchronized (this) {
			recordEnabled = true;
			if (mediaRunning || copyMediaRunning) {
				startRecording(null);
			}
		}
	}

	private void handleRecordDisable() {
		log.debug("recording disabled");
		synchronized (this) {
			recordEnabled = false;
			if (mediaRunning || copyMediaRunning) {
				stopRecording();
			}
		}
	}
	
	//  terminates one recording and starts the next one
	private void handleRecordingBreak() {
		log.debug("recording break");
		synchronized (this) {
			if (recording != null) {
				// oneshot using same ucid as starting recording
				Recording copyRecording = recording;
				recording.setNoEnd(true);
				stopRecording();
				startRecording(copyRecording.getUniversalcallid());
				// copy from "previous" recording to ensure noStart        
				if (recording != null) {
					recording.rippleFrom(copyRecording);
					recording.setNoStart(true);
				}
			} else {
				log.warn("Break recording but none active!");
			}
		}
	}
	
	private void handleReset() throws IOException {
		log.debug("reset");
		handleMediaStopped();
		// recordEnabled is cleared after handleMediaStopped, so the stop still closes any active
		// recording.
		recordEnabled = false;
		// releases any tone or loop
		playing = false;
	
	}
	
	private void handleStartCopy(HandlerCommand cmd) {
		RTPHandler copyClient = cmd.getCopyClient();
		// A client added while media runs is started at once. Clients added later are started by
		// handleMediaStarted.
		if (mediaRunning) {
			copyClient.handleCopyMediaStarted(assembler.getPayloadtype());			
		}
 		copyClients.add(copyClient);		
	}

	private void handleEndCopy(HandlerCommand cmd) {
		RTPHandler copyClient = cmd.getCopyClient();
		if (mediaRunning) {
			copyClient.handleCopyMediaStopped();			
		}
 		copyClients.remove(copyClient);				
	}
	
	/**
	 * If there is no active recording, start a recording record and open its wav file.
	 * @param copyUcid
	 */
	private void startRecording(UCID copyUcid) {
		if (recording != null) {
			log.debug("Redundant attempt to start recording when already recording");
			return;
		}
		recording = sp.getOwner().onRecordingStarted(copyUcid);
		// an owner that declines to record returns null
		if (recording == null)
			return;
		long inum = recording.getInum();
		File recfile = SystemBean.getInstance().getRecorder().getNgafs().makeFile(inum,".wav");
		log.debug("start recording: "+inum);
		try {
			WavFileAdapter wfa = WavFileAdapter.getAdapter(recfile);
			assembler.setRaf(wfa, counterparty, inum);
		} catch (IOException e) {
			Alarms.generateAlarm("alarms.file.wavwritefail", 2, Long.toString(recording.getInum()),e.getMessage());
		}
	}
	
	/**
	 * If there is an active recording, close its wavfile and
	 * terminate the recording record. 
	 */
	private void stopRecording() {
		if (recording == null) {
			log.debug("Attempt to stop recording when not recording");
			return;
		}
		log.debug("stop recording");
		try {
			assembler.closeFile(recording.getStartTime());
		} catch (IOException e) {
			log.error("error closing wav file: "+e.getMessage());
		}
		recording.setEndTime(new Date());
		sp.getOwner().onRecordingEnded(recording, assembler.getPayloadtype());
		
		// Create a new packet assembler for this assembly
		assembler = new RTPPacketSequencer(assembler.getPayloadtype(), sp.getOwner().allowCompress());
				
		recording = null;		
	}
	

	
	/**
	 * Returns the oldest command. When noBlock is false it waits until a command exists, and an
	 * interrupt only causes the queue to be checked again.
	 */
	private HandlerCommand checkForCommand(boolean noBlock) {
		do {
			synchronized(queue) {
				if (queue.isEmpty()) {
					if (noBlock) {
						// caller wishes to continue processing
						return null;
					}
				} else {
					return queue.remove(0);
				}
				// no work to do and asked to wait for something to turn up!
				try {
					queue.wait();
				} catch (InterruptedException e) {}
			}
		} while (true);
	}
	
	public void releasePair() {
		if (pair != null) {
			// pair is cleared before release, so a second call does nothing. run() also uses the
			// null pair to tell a deliberate shutdown apart from an error.
			RTPSocketPair temp = pair;
			pair = null;
			temp.release();
		}
	}
	
	public void setMute(boolean mute) {
		this.mute = mute; 
	}
	
	public boolean isMuted() {
		return mute;
	}
	
	/**
	 * A message from a public caller to the worker. Only the fields that match its command code
	 * are set.
	 */
	private class HandlerCommand {
		public static final int MEDIA_STARTED =   1;
		public static final int MEDIA_STOPPED =   2;
		public static final int RECORDING_ENABLE = 3;
		public static final int RECORDING_DISABLE = 4;
		public static final int RECORDING_BREAK = 5;
		public static final int EXIT = 6;
		public static final int RESET = 7;
		public static final int START_COPY = 8;
		public static final int END_COPY = 9;
		
		private int command;
		private InetAddress remote;
		private int port;
		private int packetSize;
		private String codec;
		private RTPHandler copyClient;
		
		private String rxkey;
		private String txkey;
		
		public HandlerCommand(int command) {
			this.command = command;
		}
		
		public HandlerCommand(int command, InetAddress remote, int port, int packetSize, String codec, String rxkey, String txkey) {
			this.command = command;
			this.remote = remote;
			this.port = port;
			this.packetSize = packetSize;
			this.codec = codec;
			this.rxkey = rxkey;
			this.txkey = txkey;
		}
		
		public HandlerCommand(int command, RTPHandler target) {
			this.command = command;
			this.copyClient = target;
		}

		public int getCommand() {
			return command;
		}
		public InetAddress getRemote() {
			return remote;
		}
		public int getPort() {
			return port;
		}
		public int getPacketSize() {
			return packetSize;
		}
		public String getCodec() {
			return codec;
		}
		public RTPHandler getCopyClient() {
			return copyClient;
		}

		public String getRxkey() {
			return rxkey;
		}

		public String getTxkey() {
			return txkey;
		}
		
	}
		

}
