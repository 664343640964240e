package com.velvorix.cscm.rtp;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.util.wave.WavHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class WavFileAdapter
{


	/***************************************************************************
	 * Returns the appropriate WavFileAdapter based on whether the system is configured for
	 * encrypted or unencrypted recordings.
	 * 
	 * @param f  File object representing the file to use
	 * @return WavFileAdapter object
	 * @throws IOException
	 */
	public static WavFileAdapter getAdapter(File f) throws IOException
	{
		// Chosen on every call from the current SystemBean setting.
		if(SystemBean.getInstance().isEncrypting())
			return new SecureWavFile(f);
		else
			return new RegularWavFile(f);
	}

	public abstract void writeHeader(WavHeader wh) throws IOException;

	public abstract void writeData(byte[] data, int offset, int length) throws IOException;

	/**
	 * Default does nothing, so callers can close any adapter.
	 */
	public void close() throws IOException
	{
		// to be overridden
	}
	

	protected byte[] extractHeader(WavHeader wh)
	{
		// 100 is only the starting capacity; the stream grows as the header is written.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
		wh.write(baos);
		return baos.toByteArray();
	}


}
