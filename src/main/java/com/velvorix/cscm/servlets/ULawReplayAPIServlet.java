/*
 * Streams a call's audio as a G.711 u-law WAV to a client that presents a replay token for that
 * uid. The token must name the same inum and carry a time within 16 minutes of now. A .wav found
 * in the local calls store is streamed first; failing that, the call is looked up in the media
 * database and streamed from the ISO archive disk when the drive holds the right one. A 410 means
 * the call is on neither, and a 409 carries the name of the disk to load. Both stream paths go
 * through streamFile, which writes a freshly sized WAV header before the samples.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.rtp.RTPAudioFile;
import com.velvorix.dvdarchive.ArchiveDrive;
import com.velvorix.dvdarchive.ArchiveMedium;
import com.velvorix.iso.DirectoryEntry;
import com.velvorix.iso.ISOException;
import com.velvorix.iso.ISOInputStream;
import com.velvorix.iso.RandomAccessDevice;
import com.velvorix.iso.VolDesc;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.util.wave.G711WavHeader;
import com.velvorix.util.wave.WavHeader;
import com.verint.sfi.SecureInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Servlet to replay a call in &#181;law
 */
public class ULawReplayAPIServlet extends HttpServlet
{
	private static Logger log = Logger.getLogger(ULawReplayAPIServlet.class);
  /**
   * <code>doGet</code> handles replay request. Takes a replay
   * token and uid
   *
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    doWork(req, resp);
  }


  protected void doWork(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {

    SystemBean.getInstance().getUsers();

    // A missing uid reaches Long.parseLong as null, which throws NumberFormatException, so it gets
    // the same 400 "Bad uid" as a non-numeric value.
    String uid = req.getParameter("uid");
    long inum;
    try
    {
      inum = Long.parseLong(uid);
    }
    catch (NumberFormatException e)
    {
      log.error("bad uid: " + uid);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad uid");
      return;
    }

    log.info("API Replay request for inum: " + inum);

    String token = req.getParameter("token");
    if (token == null)
    {
      log.error("missing token");
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing token");
      return;
    }

    ReplayToken rt = new ReplayToken(token);   // don't need to decrypt, since we only
    // check the time and the inum

    rt.getUser();
    // The token's inum must equal the uid; a token issued for another call gives 400.
    long tinum = rt.getInum();
    if (tinum != inum)
    {
      log.error("inum mismatch - token says " + tinum);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad token");
      return;
    }

    long ttime = rt.getTime();
    // The token time may lie up to 16 * 60 * 1000 = 960000 ms from now in either direction, since
    // the absolute difference is compared.
    if (Math.abs(System.currentTimeMillis() - ttime) > 16 * 60 * 1000)
    {
      log.error("token time mismatch");
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad ttime");
      return;
    }

    NGAFileSystem ngafs = new NGAFileSystem(SystemBean.getInstance().getCallsPath());

    // A call still in the calls store is served from there, and the archive is never consulted.
    File wavFile = ngafs.makeFile(inum, ".wav");

    if (wavFile.exists())
    {
      log.debug("found on disk, streaming");
      streamWavFile(wavFile, resp);
      return;
    }

    // need to find out if archive drive exists and if so which media the
    // call is on.
    String device = SystemBean.getInstance().getArchivePath();
    // With no archive device configured, a call missing from disk is answered with 410 and a
    // localized message.
    if (device == null || device.length() == 0)
    {
        log.info("no archive device configured");
        resp.sendError(410, SystemBean.getLocalized(req, "info.replayapi.notondisk"));
        return;
    }

    // need to find the call in the media database.
    TarInfo ti;
    try
    {
      // A null result means the call has no media row and gives a different 410 message; a
      // database failure arrives as ResponseException and gives 500.
      ti = mediaDatabaseCheck(inum);
      if (ti == null)
      {
          log.info("not in media database");
          resp.sendError(410, SystemBean.getLocalized(req, "info.replayapi.notonarchive"));
          return;
      }
    }
    catch (ResponseException e)
    {
       resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Media database check failed");
      return;
    }

    ArchiveDrive drive = ArchiveDrive.getInstance(device, null);
    ArchiveMedium medium = drive.getArchiveMedium();

    try
    {
      // The drive's loaded medium is asked for its number under the call's root, and the call is
      // streamed from the archive only when that number equals the media id. Any exception,
      // whether from this check or from streaming, is logged and falls through to the 409 reply.
      int loadedDisk = medium.getNumber(ti.getRoot());
      if (loadedDisk == ti.getMediaId())
      {
        streamArchiveFile(inum, ti, drive, resp);
        return;
      }
    }
    catch (Exception e)
    {
        log.error("Exception checking disk: " + e.getMessage());
    }

    // The disk name is the root followed by the media id padded to four digits; for example, root
    // "ARC" and id 7 give "ARC0007".
    String diskname = ti.getRoot() + new DecimalFormat("0000").format(ti.getMediaId());

    log.info("sending 409 - inum " + inum + " available on " + diskname);

    resp.sendError(409, diskname);
  }


  /**
   * Joins media, tars and calls on their shared columns and takes the first row's id, root and
   * tarid for the inum. The helper is closed in finally on every path, including the returns.
   */
  private TarInfo mediaDatabaseCheck(long inum) throws ResponseException
  {
    QueryHelper qh = null;

    try
    {

      qh = new CSCMQueryHelper();

      qh.prepareStatement("select id, root, tarid from media natural join tars natural join calls where inum = ?");
      qh.setLong(1, inum);
      ResultSet rs = qh.executeQuery();

      if (rs.next())
        return new TarInfo(rs.getInt(1), rs.getString(2), rs.getInt(3));

      return null;
    }
    catch (SQLException e)
    {
      log.error("sql exception in media db check: " + e.getMessage());
      throw new ResponseException("sql error");
    }
    finally
    {
      if (qh != null)
        qh.close();
    }
  }

