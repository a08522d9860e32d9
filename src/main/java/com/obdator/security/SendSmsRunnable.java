/*
 * Sends one SMS through SafeSmsManager on whatever thread runs it, after a five-second pause; the
 * number and text are fixed at construction.
 */
package com.obdator.security;

public class SendSmsRunnable implements Runnable
{
    //**********************************************************************************************
    //                                     Public Methods
    //**********************************************************************************************
    
    public SendSmsRunnable(String number, String message)
    {
        m_number = number;
        m_message = message;
    }

    public void run()
    {
        // No sent or delivery intents are passed, so a failed delivery is
        // not detected.
        try 
        { 
            // An interrupt ends the wait early, and the message is still sent.
            Thread.sleep(5000); 
        } 
        catch (InterruptedException ie){} 

        SafeSmsManager.sendTextMessage(m_number, null, m_message, null, null);
    }

    //**********************************************************************************************
    //                                     Private Members
    //**********************************************************************************************

    private String m_number;
    private String m_message;
}
