/*
 * Callbacks that UrlAddressEdit fires when a touch-down lands on its left or right icon.
 */
package com.obdator.security.browser.controls;

public interface AddressActionListener {
    void onSecondaryIconClick();
    void onPrimaryIconClick();
    void onLeftIconClick();
}
