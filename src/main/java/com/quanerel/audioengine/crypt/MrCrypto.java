package com.quanerel.audioengine.crypt;

import com.quanerel.audioengine.exceptions.MrCryptoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each chunk on disk is a 16-byte random IV followed by that chunk's CFB8 ciphertext, which is the
 * same length as the plaintext.
 */
public class MrCrypto {
	private static final String TAG = MrCrypto.class.getSimpleName();
	private static final short DECRYPT_MODE = 2;
	private static final short ENCRYPT_MODE = 1;
	private static final short MODE_UNSET = 3;	
	// AES/CFB8/NoPadding leaves out padding, but streams every byte
	private Cipher cipher;
	/**
	 * encryptedSize, originalSize and read all assume both sides use the same chunk size.
	 */
	private int mChunkSize = 20 * 1024; // default value
	private IvParameterSpec mIv; 
	private SecretKey key;
	boolean done; 
	private byte[] buf; 
	private byte[] out;
	private OutputStream os; 
	private InputStream is;
	private short mode; // set to ENCRYPT_MODE or DECRYPT_MODE
	public MrCrypto() { 
		// The first 16 bytes of buf stay unused, because read puts the IV in its own array and
		// fills buf from index 16.
		buf = new byte[mChunkSize + 16];  // we need an extra 16 bytes on each read()
		out = new byte[mChunkSize]; 
		done = false;
		try {
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		} catch (Exception e) {
			System.out.println("Exception getting cipher instance. " + e.getMessage());
		}
		mode = MODE_UNSET;
	}
	public MrCrypto(int chunkSize) {
		mChunkSize = chunkSize; 
		buf = new byte[mChunkSize + 16];  // we need an extra 16 bytes on each read()
		out = new byte[mChunkSize];
		done = false;
		try {
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		} catch (Exception e) {
			System.out.println("Exception getting cipher instance. " + e.getMessage());
		}
		mode = MODE_UNSET;
	}
	/**
	 * Example with chunk 20480: 50000 bytes are 2 full chunks plus 9040, giving 2 * 20496 + 9040 +
	 * 16 = 50048.
	 */
	public long encryptedSize(long fileSize) {
		if (fileSize % mChunkSize > 0) { // there's left overs
			return (fileSize / mChunkSize) * (mChunkSize + 16) + fileSize % mChunkSize + 16;
		} else {
			return (fileSize/ mChunkSize) * (mChunkSize + 16);
		}
	}
	public long originalSize(long encryptedSize) {
		// Subtracts 16 for each started on-disk chunk; 50048 / 20496 rounds up to 3, giving 50000.
		return encryptedSize -  (16 * (long)Math.ceil((double)encryptedSize/getChunkOnDiskSize()));
	}
	private static SecretKeySpec stringToKey(String key) throws MrCryptoException {
		try {
			SecretKeySpec sks = new SecretKeySpec(KeyMangler.keyStringToBytes(key), "AES");
			return sks;
		} catch (Exception e) {
			throw new MrCryptoException(e);
		}
	}
	/**
	 * The key is parsed before the mode is checked, so a bad key fails first, and an instance can
	 * only be set up once.
	 */
	public void encryptTo(OutputStream os, String skey) throws MrCryptoException {
		key = stringToKey(skey);
		if (mode != MODE_UNSET) {
			throw new MrCryptoException("Encryption or decryption mode as already been selected for this instance.");
		}
		this.os = os;
		mode = ENCRYPT_MODE;
	}
	public byte[] randomIVBytes() {
		byte[] b = new byte[16];
		Random r = new SecureRandom();
		r.nextBytes(b);
		return b;
	}
	public static String randomKey() {
		byte[] key = new byte[16]; 
		Random r = new SecureRandom();
		r.nextBytes(key);
		return KeyMangler.bytesToKeyString(key);
	}
	public void decryptFrom(InputStream is, String skey) throws MrCryptoException {
		key = stringToKey(skey);
		if (mode != MODE_UNSET) {
			throw new MrCryptoException("Encryption or decryption mode as already been selected for this instance.");
		}
		this.is = is;
		mode = DECRYPT_MODE;
	}
	
	/**
	 * Every call is a whole chunk with a new IV, so callers must pass at most mChunkSize bytes,
	 * since out has only that size.
	 */
	public void write(byte[] buf, int off, int length) throws MrCryptoException {
		try {
			byte[] iv = randomIVBytes();
			mIv = new IvParameterSpec(iv);
			if (null == cipher) { throw new MrCryptoException("Cipher not initialized."); }
			cipher.init(Cipher.ENCRYPT_MODE, key, mIv);
			cipher.doFinal(buf, off, length, out);
			// the IV precedes each encrypted chunk
			os.write(iv, 0, iv.length);
			os.write(out, 0, length);
		} catch (Exception e) {
			System.out.println("EXCEPTION writing to output: " + e.getMessage());
			throw new MrCryptoException(e.toString());
		}
	}
	
