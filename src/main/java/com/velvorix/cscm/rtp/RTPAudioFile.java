package com.velvorix.cscm.rtp;

import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.g726jni.G726jniCodec;
import com.velvorix.g729jni.G729jniCodec;
import com.velvorix.util.wave.WavParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * This class is used to playback previously recorded calls.
 * A stream is read, and de-compressed if needed, into a temporary file, either in the
 * calling thread or in a bg thread.
 * It also supports static wav files.
 *
 */

public class RTPAudioFile implements Runnable {
	
	private static Logger log = Logger.getLogger(RTPAudioFile.class);
	
	private Thread childThread;
	
	private RandomAccessFile file;
	private File tmpFile;
	/**
	 * Readers use this to decide what data exists, so it is advanced only after the write
	 * completes, inside the file lock.
	 */
	private long writePointer= 0; // The length of the file - must be updated after every write!
	/**
	 * Length of the wav header, so sample offsets count from the start of the audio.
	 */
	private long readOffset = 0;  // used for static .wav files
	private InputStream stream;  // the stream we're getting the recording data from
	private boolean streaming = false;    // this is set for dynamic real-time recordings
	private String replayCodec;
	
	public static final int TAG_G711U = 7;
	public static final int TAG_G726 = 100;
	public static final int TAG_G729A = 131;
	
	/**
	 * The constructor for static recordings.
	 * @param staticFile The file to process
	 * @param replayCodec the desired replay codec
	 * @throws IOException If there's a problem with the file or codec
	 */
	public RTPAudioFile(File staticFile, String replayCodec)
		throws IOException {
		int requiredTag =0;
		if (replayCodec.equals("g711U"))
			requiredTag = TAG_G711U;
		else if (replayCodec.equals("g729A"))
			requiredTag = TAG_G729A;
		else
			throw new IOException("cannot open file for replay for codec: "+replayCodec);
		file = new RandomAccessFile(staticFile, "r");
		// Reads through the file itself, so after parsing the file pointer sits at the start of
		// the audio.
		RandomAccessInputStream stream = new RandomAccessInputStream();
		WavParser parser = new WavParser();
		try {
			parser.parse(stream);
		}
		catch (ParseException pe){
			throw new IOException("bad wav file: "+pe.getMessage());
		}
		if (parser.getTag()!=requiredTag){
			file.close();
			throw new IOException("wav file tag mismatch - required="+requiredTag+" found="+parser.getTag());
		}
		else
			readOffset = file.getFilePointer();
	}

	/**
	 * The constructor for recordings coming in from a stream
	 * @param stream The InputStream to read the file from
	 * @param replayCodec the desired replay codec
	 * @throws IOException If there's a problem with the file or codec
	 */
	public RTPAudioFile(InputStream stream, String replayCodec)
		throws IOException {
		this(stream, replayCodec, true);
	}
	
	public RTPAudioFile(InputStream stream, String replayCodec, boolean foreground)
		throws IOException {
		streaming = true;  // the length grows while the stream is being read
		this.replayCodec = replayCodec;
		File tempdir = new File(CSCMProperties.getWitnessHome(), "tmp");
		try {
			tmpFile = File.createTempFile("replay", ".raw", tempdir);
			log.debug("RTPAudioFile on file: "+tmpFile.getAbsolutePath());
			file = new RandomAccessFile(tmpFile,"rw");
		}
		catch (IOException ioe){
			// The stream is closed here because on failure the constructor does not hand it on to
			// a reader.
			try {stream.close();} catch (IOException e){}
			throw ioe;
		}
		this.stream = stream;
		if (foreground){
			// Setting childThread to the current thread lets run's loops pass their ownership
			// check.
			childThread = Thread.currentThread();
			run();
		}
		else {
			childThread = new Thread(this);
			childThread.setDaemon(true);
			childThread.setPriority(Thread.NORM_PRIORITY-1);
			childThread.start();
		}
	}
	
	public int getLength(){
		return (int)writePointer;
	}
	
	@Override
	protected void finalize()
		throws Throwable {
        log.debug("finalising " + (tmpFile!=null ? tmpFile.getName() : ""));
        try {
        	if(file!=null)
        		file.close();
        }
        catch (IOException e) {
        	log.warn("IOException closing file "+e.getMessage());
        }
        if(tmpFile!=null){
        	if (!tmpFile.delete())
        		log.error("Failed to delete temp file");
        }
    }			
	
	/**
	 * Get some samples.  We have to synchronize (not ideal) because multiple threads may be reading the data.
	 * @param offset The offset into the file (samples).
	 * @param buffer The buffer to put the samples in.
	 * @param bufOffset The offset in the buffer
	 * @param length The number of samples to get
	 * @return The actual number of samples returned - 0 if a streaming recording has
	 * 			not yet reached the offset or on error
	 */
	public int getSamples(long offset, byte[] buffer, int bufOffset, int length){
		// A streaming reader asking past the written end gets 0, meaning not yet available rather
		// than end of file.
		if (streaming && offset>=writePointer)
			return 0;
		synchronized(file){
			try {
				// Seek and read are one step under the lock, as another thread could move the
				// shared file pointer between them.
				file.seek(offset+readOffset);
				int actual = file.read(buffer, bufOffset, length);
				// End of file is reported as 0 samples.
				return actual<0 ? 0 : actual;
			}
			catch (IOException e){
				return 0;
			}		
		}
	}
	