  // stream a wav file. There will be no filter support here, the call
  // will be streamed directly out.
  private void streamWavFile(File wavFile, HttpServletResponse resp)
  {
    InputStream is;

	// If opening the stream fails, the client gets a 500, and any error while sending that reply
	// is ignored.
	try
	{
			is = new SecureInputStream(new FileInputStream(wavFile));
	}
	catch (IOException e)
	{
		log.warn("Exception opening input stream: " + e.getMessage());
        try
	    {
    	    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "KMS down?");
        }
        catch (IOException e1)
        {
        	// ignore
        }
        return;
	}

	try
	{
        resp.setContentType("audio/wav");

		// The content type is set here, before streamFile sets the length and writes the header.
		streamFile(is, resp.getOutputStream(), resp);
	}
	catch (IOException e)
	{
		log.warn("io exception streaming file: " + e.getMessage());
		// nothing much to do here, since we've already set HTTP headers
	}
	finally
	{
		try
		{
			// The input is closed in finally whether streaming succeeded or failed.
			is.close();
		}
		catch (IOException e)
		{
			// ignore
		}
	}
  }

  /**
   * Reads the input as u-law RTP audio and writes a WAV header sized for its sample count. It then
   * copies samples in 8000-byte chunks from a running offset until getSamples returns zero or
   * less. The content length comes from the header and is set before the header is written,
   * because writing the body commits the response. A failed write ends the copy without closing
   * the output.
   */
  private void streamFile(InputStream is, OutputStream os, HttpServletResponse resp) throws IOException
  {
    RTPAudioFile af = new RTPAudioFile(is, "g711U", true);
    int samples = af.getLength();

// write wav header with content-size - write this to the output.
    WavHeader wh = new G711WavHeader((short) 7, samples);
    resp.setContentLength(wh.getOverallLength());
    wh.write(os);

    // do the pull loop here.
    byte[] buffer = new byte[8000];
    long offset = 0;
    int length;
    while ((length = af.getSamples(offset, buffer, 0, buffer.length)) > 0)
    {
      offset += length;
      try
      {
          os.write(buffer, 0, length);
      }
      catch (IOException e)
      {
        log.warn("io exception writing to replay socket");
        return;
      }
    }

    os.close();
  }

  /**
   * Reads the archive disk as an ISO volume and lists its root directory. It picks the entry whose
   * upper-cased name starts with the tar id plus ".TAR" (tarid 42 gives "42.TAR"; if several
   * match, the last one wins). It then walks the tar entries until one is named inum plus ".wav",
   * such as "1234.wav", and streams it. If no entry matches, the tar stream is closed and nothing
   * is written. ISO errors are rethrown as IOException, and the device is closed in finally.
   */
  private void streamArchiveFile(long inum, TarInfo ti, ArchiveDrive drive, HttpServletResponse resp) throws IOException
  {
    RandomAccessDevice raf = null;

    try
    {
      raf = drive.getRAF();
// get the volume descriptor and root directory entry.
      VolDesc vd = new VolDesc(raf, 34 * 1024L);

// Get the contents of the root directory
      DirectoryEntry[] files = vd.getRootDir().listFiles(raf);

// look for the tar file holding the call.
      String tarname = "" + ti.getTarID() + ".TAR";
      log.debug("Looking for tar: " + tarname);
      DirectoryEntry tar = null;

      for (int i = 0; i < files.length; i++)
      {
        String fname = files[i].getName().toUpperCase();
        if (fname.startsWith(tarname))
          tar = files[i];
      }

      if (tar == null)
        throw new IOException("Tar file not found");

      TarInputStream tis = new TarInputStream(new ISOInputStream(raf, tar.getLocation(), tar.getLength()));

      TarEntry te;

      for (;;)
      {
        te = tis.getNextEntry();
        if (te == null)
        {
          tis.close();
          return;
        }

        String name = te.getName();
        log.debug("tar entry is " + name);
// need to find the right file
        if (name.equals(Long.toString(inum) + ".wav"))
        {
          // The tar entry's size is set as the content length here, but streamFile sets it again
          // from the WAV header it writes.
          resp.setContentLength((int) te.getSize());
          resp.setContentType("audio/wav");

// now stream it. The size is cast to int for the content length.
          streamFile(tis, resp.getOutputStream(), resp);
          return;
        }

      }
    }
    catch (IOException e)
    {
      throw new IOException("IOException reading: " + e.getMessage());
    }
    catch (ISOException e)
    {
      throw new IOException("ISOException reading: " + e.getMessage());
    }
    finally
    {
      if (raf != null)
      {
        log.debug("closing iso file");
        raf.close();
      }

    }
  }

  /**
   * Signals a failed media database lookup, so doWork can answer 500 instead of 410.
   */
  private class ResponseException extends Exception
  {
    public ResponseException(String message)
    {
        super(message);
    }
  }

  /**
   * Holds the media id, archive root and tar id from one media database row; doWork uses the first
   * two for the disk check and the disk name, and streamArchiveFile uses the tar id to find the
   * tar file.
   */
  private class TarInfo
  {
    private int mediaId;
    private String root;
    private int tarid;

    public TarInfo(int mediaId, String root, int tarid)
    {
        this.mediaId = mediaId;
        this.root = root;
        this.tarid = tarid;
    }

    public int getMediaId()
    {
      return mediaId;
    }

    public String getRoot()
    {
      return root;
    }

    public int getTarID()
    {
      return tarid;
    }
  }
}
