package com.obdator.engine;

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

/**
 * Crypto class provides AES algorithm processing like encryption, decryption, etc.
 */
class Crypto
{
    public static final String TAG = "WebrootSecurity";
    private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static String CIPHER_ALGORITHM = "AES";
    private static String MESSAGEDIGEST_ALGORITHM = "MD5";
    private SecretKey secretKey;
    private IvParameterSpec ivParameterSpec;
    private Cipher aesCipher;

    public Crypto(final String passphrase) {
    	byte[] PASSWORD_KEY = encodeDigest(passphrase);
        try {
            // Define AES as transformation for encryption
            aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
        	Logging.e("No such algorithm " + CIPHER_ALGORITHM, e);
        } catch (NoSuchPaddingException e) {
        	Logging.e("No such padding PKCS7", e);
        }
        secretKey = new SecretKeySpec(PASSWORD_KEY, CIPHER_ALGORITHM);

        // Fixed initialization vector
        byte[] iv = { 0x20, 0x32, 0x18, 0x72, 0x7f, 0x2d, 0x51, 0x1c, 0x54, 0x44, 0x30, 0x19,
                0x42, 0x01, 0x31, 0x12 };
        ivParameterSpec = new IvParameterSpec(iv);
    }

    /*
     * @name encryptStream
     * @description Performs AES encryption on an inputStream
     * @arguments - InputStream input - stream to be encrypted
     *            - OutputStream output - stream that will contain the encrypted output
     * @returns - none
     */
    public void encryptStream(InputStream input, OutputStream output)
    {
        try{
        	aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            output = new CipherOutputStream(output, aesCipher);
            int numRead = 0;
            byte[] buf = new byte[1024];
            while ((numRead = input.read(buf)) >= 0) {
                output.write(buf, 0, numRead);
            }
            output.close();
        } catch (IOException e) {
            Logging.e("IOException encrypting stream", e);
            throw new RuntimeException("IOException encrypting stream", e);
        } catch (InvalidKeyException e) {
        	Logging.e("InvalidKeyException encrypting stream", e);
        } catch (InvalidAlgorithmParameterException e) {
        	Logging.e("InvalidAlgorithmParameterException encrypting stream", e);
        }
    }

    /*
     * @name decryptStream
     * @description Performs AES decryption on an inputStream
     * @arguments - InputStream input - stream to be decrypted
     *            - OutputStream output - stream that will contain the decrypted output
     * @returns - none
     */
    public void decryptStream(InputStream input, OutputStream output) throws IOException
    {
        try {
        	aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            input = new CipherInputStream(input, aesCipher);
            int numRead = 0;
            byte[] buf = new byte[1024];
            while ((numRead = input.read(buf)) >= 0) {
                output.write(buf, 0, numRead);
            }
            output.close();
        } catch (IOException e) {
        	Logging.e("IOException decrypting stream", e);
        	throw e;
        } catch (InvalidKeyException e) {
        	Logging.e("InvalidKeyException decrypting stream", e);
        } catch (InvalidAlgorithmParameterException e) {
        	Logging.e("InvalidAlgorithmParameterException decrypting stream", e);
        }
    }

    public final HashMap<?, ?> decryptStreamToHashMap(InputStream inputStream)
    {
        HashMap<?, ?> map = null;
        HashMap<?, ?> result;
        try
        {
          aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

          Class<?> xmlU = Class.forName("com.android.internal.util.XmlUtils");
          Method xmlReaderReadMap = xmlU.getMethod("readMapXml", new Class[] { InputStream.class });
          inputStream = new CipherInputStream(inputStream, aesCipher);
          
          map = (HashMap<?,?>) xmlReaderReadMap.invoke(null, inputStream);
          result = map;
        }
        catch (Exception e)
        {
          Logging.e("Exception getting the hash map", e);
          result = map;
        }
        return result;
    }

    /*
     *  @name decryptFromBase64
     *  @description Converts a base64 encoded, encrypted string into a decrypted string.
     *  @arguments - encryptedString - a base64 encoded, encrypted string
     *  @returns - results - a string containing the decrypted data
     */
    public String decryptFromBase64(String encryptedString)
    {
    	String results = null;
    	try {
			results = decrypt(Base64.decode(encryptedString));
		} catch (IOException e) {
			Logging.e("IO exception", e);
		}
    	
    	return results;
    }