	/**
	 * Returns -1 once the previous call reached end of stream, not just on an empty stream.
	 */
	public int read(byte[] bytes, int off) throws MrCryptoException {
		// reads up to chunkSize decrypted bytes from an underlying encrypted
		// input stream.
		// returns the total valid bytes read. If less than chunkSize, the file
		// has ended.
		// MUST be initialized with a call to decryptFrom().
		
		int retval = -1;
		int myChunkSize = 0;
		byte[] iv = null;
		
		if (mode != DECRYPT_MODE) {
			throw new MrCryptoException("This MrCrypto instance is not in decrypt mode. Did you rememeber to call decryptFrom ()?");
		}
		if (done)
			return retval;
		try {
			// we need to read in mChunkSize bytes plus 16 bytes for the IV value.
			myChunkSize = mChunkSize + 16;
			int haveRead = 0; 
			int read = 0; 
			iv = new byte[16]; 
			// A stream that ends within the 16 IV bytes is an error; one that ends exactly at a
			// chunk boundary is end of stream.
			while (haveRead < 16) {
				read = this.is.read();
				if (read == -1 && haveRead == 0) {
					done = true;
					return -1;
				}
				if (read == -1) { throw new MrCryptoException("end of file during header"); }
				iv[haveRead] = (byte) read;
				++haveRead;
			}
			// Keeps reading until a full on-disk chunk is present or the stream ends; short reads
			// are normal.
			while (haveRead < myChunkSize) {
				read = this.is.read(buf, haveRead, myChunkSize - haveRead);
				if (read == -1) {
					System.out.println("received -1 from underlying input stream");
					done = true;
					break;  // the file has ended
				}
				haveRead += read;
			} // end while haveRead < myChunkSize
			// IV precedes the data segment, but may be followed by junk.
			// go ahead and decrypt the valid part. 
			mIv = new IvParameterSpec(iv);
			
			if (null == cipher) { throw new MrCryptoException("Cipher not initialized."); }
			cipher.init(Cipher.DECRYPT_MODE, key, mIv); 
			if (haveRead == myChunkSize) {
				retval = cipher.doFinal(buf, 16, mChunkSize, bytes, off);
			} // must have also read the IV header
			else {
				// A last chunk shorter than mChunkSize is decrypted by length, since CFB8 needs no
				// padding.
				retval = cipher.doFinal(buf, 16, haveRead - 16, bytes, off); 
			}
		} catch (Exception e) {
			throw new MrCryptoException(e.toString());
		}
		return retval; 
	}
	public void close() throws MrCryptoException {
	}
	/**
	 * Clears the end-of-stream mark, so that read goes on after the underlying stream was moved
	 * back by a seek.
	 */
	public void clearDone() {
		done = false;
	}
	public int getChunkSize(){
		return mChunkSize;
	}
	public int getChunkOnDiskSize(){
		return mChunkSize + 16;
	}
	// convenience methods:
	// MrCrypto.encryptFile(INFILE, OUTFILE, CHUNK_SIZE, KEY)
	// MrCrypto.decryptFile(OUTFILE, DECRYPTFILE, CHUNK_SIZE, KEY)
	public static void encryptFile(String filePath, String encryptedPath, int chunkSize, String key) throws MrCryptoException {
		doAFile("e", filePath, encryptedPath, chunkSize, key);
	}
	
	public static void decryptFile(String encryptedPath, String decryptedPath, int chunkSize, String key) throws MrCryptoException {
		doAFile("d", encryptedPath, decryptedPath, chunkSize, key);
	}
	
	private static void doAFile(String mode, String inPath, String outPath, int chunkSize, String skey) throws MrCryptoException {		
		FileOutputStream fos;
		FileInputStream fis;
		// For encryption each write gets at most chunkSize bytes, which matches the chunk size of
		// the MrCrypto instance.
		byte[] b = new byte[chunkSize];
		int totalBytes = 0;		
		System.out.println("CHUNKSIZE = " + chunkSize);
		try {
			fos = new FileOutputStream(new File(outPath));
			fis = new FileInputStream(new File(inPath));
			MrCrypto mrc = new MrCrypto(chunkSize);
			File f;
			int read;
			int haveRead;
			if ("d".equals(mode)) {
					mrc.decryptFrom(fis, skey);
					while ((read = mrc.read(b, 0)) != -1) {
						fos.write(b, 0, read);
					}
					mrc.close();
					fos.close();
					fis.close();
			} else if ("e".equals(mode)) {
				mrc.encryptTo(fos, skey);
				f = new File(inPath);
				// Stops at the file length measured here, so a final partial chunk is written
				// once, and an empty file writes nothing.
				while (totalBytes < f.length()) {
					haveRead = 0;
					do {
						read = fis.read(b, 0, chunkSize - haveRead);
						if (read == -1)
							break;
						haveRead += read;
					} while (haveRead != chunkSize);
					totalBytes += haveRead;
					mrc.write(b, 0, haveRead);
				}
				assert totalBytes == f.length();
				mrc.close();
				fos.close();
				fis.close();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			throw new MrCryptoException(e);
		}
	}
	
	public static void main(String[] args) throws MrCryptoException {
		String usage = "java MrCrypto mode in_path out_path chunk_size [key]\n" + 
		"where mode is e or d";
		String key;
		if (args.length < 4) {
			System.err.println(usage);
			System.exit(1);			
		}
		String mode = args[0];
		String inPath = args[1];
		String outPath = args[2];
		String chunk = args[3];
		int chunkSize = Integer.valueOf(chunk);
		// Without a key a random one is used and never printed, so the output cannot be decrypted
		// later.
		if (args.length == 4) {
			key = MrCrypto.randomKey(); 
		} else {
			key = args[4];
		}
		doAFile(mode, inPath, outPath, chunkSize, key);
	}
}
