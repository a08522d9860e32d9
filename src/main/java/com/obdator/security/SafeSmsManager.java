/*
 * Sends one SMS through the platform SmsManager after a length check that depends on the device
 * language. For Japanese locales the text is sent unchanged and its length is counted in UTF-16
 * bytes. For every other locale, accented Latin letters are first swapped for plain letters
 * through two parallel tables, and the text is then round-tripped through ASCII before sending.
 * Send failures and over-long text are logged, not reported to the caller.
 */
package com.obdator.security;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Holds only static methods; the constructor is private, so no instance is made.
 */
public class SafeSmsManager
{
    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------
    
    private static final char accentChars[] = { '\u00C1', '\u00E1', '\u00C2', '\u00E2', '\u00C3',
            '\u00E3', '\u00C0', '\u00E0', '\u00C7', '\u00E7', '\u00C9', '\u00E9', '\u00CA',
            '\u00EA', '\u00CD', '\u00ED', '\u00D3', '\u00F3', '\u00D4', '\u00F4', '\u00D5',
            '\u00F5', '\u00DA', '\u00FA', '\u00DC', '\u00FC', '\u00D1', '\u00F1', '\u00E4',
            '\u00E1', '\u00E9', '\u00E8' };

    private static final char asciiChars[] = { 'A', 'a', 'A', 'a', 'A', 'a', 'A', 'a', 'C', 'c',
            'E', 'e', 'E', 'e', 'I', 'i', 'O', 'o', 'O', 'o', 'O', 'o', 'U', 'u', 'U', 'u', 'N',
            'n', 'a', 'a', 'e', 'e' };

    private static final String TAG = "WebrootSecurity";

    //----------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------
    
    private SafeSmsManager()
    {

    }

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------
    
    public static void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
        SmsManager sms = SmsManager.getDefault();

        Log.d(TAG, "SMS message length (" + text.length() + "): " + text);
        // Takes the first two characters of the default locale string as the language code, e.g.
        // "ja_JP" gives "ja".
        String country = Locale.getDefault().toString().substring(0, 2);
        byte textBytes[] = null;
        String convertedText = text;
        int msgLength = 0;
        // An UnsupportedEncodingException from either branch ends the method silently, with
        // nothing sent or logged.
        try
        {
            if (country.equalsIgnoreCase("ja"))
            {
                // Java's "UTF-16" encoder writes a 2-byte byte-order mark before the text, so
                // msgLength is 2 plus 2 per character: 69 such characters give 140 bytes and pass,
                // while 70 give 142 and are rejected. convertedText stays the original text.
                textBytes = text.getBytes("UTF-16");
                msgLength = textBytes.length;
            }
            else
            {
                // Replace accented characters with their plain ASCII
                // equivalents before the ASCII conversion.
                msgLength = text.length();
                text = mapToAscii(text);
                textBytes = text.getBytes("ASCII");
                // Rebuilding the String from the ASCII bytes makes convertedText exactly what
                // survives the ASCII encoding. The length was taken before mapping, which makes no
                // difference because mapToAscii keeps one char for each char.
                convertedText = new String(textBytes, "ASCII");
            }

            if (sms != null)
            {
                // The limit compares bytes in the Japanese branch but characters elsewhere, so 140
                // Latin characters pass while only 69 Japanese ones do.
                if (msgLength <= 140)
                {
                    try
                    {
                        // Any exception from the platform send is logged and swallowed, so the
                        // caller gets no error back.
                        sms.sendTextMessage(destinationAddress, scAddress, convertedText, sentIntent, deliveryIntent);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "There was an error while sending the text message.  The error was " + e.getMessage());
                    }
                }
                else
                {
                    // The logged length is the byte count in the default charset, not msgLength.
                    Log.e(TAG, "SMS message text too long (" + convertedText.getBytes().length + "):" + convertedText);
                }

            }
            else
            {
                // A null from getDefault() is treated as a device without SMS support.
                Log.w(TAG, "SMS not available!!!");
            }
        }
        catch (UnsupportedEncodingException e)
        {
        }
    }


    //----------------------------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------------------------
    
    private static int indexOf(char[] array, char value)
    {
        // Linear scan that returns the first matching index, or -1 when the value is absent.
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == value)
            {
                return i;
            }
        }

        return -1;
    }

    
    /**
     * Replaces each char found in accentChars with its asciiChars partner and copies every other
     * char as is, so the output is as long as the input; e.g. "Ação" becomes "Acao".
     */
    private static String mapToAscii(String input)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++)
        {
            int index = indexOf(accentChars, input.charAt(i));
            if (index >= 0)
            {
                sb.append(asciiChars[index]);
            }
            else
            {
                sb.append(input.charAt(i));
            }
        }

        return sb.toString();
    }
}
