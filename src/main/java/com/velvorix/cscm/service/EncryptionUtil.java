package com.velvorix.cscm.service;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/*******************************************************************************
 *
 * Class that delivers utility methods for AES string encryption or decryption.
 *
 */
public class EncryptionUtil
{
	private static Logger log = Logger.getLogger(EncryptionUtil.class);

	/**
	 * 32 bytes, so decryptStrong uses AES-256.
	 */
	private static final byte[] superstrongkey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
										0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
										0x00 };

	/**
	 * 16 bytes, so AES-128. encrypt, encryptBinaryStrong and decryptLight all use this key.
	 */
	private static final byte[] strongkey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
										0x00, 0x00 };

	/**
	 * 16 bytes, one AES block, as CBC requires.
	 */
	private static final byte[] IV = new byte[] { (byte)0xa0, 0x66, 0x45, (byte)0xe4, 0x3b, 0x11, (byte)0xf6, (byte)0xd6, (byte)0xbe, 0x67, (byte)0x8b, 0x1c, (byte)0xb2, 0x41,
										(byte)0xab, 0x68 };

	/*************************************************************
	 * The name of the algorithm to use must match EXACTLY ONE of the provider spec for generating
	 * secret keys.
	 * 
	 */
	private static String ENCRYPT_ALGORITHM = "AES"; // Must match one of the Provider specs.

	// Transformation passed to Cipher.getInstance()
	private static String ENCRYPT_ALGORITHM_TYPE = "AES/CBC/NoPadding";

	/***************************************************************************
	 * Decrypt a string that was encrypted using encrpyt().
	 * 
	 * @param aesString - The encrypted string, as a hexadecimal representation, to decrypt.
	 * @return decrypted String - The decrypted string.
	 * @throws Exception if null or zero-length is supplied or the string fails to be decrypted.
	 * @see EncryptionUtil#encrypt(String)
	 */
	public static String decryptStrong(String aesString) throws Exception
	{
		// Uses the 32-byte key, so it does not invert encrypt(). decryptLight does.
		return decrypt(aesString, superstrongkey);
	}

	public static String decryptLight(String aesString) throws Exception
	{
		return decrypt(aesString, strongkey);
	}
	
	private static String decrypt(String aesString, byte[] keyBytes) throws Exception
	{
		// Null, empty and whitespace-only input are all rejected before any cipher work.
		if(aesString == null || aesString.trim().length() == 0)
		{
			throw new Exception("String provided for decryption is not valid");
		}

		try
		{
			Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM_TYPE);
			IvParameterSpec ivSpec = new IvParameterSpec(IV);
			SecretKeySpec sKeySpec = new SecretKeySpec(keyBytes, ENCRYPT_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, sKeySpec, ivSpec);

			// An odd-length string loses its last digit. A non-hex digit throws
			// NumberFormatException, which the catch below neither logs nor wraps.
			byte[] aesBytes = getAES(aesString);
			byte[] decryptedData = cipher.doFinal(aesBytes);

			// remove pad characters and convert byte[] back to String
			String decryptedString = removePassPhrase(decryptedData);

			return decryptedString;
		}
		catch(GeneralSecurityException gse)
		{
			log.error("AES Decryption failure: " + gse.getMessage());
			// Rethrown unchanged, whereas encrypt wraps the exception in a plain Exception.
			throw gse;
		}
	}

	/***************************************************************************
	 * Encrypt a String using the AES crypo algorithm. Returns a hexadecimal string representation of
	 * the encrpyted String.
	 * 
	 * @param originalString The String to encrypt.
	 * @return String A hexadecimal String of the encrpyted string.
	 * @throws Exception if the String is not encrypted using AES successfully.
	 */
	public static String encrypt(String originalString) throws Exception
	{

		try
		{
			Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM_TYPE);
			IvParameterSpec ivSpec = new IvParameterSpec(IV);
			SecretKeySpec sKeySpec = new SecretKeySpec(strongkey, ENCRYPT_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, ivSpec);

			// Uses the platform default charset. Decryption maps each byte to one char, so only
			// single-byte text comes back unchanged.
			byte[] originalData = originalString.getBytes();
			byte[] paddedData = padPassPhraseForAES(originalData);
			byte[] encryptedData = cipher.doFinal(paddedData);
			String hexadata = getAESHexaString(encryptedData);
			return hexadata;
		}
		catch(GeneralSecurityException gse)
		{
			log.error("AES Encryption failure: " + gse.getMessage());
			throw new Exception(gse);
		}
	}

	public static byte[] encryptBinaryStrong(byte[] input)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM_TYPE);
			IvParameterSpec ivSpec = new IvParameterSpec(IV);
			SecretKeySpec sKeySpec = new SecretKeySpec(strongkey, ENCRYPT_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, ivSpec);
			return cipher.doFinal(input);
		}
		catch(Exception e)
		{
			log.error("AES binary encryption failure:" + e.getMessage());
			// On any failure, including a length that is not a multiple of 16, returns an all-zero
			// array of the input's length.
			return new byte[input.length];
		}
	}

	/***************************************************************************
	 * Converts a String representation of a hexadecimal number to a byte array.
	 * 
	 * @param hexaString String - Hexadecimal representation of a number - presumably the
	 *            AES-128-bit-encrypted representation.
	 * @return byte[] An array containing the numerical value of each hex digit pair converted to
	 *         byte format.
	 */
	private static byte[] getAES(String hexaString)
	{
		byte[] bts = new byte[hexaString.length() / 2];
		for(int i = 0; i < bts.length; i++)
		{
			bts[i] = (byte)Integer.parseInt(hexaString.substring(2 * i, 2 * i + 2), 16);
		}


		return bts;
	}

	/***************************************************************************
	 * Converts a byte array to a hexadecimal string representation.Used for representing AES 128 bit
	 * encrypted values.
	 * 
	 * @param array byte[]. The byte array to convert.
	 * @return Hexadecimal String - the string representation of the byte array values.
	 */
	public static String getAESHexaString(byte[] array)
	{
		StringBuffer hexHold = new StringBuffer();

		String hs;

		int bytCount = array.length;

		Byte value;

		for(int i = 0; i < bytCount; i++)
		{
			value = array[i];
			// The mask stops sign extension, so byte -1 becomes "FF" rather than "FFFFFFFF".
			hs = Integer.toHexString(value.intValue() & 0xFF).toUpperCase();
			if(hs.length() < 2)
			{ // add leading 0
				hs = "0" + hs;
			}
			hexHold.append(hs);
		}
		return hexHold.toString();
	}

	/***************************************************************************
	 * Removes passPhrase padding (nulls) from the original aes string
	 * 
	 * @param decryptedData byte[]. The decrypted data including nulls.
	 * @return String without null chars. If characters are found where their value is 0 (e.g. null
	 *         char) they will be ignored.
	 */
	private static String removePassPhrase(byte[] decryptedData)
	{
		StringBuffer sb = new StringBuffer();
		for(byte aDecryptedData : decryptedData)
		{
			// Zero bytes are dropped wherever they occur, not only at the end, so a plaintext
			// containing NULs loses them.
			if(aDecryptedData != 0)
			{ // do not append null chars
				sb.append((char)aDecryptedData);
			}
		}
		return sb.toString();
	}

	/***************************************************************************
	 * Create an array padded with nulls up to at least the nearest 16 byte boundary for use with AES
	 * 128 encoding.
	 * 
	 * @param originalData byte[]. The byte array to pad.
	 * @return byte array The padded array.
	 */
	private static byte[] padPassPhraseForAES(byte[] originalData)
	{
		// smallest size for aes is 16
		// must be padded with nulls up to the nearest 16 chunk size
		int length = originalData.length;
		// Always adds at least one byte of padding: 0 bytes become 16, 15 become 16, 16 become 32,
		// and 20 become 32.
		int mod = (length / 16) + 1;

		byte[] newArray = new byte[16 * mod];
		for(int i = 0; i < newArray.length; i++)
		{
			if(i < length)
			{ // add original data
				newArray[i] = originalData[i];
			}
			else
			{ // add nulls
				newArray[i] = (byte)0;
			}
		}
		return newArray;
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length != 2)
		{
			System.out.println("Usage: [E|D] string");
			return;
		}

		// Any first argument other than D or E prints nothing.
		if(args[0].equalsIgnoreCase("D"))
		{
			// "D" uses decryptLight because it shares the 16-byte key with encrypt.
			System.out.println(decryptLight(args[1]));
		}
		else if(args[0].equalsIgnoreCase("E"))
		{
			System.out.println(encrypt(args[1]));
		}
	}
}
