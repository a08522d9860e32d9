/*
 * Outcomes that BillingRequest.run() and execute() report to their callers.
 */
package com.obdator.security;

enum BillingResult
{
    RESULT_SUCCESS, RESULT_FAILURE, RESULT_ALREADY_PURCHASED
}
