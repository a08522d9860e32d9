/*
 * Checks that a purchase data string was signed by the app's billing key and, if it was, parses it
 * into a VerifiedPurchase. verifyPurchases picks one of two embedded key strings through
 * LicenseUtils.useFirstPublicKey and rebuilds an RSA public key with parsePublicKey. It then
 * checks a SHA1withRSA signature with verifySignature and reads the purchase JSON. It returns a
 * one-element list on success and null for empty input, a failed signature or unreadable JSON. The
 * methods share no state, and each call decodes the key again.
 */
package com.obdator.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifier
{
    /**
     * Every failure returns null rather than an empty list, so callers must check for null. The
     * raw list holds VerifiedPurchase objects.
     */
    public static ArrayList verifyPurchases( Context context, String data, String signature )
    {
        ArrayList purchases = null;
        if (TextUtils.isEmpty( data ))
        {
            Logger.e( "WebrootSecurity", "data is null or empty" );
        }
        else
        {
            if (TextUtils.isEmpty( signature ))
            {
                Logger.e( "WebrootSecurity", "signature is null or empty" );
            }
            else
            {
                // parsePublicKey throws IllegalArgumentException for a bad key spec, and
                // RuntimeException if RSA is unavailable; neither is caught here, so either
                // propagates to the caller.
                PublicKey key = parsePublicKey( getPublicKeyData( context ) );
                boolean verified = verifySignature( key, data, signature );
                if (verified)
                {
                    ArrayList verifiedPurchases = new ArrayList();
                    try
                    {
                        JSONObject object = new JSONObject( data );
                        // purchaseState, productId and purchaseTime are required: a missing or
                        // mistyped one throws JSONException, and the method returns null. orderId
                        // defaults to an empty string and developerPayload to null.
                        PurchaseState purchaseState = PurchaseState.fromOrdinal( object.getInt( "purchaseState" ) );
                        String productId = object.getString( "productId" );
                        long purchaseTime = object.getLong( "purchaseTime" );
                        String orderId = object.optString( "orderId", "" );
                        String notificationId = null;
                        // notificationId stays null unless the JSON has that key.
                        if (object.has( "notificationId" ))
                        {
                            notificationId = object.getString( "notificationId" );
                        }
                        String developerPayload = object.optString( "developerPayload", null );
                        // The token is read from token if present, otherwise from purchaseToken,
                        // otherwise it is an empty string.
                        String purchaseToken = object.optString( "token", object.optString( "purchaseToken" ) );
                        if (purchaseState != PurchaseState.PURCHASED || verified)
                        {
                            verifiedPurchases.add( new VerifiedPurchase( purchaseState, notificationId, productId, orderId, purchaseTime, developerPayload, purchaseToken ) );
                            purchases = verifiedPurchases;
                        }
                        else
                        {
                            Logger.e( "Failed to verify purchase." );
                        }
                    }
                    catch (JSONException e)
                    {
                        Logger.e( String.format( "Invalid signed data! %s", data ) );
                    }
                }
                else
                {
                    Logger.d( "WebrootSecurity", "signature does not match data." );
                }
            }
        }

        return purchases;
    }

    /**
     * Chooses between two embedded encoded key strings, depending on
     * LicenseUtils.useFirstPublicKey for this context. The returned text is not a usable key until
     * parsePublicKey has run.
     */
    public static String getPublicKeyData( Context context )
    {
        String keyData;
        if (LicenseUtils.useFirstPublicKey( context ))
        {
            keyData = "SvXY8Xno1jvxig/CeBLQQ/VdYZj" +
                    "+FPPgJN9RkWIggA3ULDaJ3kgX4ZiImuQt7UIrHXv" +
                    "6QeZwkLxmlZ8KLP3m1zpBdckYE+FUJ9TzphIxWtFV4Mk5Q7WxovgxrU3WnwNzAt" +
                    "m2LePO/Sah4bgX+UA6C1gu+y91M+t2esvaizme6X6GLInO2Jytm8qUlK" +
                    "+F6IxR72qg6O/No5nFtvM5YeN" +
                    "tJvXqY1/5LqWhXb16HaAjvfd68dUPTsDqEZ+26zyd6Uii/2Iac01s68E" +
                    "38phGitPVjTWo9sp2bL44AXzXu46NZdC+RIsP2b1ffl5vNDD3Bza5qRkBNE8rr0onWoeSrjnbk" +
                    "/MJuf8vNyN4YRehQ4cC5jXeH65jwwA1yhSGOzwOtxk+VZMH2oBiRqHi0iWrB6c4FgD8iz0Jda75Ow5F" +
                    "/YXZI5aR6oaKi" +
                    "RfjV+Jvq+ap/TivRuC7TBnUaAE+qGbpkVcZ3PBcFVq4XUElKJSqhwqoyP0pPCdKpremLhtybcPXULtuhw8x06fNh5KpABqQNdtWkw==";
        }
        else
        {
            keyData = "SvXY8Xno1jvxig/CeBLQQ/VdYZj" +
                    "+FPPgJN9RkWIggA2X7lSda6nUkqamD8OFgp" +
                    "+bB12/SKVNKzpCwQ3wb9/JsTQKgtqcJSf0zl6c0NrtumRMHGHYMMP08Ibq9c0ZEWkBoySksi9u8BRX5ZW" +
                    "27UvIaQfVdy/Fy6QvRSeBli" +
                    "+xHTrN6jnH7JuE3lJjoIOEMQ0eCLlYPjORY9s" +
                    "+5k5HsqlYDc73" +
                    "/76" +
                    "+ZQBgi1Tf42I0hau5VkkuCOP8gqrhtg75T7NEqcicgd8mE59IX5VRGsLz91XbNyY6C9iseQ" +
                    "Ey5ENaHtMXX0dTTs8d/VFESCY28C8xCw2l/l0kuCwaLd6pmlgOfr4cJtDJp4vB6q80hR1CHnsYr" +
                    "LTbjuXr2IC2U5XdzSAoO1ER32Y3Te4gmvSV" +
                    "+LCmTF" +
                    "+GaMcgIfeAudZHT+V7uaZxPLdKSuDf6KVU" +
                    "yXa1KBsq9Im7e0E0qg9unizxWgHox1bQU8iHjS1L6EFLGWbO4lcEQbipX" +
                    "+Nj6l1MAZCJ26yblUCwMhLTJPIIhH+BG2Ii3g==";
        }
        return keyData;
    }

    /**
     * Decodes keyData in four stages: Base64, an XOR of each byte with a mask derived from its
     * index, Scrambler.unscramble with a fixed key string, then a second Base64 decode. The result
     * is X.509-encoded bytes for an RSA KeyFactory.
     */
    public static PublicKey parsePublicKey( String keyData )
    {
        PublicKey key = null;
        try
        {
            byte[] decBuf = Base64.decode( keyData, Base64.DEFAULT );
            byte[] dataBuf = new byte[decBuf.length];
            for (int i = 0; i < decBuf.length; ++i)
            {
                byte b = decBuf[i];
                byte i1 = (byte) i;
                // The index is cut to a byte and the doubled value is cut again, so the mask is
                // (2*i) mod 256 and repeats every 128 bytes. For example, index 3 gives 6, index
                // 128 gives 0, and index 200 gives 400-256 = 144.
                byte i2 = (byte) (i1 * 2);
                dataBuf[i] = (byte) (b ^ i2);
            }

            Scrambler decBox = new Scrambler( "Zy3jUougH!@f~ukW31`dGarb827wEwha!31`z" );
            byte[] unboxData = decBox.unscramble( dataBuf );

            // The unscrambled bytes are Base64 text again, and decoding them gives the encoded key
            // that X509EncodedKeySpec expects.
            byte[] decodedKey = Base64.decode( unboxData, Base64.DEFAULT );

            KeyFactory keyFact = KeyFactory.getInstance( "RSA" );
            X509EncodedKeySpec x509EncKeySpec = new X509EncodedKeySpec( decodedKey );

            key = keyFact.generatePublic( x509EncKeySpec );
            return key;
        }
        catch (NoSuchAlgorithmException e)
        {
            // This "cannot happen".
            throw new RuntimeException( e );
        }
        catch (InvalidKeySpecException e)
        {
            // A malformed key is rethrown as IllegalArgumentException, which verifyPurchases does
            // not catch.
            Logger.e( "WebrootSecurity", "Invalid key specification." );
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Returns true only when the Base64 signature verifies as SHA1withRSA over the data's bytes in
     * the platform default charset. Every exception, including bad Base64 or a null key, is logged
     * and yields false.
     */
    public static boolean verifySignature( PublicKey publicKey, String signedData, String signature )
    {
        boolean result = false;
        try
        {
            Signature sig = Signature.getInstance( "SHA1withRSA" );
            sig.initVerify( publicKey );
            sig.update( signedData.getBytes() );

            byte[] signatureByteArr = Base64.decode( signature, Base64.DEFAULT );

            if (sig.verify( signatureByteArr ))
            {
                result = true;
            }
            else
            {
                Logger.e( "WebrootSecurity", "Signature verification failed." );
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // This "cannot happen".
            Logger.e( "WebrootSecurity", "NoSuchAlgorithmException." );
        }
        catch (InvalidKeyException e)
        {
            Logger.e( "WebrootSecurity", "Invalid key specification." );
        }
        catch (SignatureException e)
        {
            Logger.e( "WebrootSecurity", "Signature exception." );
        }
        catch (Exception e)
        {
            Logger.e( "WebrootSecurity", "Signature verification failed.", e );
        }

        return result;
    }
}