    /*
     *  @name decryptBytesFromBase64
     *  @description Converts a base64 encoded, encrypted string into a byte array of the decrypted data.
     *  @arguments - encryptedString - a base64 encoded, encrypted string
     *  @returns - results - a byte array containing the decrypted data
     */
    public byte[] decryptBytesFromBase64(String encryptedString)
    {
    	byte[] results = null;
    	try {
			results = decryptBytes(Base64.decode(encryptedString));
		} catch (IOException e) {
			Logging.e("IO exception", e);
		}
    	
    	return results;
    }

    /*
     *  @name decryptBytes
     *  @description Decrypts encrypted data contained in a byte array
     *  @arguments - byte array to be decrypted
     *  @returns - results - a byte array containing the decrypted data
     */
    public byte[] decryptBytes(byte[] encryptedData)
    {
    	try {
    		aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
    	} catch (InvalidKeyException e) {
        	Logging.e("Invalid key", e);
        	return null;
		} catch (InvalidAlgorithmParameterException e) {
        	Logging.e("Invalid alrogithm " + CIPHER_ALGORITHM, e);
        	return null;
		}
    	
    	byte[] results = null;
    	
    	try {
    		results = aesCipher.doFinal(encryptedData);
    	} catch (IllegalBlockSizeException e) {
        	Logging.e("Illegal block size", e);
        } catch (BadPaddingException e) {
        	Logging.e("Bad padding", e);
        } catch (IllegalStateException e) {
        	Logging.e("Illegal State Exception decrypting", e);
        } 

    	return results;
    }
    
    /*
     * @name decrypt
     * @description Performs AES decryption on a byte-array
     * @arguments - byte array to be decrypted
     * @returns - a new string object containing the decrypted input
     */
    public String decrypt(byte[] input)
    {
    	String res = null;
    	byte[] decrypted = decryptBytes(input);
    	if (decrypted != null) {
    		res = new String(decrypted);
    	}
    	return res;
    }
    
    /*
     * @name encryptAsBase64
     * @description Performs AES encryption on a byte-array, returning the result as a base 64 encoded string.
     * @arguments - byte array to be encrypted
     * @returns - a new string object containing the encrypted input
     */
    public String encryptAsBase64(byte[] input)
    {
        byte[] encrypted = encryptUnhandled(input);
        return Base64.encodeBytes(encrypted);
    }

    /*
     * @name encryptAsBase64
     * @description Performs AES encryption on a Java string
     * @arguments - String to be encrypted
     * @returns - a new string object containing the base 64 encoded, encrypted input
     */
    public String encryptAsBase64(String input)
    {
        byte[] temp = input.getBytes();
        return encryptAsBase64(temp);
    }

    /*
     *  @name encrypt
     *  @description Performs AES encryption on a byte array
     *  @arguments - byte[] input - the data to be encrypted
     *  @returns - byte[] results - a byte array object containing the encrypted input, or null on failure
     */
    public byte[] encrypt(byte[] input)
    {
    	try {
    		return encryptUnhandled(input);
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    private byte[] encryptUnhandled(byte[] input)
    {
    	try {
    		aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        } catch (InvalidKeyException e) {
        	Logging.e("Invalid key", e);
        	throw new RuntimeException("Invalid key", e);
		} catch (InvalidAlgorithmParameterException e) {
        	Logging.e("Invalid algorithm " + CIPHER_ALGORITHM, e);
        	throw new RuntimeException("Invalid algorithm " + CIPHER_ALGORITHM, e);
		}
    	
    	try {
    		return aesCipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
        	Logging.e("Illegal block size", e);
        	throw new RuntimeException("Illegal block size", e);
        } catch (BadPaddingException e) {
        	Logging.e("Bad padding", e);
        	throw new RuntimeException("Bad padding", e);
        } catch (IllegalStateException e) {
        	Logging.e("Illegal State Exception encrypting", e);
        	throw new RuntimeException("Illegal State Exception encrypting", e);
        }
    }

    /*
     *  @name encodeDigest
     *  @description Encodes a string as an MD5 digest
     *  @arguments - String input - the string to encode
     *  @returns - a byte array containing the digest of the input, or null on failure
     */
    private byte[] encodeDigest(String input) 
    {
    	try {
    		MessageDigest digester = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
    		return digester.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
        	Logging.e("No such algorithm " + MESSAGEDIGEST_ALGORITHM, e);
        } catch (UnsupportedEncodingException e) {
        	Logging.e("Unsupported encoding " + MESSAGEDIGEST_ALGORITHM, e);
        }
        return null;
    }
}
