/*
 * Encodes raw 16-bit little-endian PCM into packed codec output through a native G726jniCodec and
 * writes the result to a wrapped stream. Callers hand whole byte chunks to encodeAndWrite, which
 * converts, encodes and writes in one call.
 */
package com.velvorix.cscm.engine;

import com.velvorix.g726jni.G726jniCodec;
import com.velvorix.g726jni.G726jniException;
import com.velvorix.util.LittleEndian;

import java.io.IOException;
import java.io.OutputStream;

public class G726WordOutputStream extends OutputStream
{
	private OutputStream os;
	private G726jniCodec codec;
	/**
	 * Caps one call at 8004 samples (16008 input bytes); the encoded buffer holds a quarter of
	 * that, one output byte per four samples.
	 */
	private static final int IN_BUFFER_SIZE = 8004;
	private short[] input = new short[IN_BUFFER_SIZE];
	private byte[] encoded = new byte [IN_BUFFER_SIZE/4];
	
	public G726WordOutputStream(OutputStream os) throws G726jniException
	{
		this.os = os;
		codec = new G726jniCodec();
	}
	
	public void encodeAndWrite(byte[] in, int len) throws IOException
	{
		int i,nshorts,min,max;
		// Example: len 1002 gives 501 samples, trimmed to 500, which encode to 125 bytes written.
		nshorts = (len/2);
		// only allow multiples of 4 samples, drop the rest
		nshorts = nshorts - (nshorts%4);
		min = max = 0;
		try
		{
			for(i=0;i<nshorts;i++)
			{
				// 16 bit little endian signed twos complement values
				input[i] = LittleEndian.getShort(in,i*2);
				if(input[i] > max)
					max = input[i];
				if(input[i] < min)
					min = input[i];
			}
			codec.encode(input,encoded,nshorts);
		}
		catch(G726jniException e)
		{
			throw new IOException("g726 codec exception" + e.getMessage());
		}
		os.write(encoded,0,nshorts/4);
	}

	@Override
	public void write(int b) throws IOException
	{
		// not needed
	}
}
