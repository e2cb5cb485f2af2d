/*
 * Packs a payload into encrypted buffers and unpacks it again, returning 0 on success or one of
 * the negative error codes. RssEncodeRsa makes a random 32-byte AES key and passes it to
 * RssRsa.Encrypt. After the RSA output it appends a 4-byte length/pad header and the AES
 * ciphertext of the zero-padded payload; RssDecodeRsa walks the same layout back. RssEncodeAes and
 * RssDecodeAes instead use a caller-held key mixed with a random 32-byte IV stored in a 36-byte
 * header. All four share AesEncrypt16 and AesDecrypt16, so every encrypted length must be a
 * multiple of 16.
 */
package com.att.agnclient.vpnAuthorization;

import com.att.agnclient.logging.EventLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class RssApi {
	public static final int RssErrorMemory	= -1;	//	Out of memory or allocation error
	public static final int RssErrorCorrupt = -2;	//	Message or data is corrupted
	public static final int RssErrorBadKey = -3;	//	Key is not valid
	public static final int RssErrorBadFile = -4;	//	File errors
	public static final int RssErrorBadParameter = -5;  //	Bad parameter
	public static final int RssErrorInternal1 = -6;
	public static final int RssErrorInternal2 = -7;	//	Internal logic error in API code
	public static final int RssErrorInternal3 = -8;	//	Internal logic error in API code
	public static final int RssErrorInternal4 = -9;	//	Internal logic error in API code

	static EventLog eLog = EventLog.getInstance();

	//	AES packet layout: 4-byte info header followed by a 32-byte IV
	private static final int sizeof_AesIvSize = 32;
	private static final int sizeof_AesInfoSize = 4;

	/**
	 * Turns any constructor exception into a logged null, so callers test for null rather than
	 * catching.
	 */
	public static RssBuffer RssBufferAlloc(int Size)
	{
		RssBuffer Buffer;

		try {
			Buffer = new RssBuffer(Size);
		} catch (Exception e) {
			eLog.writeLn("Exception caught in RssBufferAlloc: " + e.getLocalizedMessage(), false);
			Buffer = null;
		}

		return Buffer;
	}

	/**
	 * The caller must preallocate AesData[0] (at least 32 bytes) and RsaData[0] (large enough for
	 * the RSA output plus 4 plus the padded payload length). On success AesData[0] holds the plain
	 * key and RsaData[0] the whole packet.
	 */
	public static int RssEncodeRsa(String AxltAlias, RssBuffer[] PayloadData, RssBuffer [] AesData, RssBuffer[]RsaData)
	{
		int 		Rc = RssErrorBadParameter;
		int 	 	ix, pad;
		int 		AesLen, KeyLen;

		if ((AxltAlias != null) && (PayloadData != null) && ((PayloadData[0].Count) > 0) && (AesData != null) && (RsaData != null)) {
			//	Sizes
			KeyLen = 32;
			// Rounds up to the AES block size. For example, Count 20 gives pad (16-4)%16 = 12 and
			// AesLen 32, while Count 32 gives pad 0.
			pad = (16 - (PayloadData[0].Count % 16)) % 16;
			AesLen = PayloadData[0].Count + pad;

			//	Generate a random AES key
			Random rand = new SecureRandom();
			byte[] key = new byte[32];
			rand.nextBytes(key);

			// The plain key stays in AesData; a copy is placed in RsaData's array for
			// RssRsa.Encrypt to work on.
			System.arraycopy(key, 0,								AesData[0].Data, 0, KeyLen);

			System.arraycopy(AesData[0].Data,  0,	RsaData[0].Data, 0, KeyLen);

			//	Emulate RSA "encryption"
			RsaData[0].Count = RssRsa.Encrypt(AxltAlias, RsaData[0].Data, KeyLen);
			// A count of zero or less marks an RSA failure and is passed back unchanged as Rc.
			if (RsaData[0].Count > 0) {

				//	Fill the AES buffer sequencer fields
				ix = RsaData[0].Count;
				// The reverseBytes-then-mask step yields the high byte, so count and pad are
				// stored big-endian. For example, count 0x0102 is written as 0x01 then 0x02,
				// matching ByteBuffer's default order used by RssDecodeRsa.
				RsaData[0].Data [ix++] = (byte) (Short.reverseBytes((short)RsaData[0].Count) & 0xFF);
				RsaData[0].Data [ix++] = (byte) ((short)RsaData[0].Count & 0xFF);
				RsaData[0].Data [ix++] = (byte) (Short.reverseBytes((short)pad) & 0xFF);
				RsaData[0].Data [ix++] = (byte) ((short)pad & 0xFF);

				//	Actual AES "encrypt"
				if (AesEncrypt16(256, AesData[0].Data, RsaData[0].Data, ix, PayloadData[0].Data, 0, AesLen))
				{

					// Total packet length is the RSA section, plus the 4 header bytes, plus the
					// padded ciphertext.
					RsaData[0].Count += AesLen + 4;			//	Fix to take in account of AES encryption of padded data
					Rc = 0;
				} else {
					Rc = RssErrorInternal2;
				}
			} else {
				Rc = RsaData[0].Count;
			}
		}
		if(Rc != 0) {
			RssBufferFree(AesData[0]);
			RssBufferFree(RsaData[0]);
		}
		return Rc;
	}

	/**
	 * Unlike the encoder, this allocates AesData[0] and PayloadData[0] itself. The header position
	 * is computed from the packet before RssRsa.Decrypt runs.
	 */
	public static int RssDecodeRsa(String AxltAlias, RssBuffer[] RsaData, RssBuffer [] AesData, RssBuffer[]PayloadData)
	{
		int 		Rc = RssErrorBadParameter;
		int 		ix, rl, pad, KeySize;

		if ((AxltAlias != null) && (RsaData != null) && (RsaData[0].Count > 0)) {

			ByteBuffer buffered = ByteBuffer.wrap(RsaData[0].Data);

		    //	Sizes
			KeySize = 32;	//	Fixed as AES256
			// The int at offset 8 is rounded up to whole bytes with (n+7)/8 and offset by 10. For
			// example, 2048 gives ix = 10 + 256 = 266. The wrapped buffer shares the array, so
			// later reads see whatever Decrypt leaves in Data.
			ix = 10 + ((buffered.getInt(8) + 7) / 8);

			//	Emulate RSA "decryption"
			RsaData[0].Count = RssRsa.Decrypt(AxltAlias, RsaData[0].Data, RsaData[0].Count);

			if (RsaData[0].Count > 0) {

				if ((AesData[0] = RssBufferAlloc(KeySize)) != null) {
					//	Get AES encrypt fields
					rl = buffered.getShort(ix);
					pad = buffered.getShort(ix + 2);

					// Rejects any pad outside 0..255, including negative values from the signed
					// short read.
					if ((pad & (~0xFF)) == 0) {
						//	Get AES key
						System.arraycopy(RsaData[0].Data, 0, AesData[0].Data, 0, KeySize);

						//	Actual AES decrypt
						if ((PayloadData[0] = RssBufferAlloc(rl)) != null) {
							// Skips the 4 header bytes so decryption starts at the ciphertext.
							ix += 4;
							if (!AesDecrypt16(256, AesData[0].Data, PayloadData[0].Data, 0, RsaData[0].Data, ix, rl + pad)) {
								Rc = RssErrorInternal2;
							} else {
								Rc = 0;
							}
						} else {
							//	Payload buffer alloc failed
							Rc = 0;
						}
					} else {
						Rc = RssErrorInternal3;
					}
				} else {
					Rc = RssErrorMemory;
				}
			} else {
				Rc = RsaData[0].Count;
			}
		}
		if(Rc > 0) {
			RssBufferFree(AesData[0]);
			RssBufferFree(PayloadData[0]);
		}
		return Rc;
	}

	/**
	 * Layout of AesData[0]: short 32 at offset 0, unpadded payload count at offset 2, IV at 4..35,
	 * ciphertext from 36. AesKey.Data is altered during the call and restored before return.
	 */
	public static int RssEncodeAes(RssBuffer AesKey, RssBuffer PayloadData, RssBuffer [] AesData)
	{
		int 		Rc = RssErrorBadParameter;
		int 		ix;
		int 		len;

		if ((AesKey != null) && (PayloadData != null) && (AesData != null)) {
			//	Allocate the data area
			len = PayloadData.Count + ((16 - (PayloadData.Count % 16)) % 16);
			if ((AesData[0] = RssBufferAlloc(sizeof_AesIvSize + sizeof_AesInfoSize + len)) != null) {
				ByteBuffer readPos = ByteBuffer.wrap(AesData[0].Data);

				//	Fill the AES buffer sequencer fields
				((Buffer)readPos).position(0);
				// Relative put at position 0; the count then goes to absolute offset 2. Both are
				// signed 16-bit, so payloads must stay under 32768 bytes.
				readPos.putShort((short)sizeof_AesIvSize);
				readPos.putShort(2, (short)(PayloadData.Count));

				//	Fill IV
				Random rand = new SecureRandom();
				byte[] iv = new byte[32];
				rand.nextBytes(iv);
				// The offset wrap plus slice makes put start writing at index 4, directly after
				// the info header.
				ByteBuffer.wrap(AesData[0].Data, sizeof_AesInfoSize, sizeof_AesIvSize).slice().put(iv);

				//	Exclusive-Or key bits with IV
				for (ix = 0; ix < sizeof_AesIvSize; ++ix) {
					AesKey.Data[ix] ^= AesData[0].Data[ix + sizeof_AesInfoSize];
				}

				//	Actual AES encrypt
				if (AesEncrypt16(256, AesKey.Data, AesData[0].Data,
						sizeof_AesInfoSize + sizeof_AesIvSize, PayloadData.Data, 0, len)) {
					Rc = 0;
				} else {
					Rc = RssErrorInternal1;
				}

				//	Re exclusive-or key bits with IV
				for (ix = 0; ix < sizeof_AesIvSize; ++ix) {
					AesKey.Data[ix] ^= AesData[0].Data[ix + sizeof_AesInfoSize];
				}
			} else {
				Rc = RssErrorMemory;
			}
		}
		return Rc;
	}

	public static int RssDecodeAes(RssBuffer AesData, RssBuffer [] AesKey, RssBuffer[]PayloadData)
	{
		int 		Rc = RssErrorBadParameter;
		int ix, l;

		eLog.writeLn("RssDecodeAes:  Decrypting payload...",false);
		if ((AesData != null) && (PayloadData != null)	) {
			// Reads the unpadded length from offset 2 and rounds it up to 16 to decrypt, e.g. 20
			// becomes 32. Count is then set back to 20, so trailing pad bytes are ignored.
			ByteBuffer buffered = ByteBuffer.wrap(AesData.Data);
			//	Get AES encrypt fields
			l = buffered.getShort(2);

			//	Set the size of the payload data structure
			l += ((16 - (l % 16)) % 16);

			//	Allocate the payload data structure
			if ((PayloadData[0] = RssBufferAlloc(l)) != null) {
				//	Based on AES packet, fix the size
				PayloadData[0].Count = 	 buffered.getShort (2);

				//	Exclusive-Or key bits with IV
				for (ix = 0; ix < sizeof_AesIvSize; ix++) {
					// Recreates the key XOR IV used by RssEncodeAes; AesKey[0] must be non-null
					// with at least 32 bytes.
					AesKey[0].Data[ix] ^= AesData.Data[ix + sizeof_AesInfoSize];
				}

				//	Actual AES decrypt
				if (AesDecrypt16(256, AesKey[0].Data, PayloadData[0].Data, 0, AesData.Data,
						sizeof_AesInfoSize + sizeof_AesIvSize, l)) {
					Rc = 0;
				} else {
					Rc = RssErrorInternal1;
				}

				//	Re exclusive-or key bits with IV
				for (ix = 0; ix < sizeof_AesIvSize; ix++) {
					// Undoes the XOR on every path after allocation, leaving the caller's key
					// unchanged.
					AesKey[0].Data[ix] ^= AesData.Data[ix + sizeof_AesInfoSize];
				}
			} else {
				Rc = RssErrorMemory;
				eLog.writeLn("RssDecodeAes:  RssErrorMemory error when allocating buffer",false);
			}
		}
		else {
			eLog.writeLn("RssDecodeAes:  RssErrorBadParameter (AesData = " + AesData + "), (PayloadData = " + PayloadData + ")",false);
		}
		return Rc;
	}

	public static void RssBufferFree(RssBuffer RssBufferDesc)
	{
	}

	/**
	 * The len argument is the output offset into res. Returns false instead of throwing; rc starts
	 * true and is cleared by any caught exception.
	 */
	public static boolean  AesEncrypt16(int keyLen, byte[] key, byte[] res, int len, byte[] data, int offset, int size)
	{
		boolean rc = true;
		try	{
			// keyLen/8 bytes of key are used, so 256 takes 32 bytes.
			SecretKeySpec key1 = new SecretKeySpec(key, 0, keyLen / 8, "AES");
			// NoPadding means size must be a multiple of 16, otherwise an
			// IllegalBlockSizeException is caught and false is returned.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");  
			cipher.init(Cipher.ENCRYPT_MODE, key1);  
			byte[] enc = cipher.doFinal(data, offset, size);
			// Copies the ciphertext into res starting at offset len.
			for (int ix = 0; ix < size; ix ++) {
				res[ix+len] = enc[ix];
			}
		} catch(NoSuchAlgorithmException ex_nsa) {
			eLog.writeLn("Cipher.getInstance - NoSuchAlgorithmException - " + ex_nsa.getLocalizedMessage(),false);
			rc = false;
		} catch(NoSuchPaddingException ex_nsp) {
			eLog.writeLn("Cipher.getInstance - NoSuchPaddingException - " + ex_nsp.getLocalizedMessage(),false);
			rc = false;
		} catch(InvalidKeyException ex_ik) {
			eLog.writeLn("Cipher.init - InvalidKeyException - " + ex_ik.getLocalizedMessage(),false);
			rc = false;
		} catch(IllegalBlockSizeException ex_ibs) {
			eLog.writeLn("Cipher.init - IllegalBlockSizeException - " + ex_ibs.getLocalizedMessage(),false);
			rc = false;
		} catch(BadPaddingException ex_bp) {
			eLog.writeLn("Cipher.init - BadPaddingException - " + ex_bp.getLocalizedMessage(),false);
			rc = false;
		}
		catch(Exception ex_bp) {
			eLog.writeLn("Cipher.init - BadPaddingException - " + ex_bp.getLocalizedMessage(),false);
			rc = false;
		}
		return rc;
	}	

	/**
	 * Mirrors AesEncrypt16, but rc starts false and is set true only after the full copy into res.
	 */
	public static boolean  AesDecrypt16(int keyLen, byte[] key, byte[] res, int len, byte[] data, int offset, int size)
	{
		boolean rc = false;
		try	{
			SecretKeySpec key1 = new SecretKeySpec(key, 0, keyLen / 8, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key1);  
			byte[] dec = cipher.doFinal(data, offset, size);
			for (int ix = 0; ix < size; ix ++) {
				res[ix + len] = dec[ix];
			}
			rc = true;
		} catch(NoSuchAlgorithmException ex_nsa) {
			eLog.writeLn("Cipher.getInstance - NoSuchAlgorithmException - " + ex_nsa.getLocalizedMessage(),false);
		} catch(NoSuchPaddingException ex_nsp) {
			eLog.writeLn("Cipher.getInstance - NoSuchPaddingException - " + ex_nsp.getLocalizedMessage(),false);
		} catch(InvalidKeyException ex_ik) {
			eLog.writeLn("Cipher.init - InvalidKeyException - " + ex_ik.getLocalizedMessage(),false);
		} catch(IllegalBlockSizeException ex_ibs) {
			eLog.writeLn("Cipher.init - IllegalBlockSizeException - " + ex_ibs.getLocalizedMessage(),false);
		} catch(BadPaddingException ex_bp) {
			eLog.writeLn("Cipher.init - BadPaddingException - " + ex_bp.getLocalizedMessage(),false);
		}
		catch(Exception ex_bp) {
			eLog.writeLn("Cipher.init - BadPaddingException - " + ex_bp.getLocalizedMessage(),false);
		}
		return rc;
	}	
}
