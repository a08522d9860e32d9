/*
 * Encrypts and decrypts bytes, strings and streams with AES in CBC mode, using a key derived from
 * the passphrase given to the constructor. The constructor hashes the passphrase into a 16-byte
 * key and fixes one IV. Every operation re-inits the single shared Cipher in the mode it needs,
 * which is why each method that touches the cipher is synchronized. The Base64 and string helpers
 * wrap decryptBytes and encryptUnhandled. Failures mostly surface as null results or log entries,
 * except that encryptAsBase64 rethrows them unchecked.
 */
package com.obdator.security;

import net.iharder.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    public static final String TAG = "WebrootSecurity";
    /**
     * PKCS7 padding always adds 1 to 16 bytes, so ciphertext is the input length rounded up to the
     * next multiple of 16: 20 bytes become 32, and 32 bytes become 48.
     */
    private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static String CIPHER_ALGORITHM = "AES";
    private static String MESSAGEDIGEST_ALGORITHM = "MD5";
    private Cipher aesCipher;
    private SecretKey secretKey;
    private IvParameterSpec ivParameterSpec;

    public Crypto(String passphrase) 
    {
        // An MD5 digest is always 16 bytes, so the key is AES-128 whatever the passphrase length,
        // and the same passphrase always yields the same key.
        byte[] passwordKey = encodeDigest(passphrase);
        
        try 
        {
            aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        }
        catch (NoSuchAlgorithmException e) 
        {            
            Log.e(TAG, "No such algorithm " + CIPHER_ALGORITHM, e);
        }
        catch (NoSuchPaddingException e) 
        {
            Log.e(TAG, "No such padding PKCS7", e);
        }
        
        secretKey = new SecretKeySpec(passwordKey, CIPHER_ALGORITHM);
        // The same IV serves both directions, so output from one instance can be read back by any
        // instance built from the same passphrase.
        ivParameterSpec = new IvParameterSpec(new byte[] { 32, 50, 24, 114, 127, 45, 81, 28, 84, 68, 48, 25, 66, 1, 49, 18 });
    }
    
    
	/**
	 * Encrypt the stream of data
	 * Do not close the InputStream, so that the stream can be appended to.
	 * @param inputStream
	 * @param outputStream
	 */
    public synchronized void encryptStream(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        try 
        {
            // Re-initing starts a new message; if init fails, the failure is logged below and
            // nothing is written and neither stream is closed.
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            
            OutputStream cipherOutputStream = new CipherOutputStream(outputStream, aesCipher);
            byte[] buffer = new byte[1024];
            int bytesRead;            
            // read returns -1 only at end of stream; a zero-byte read writes nothing and the loop
            // continues.
            while ((bytesRead = inputStream.read(buffer)) >= 0) 
            {               
                cipherOutputStream.write(buffer, 0, bytesRead);
            }            
            // Closing the cipher stream emits the final padded block and also closes outputStream;
            // without it the last 1 to 16 bytes of ciphertext would be missing.
            cipherOutputStream.close();
        }
        catch (IOException e) 
        {
            Log.e(TAG, "IOException encrypting stream", e);
            // IOExceptions are rethrown to the caller, while key and parameter failures are only
            // logged.
            throw e;
        }
        catch (InvalidKeyException e) 
        {
            Log.e(TAG, "InvalidKeyException encrypting stream", e);
        }
        catch (InvalidAlgorithmParameterException e) 
        {
            Log.e(TAG, "InvalidAlgorithmParameterException encrypting stream", e);
        }
    }
    
    /**
	 * Decrypt the stream of data
	 * Do not close the InputStream, so that the stream can be appended to.
     * @param inputStream
     * @param outputStream  Will be closed when reading is done.
     */
    public synchronized void decryptStream(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        try 
        {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            
            // The wrapper decrypts as it is read and strips the padding at end of stream, so
            // outputStream receives the original bytes.
            InputStream cipherInputStream = new CipherInputStream(inputStream, aesCipher);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = cipherInputStream.read(buffer)) >= 0) 
            {
                outputStream.write(buffer, 0, bytesRead);
            }
            // Only outputStream is closed; the cipher stream wrapping inputStream is not, so
            // inputStream stays open.
            outputStream.close();
        }
        catch (IOException e) {
            Log.e(TAG, "IOException decrypting stream", e);
            throw e;
        }
        catch (InvalidKeyException e) {
            Log.e(TAG, "InvalidKeyException decrypting stream", e);
        }
        catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "InvalidAlgorithmParameterException decrypting stream", e);
        }
    }
    
    /**
	 * Decrypt the stream containing a HashMap
	 * Do not close the InputStream, so that the stream can be appended to.
     * @param inputStream
     */
    @SuppressWarnings("unchecked")
	public final synchronized HashMap <?, ?> decryptStreamToHashMap(InputStream inputStream)
    {
    	HashMap<?, ?> map = null;
    	    	
        try 
        {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                        
            // Build the HashMap from the cipher stream.
            // This is a hidden method in XmlUtils, so reflection is used.
            final Class<?> xmlUtilsClass = Class.forName("com.android.internal.util.XmlUtils");
            // readMapXml is looked up by name at run time; if the class or method is absent, or
            // the decrypted XML fails to parse, the exception is caught below and null is
            // returned.
            final Method readMapXml = xmlUtilsClass.getMethod("readMapXml", InputStream.class);
            // Decryption happens lazily as readMapXml pulls bytes through the CipherInputStream,
            // while this instance's lock is held.
            map = (HashMap<?, ?>) readMapXml.invoke(null, new CipherInputStream(inputStream, aesCipher));
        }
        catch(Exception e)
        {
        	Log.e(TAG, "Exception getting the hash map", e);
        }
                
        return map;
    }
    
    public String decryptFromBase64(String input) 
    {
        String clear = null;
        
        try
        {
            // Base64.decode reports malformed input with an IOException, which is logged and gives
            // null; a decryption failure inside decrypt also yields null.
            clear = decrypt(Base64.decode(input));
        }
        catch (IOException e) 
        {
            Log.e(TAG, "IO exception", e);
        }
        
        return clear;
    }
    
    public byte[] decryptBytesFromBase64(String input) 
    {
        byte[] clear = null;
        
        try
        {
        	clear = decryptBytes(Base64.decode(input));
        }
        catch (IOException e) 
        {
            Log.e(TAG, "IO exception", e);
        }
        
        return clear;
    }
    
    public synchronized byte[] decryptBytes(byte[] input)
    {
        byte[] clear = null;
        try 
        {
            // Init failures return null at once, before doFinal is attempted.
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        }
        catch (InvalidKeyException e) 
        {
            Log.e(TAG, "Invalid key", e);
            return clear;
        }
        catch (InvalidAlgorithmParameterException e) 
        {
            Log.e(TAG, "Invalid alrogithm " + CIPHER_ALGORITHM, e);
            return clear;
        }
        
        try 
        {
        	// The whole array is processed in one call; a length that is not a multiple of 16, or
        	// a last block with bad padding, such as data encrypted under another passphrase, is
        	// caught and gives null.
        	clear = aesCipher.doFinal(input);
        }
        catch (IllegalBlockSizeException e) 
        {
            Log.e(TAG, "Illegal block size", e);
        }
        catch (BadPaddingException e) 
        {
            Log.e(TAG, "Bad padding", e);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "Illegal State Exception decrypting", e);        	
        }
        
        return clear;
    }
    
    public String decrypt(byte[] input) 
    {
        byte[] clear = decryptBytes(input);
        
        // Bytes are decoded with the platform default charset, the same one
        // encryptAsBase64(String) uses to encode.
        String clearData = clear != null ? new String(clear) : null;
        
        return clearData;
    }
    
	public String encryptAsBase64(byte[] input) {
    	byte []out = encryptUnhandled(input);
		// The RuntimeException from encryptUnhandled is not caught here and reaches the caller.
		return Base64.encodeBytes(out);
	}

	public String encryptAsBase64(String input) {
		byte[] inBytes = input.getBytes();
		return encryptAsBase64(inBytes);
	}

    public byte[] encrypt(byte[] input)
    {
        byte[]output = null;
    	try {
            	// Every exception, including the RuntimeException wrapping cipher errors, is
            	// swallowed, so callers see only a null return.
            	output = encryptUnhandled(input);
            } catch(Exception e) {
            }
            
        return output;
    }
    
    private synchronized byte[] encryptUnhandled(byte[] input) {
        String exceptionMessage = null;
        Exception cause = null;
        byte[] output = null;
    	// Each catch records a message and cause instead of handling the failure, so logging and
    	// rethrowing happen once below.
    	try {
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            output = aesCipher.doFinal(input);
        } catch (InvalidKeyException e) {
            exceptionMessage = "Invalid key";
            cause = e;
        } catch (InvalidAlgorithmParameterException e) {
            exceptionMessage = "Invalid algorithm " + CIPHER_ALGORITHM;
            cause = e;
        } catch (IllegalBlockSizeException e) {
        	exceptionMessage = "Illegal block size";
            cause = e;
        } catch (BadPaddingException e) {
            exceptionMessage = "Bad padding";
            cause = e;
        } catch (IllegalStateException e) {
            exceptionMessage = "Illegal State Exception encrypting";
            cause = e;
        }
        
        if (exceptionMessage != null) {
            Log.e(TAG, exceptionMessage, cause);
            // The unchecked wrapper keeps the original cause; encryptAsBase64 lets it propagate,
            // while encrypt catches it and returns null.
            throw new RuntimeException(exceptionMessage, cause);
        }    	

        return output;
    }

    private byte[] encodeDigest(String password)
    {    
        try 
        {            
            MessageDigest digest = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
            // Hashing the UTF-8 bytes gives a 16-byte array for a passphrase of any length.
            return digest.digest(password.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException e) 
        {
            Log.e(TAG, "No such algorithm " + MESSAGEDIGEST_ALGORITHM, e);
        }
        catch (UnsupportedEncodingException e) 
        {
            Log.e(TAG, "Unsupported encoding " + MESSAGEDIGEST_ALGORITHM, e);
        }
        return null;
    }
}
