/*
 * Checked exception that carries a message and the billing service it concerns; request classes
 * throw it from runRequest().
 */
package com.obdator.security;

public class BillingException extends Exception
{

    final BillingService service;

    public BillingException( BillingService service, String message )
    {
        super( message );
        this.service = service;
    }

}