	/**
	 * Stream in the call, and decode if needed
	 */	
	public void run(){
		log.debug("starting bg thread to stream audio file");
		WavParser wp = new WavParser();
		try {
			wp.parse(stream);
		}
		catch (ParseException pe){
			log.error("error parsing wav header "+pe.getMessage());
			return;
		}

		switch (wp.getTag()){
			case TAG_G711U:
				if (replayCodec.equals("g711U"))
					runCopy(wp);
				else
					log.error("incompatible codec - cannot convert from 711");
				break;
			case TAG_G726:
				if (replayCodec.equals("g711U"))
					runG726toMU(wp);
				else
					log.error("incompatible codec - cannot convert from 726");
				break;
			case TAG_G729A:
				if (replayCodec.equals("g729A"))
					runCopy(wp);
				else if (replayCodec.equals("g711U"))
					runG729AtoMU(wp);
				else
					log.error("incompatible codec - cannot convert from 729");
				break;
			default:
				log.error("bad wav file tag "+wp.getTag());
				return;
		}
		log.debug("finished bg thread reading file");		
	}

	/**
	 * Copies the stream unchanged, for when the recording codec is the same as the replay codec.
	 * 
	 * @param wp the parsed .wav header object
	 */
	private void runCopy(WavParser wp){
		Thread me = Thread.currentThread();
		byte[] buffer = new byte[8000];  // arbitrary large size
		int length = wp.getLength();  // may change if file is currently streaming
		try {
			int length1;
			while (true){
				// A negative read is end of stream; zero means no data yet, so the loop waits 100
				// ms and tries again.
				if ((length1=stream.read(buffer))<0)
					break;
				else if (length1==0){
					try {Thread.sleep(100);} catch (InterruptedException e){}
				}
				else if (childThread!=me)
					break;
				else {
					synchronized(file){
						try {
							file.seek(writePointer);
							file.write(buffer,0,length1);
							writePointer+=length1;
						}
						catch (IOException ioe){
							log.error("error writing to audio file "+tmpFile.getName()+" "+ioe.getMessage());
							return;
						}
					}
				}
			}
			return;
		}
		catch (IOException ioe){
			log.error("error in bg thread fetching call"+ioe.getMessage());
		}
		finally {
			try {
				stream.close();
			}
			catch (IOException e){}
		}
	}

	/**
	 * Method to run for replaying from a RTP G.726 recording to a G.711u phone.
	 * 
	 * @param wp the parsed .wav header object
	 */
	private void runG726toMU(WavParser wp){
		Thread me = Thread.currentThread();
		byte[] buffer = new byte[1000];  // arbitrary large size
		// Each 2-bit G.726 input byte decodes to four 8-bit G.711 samples, so 1000 bytes in fill
		// 4000 out.
		byte[] bout = new byte[4000]; // decoded output, four times the input size
		// Only 2 bits per sample is handled, as that sets the 4:1 expansion used for the output
		// size.
		if (wp.getBitsPerSample()!=2){
			log.error("bad bits per sample "+wp.getBitsPerSample());
			return;
		}
		try { 
			G726jniCodec codec = new G726jniCodec();
			int length;
			while (true){
				if ((length=stream.read(buffer))<0)
					break;
				else if (length==0){
					try {Thread.sleep(100);} catch (InterruptedException e){}
				}
				else if (childThread!=me)
					break;
				else {
					codec.decode(1, buffer, bout, length);
					synchronized(file){
						try {
							file.seek(writePointer);
							file.write(bout,0,length*4);
							writePointer+=(length*4);
						}
						catch (IOException ioe){
							log.error("error writing to audio file "+tmpFile.getName()+" "+ioe.getMessage());
							break;
						}
					}
				}
			}
		}
		catch (Exception ioe){
			log.error("error in bg thread fetching call"+ioe.getMessage());
		}
		finally {
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Method to run for replaying a RTP G729-A recording to a G.711u phone.
	 * 
	 * @param wp the parsed .wav header object
	 */
	private void runG729AtoMU(WavParser wp){
		Thread me = Thread.currentThread();
		byte[] buffer = new byte[1000];  // arbitrary large size
		// Each 10-byte G.729A frame decodes to 80 G.711 samples, so 1000 bytes in fill 8000 out.
		byte[] bout = new byte[8000]; // decoded output, eight times the input size
		int length = wp.getLength();  // may change if file is currently streaming
		try { 
			G729jniCodec codec = new G729jniCodec();
			int offset = 0;
			int length1;
			while (true){
				// Reads after any leftover partial frame, so the leftover stays in front of the
				// new bytes.
				length1=stream.read(buffer, offset, buffer.length-offset);
				if (length1<0 || childThread!=me)
					break;
				length1 += offset;
				// only whole 10 byte frames are decoded, the remainder is kept for the next read
				offset = (length1%10);
				length1-=offset;
				codec.decode(1, buffer, bout, length1);
				if (offset!=0)
					System.arraycopy(buffer, length1, buffer, 0, offset);
				synchronized(file){
					try {
						file.seek(writePointer);
						file.write(bout,0,length1*8);
						writePointer+=(length1*8);
					}
					catch (IOException ioe){
						log.error("error writing to audio file "+tmpFile.getName()+" "+ioe.getMessage());
						break;
					}
				}
			}
		}
		catch (Exception ioe){
			log.error("error in bg thread fetching call"+ioe.getMessage());
		}
		finally {
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * This class will have read called on it to read the header of the wav file.
	 */
	private class RandomAccessInputStream extends InputStream {
		/**
		 * Single byte reads are not supported and always report end of stream.
		 */
		@Override
		public int read(){
			// The wav parser is expected to use only the array read, which reads straight from the
			// file.
			return -1;
		}
		
		@Override
		public int read(byte[] b, int off, int len)
			throws IOException
		{
			return file.read(b, off, len);
		}
	}
}
