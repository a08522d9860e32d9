/*
 * Drives the WebViewClient and WebChromeClient that the browser installs on its first tab, calling
 * their callbacks as a WebView would and answering the dialogs they show. Each test opens the
 * browser on one https page, reads the clients from that WebView's shadow, and records what the
 * browser hands back to the handler, callback or message. Dialogs are shown and answered by idling
 * the main looper around a button click, so work posted by the callback or the button has run
 * before the checks.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;

import com.obdator.security.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The dialogs a page's WebView asks the browser for, driven through the tab's client callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebIconDatabase.class, WebViewDialogsTest.ShadowAuthWebView.class})
public class WebViewDialogsTest
{
   /** Robolectric's WebView keeps no HTTP-auth credentials; this one keeps them as the WebView's store does. */
   @Implements(WebView.class)
   public static class ShadowAuthWebView extends ShadowWebView
   {
      /**
       * Keyed by host, a slash and realm, so example.com and Members give "example.com/Members"; a
       * later set for the same pair replaces the earlier one.
       */
      private final Map<String, String[]> m_credentials = new HashMap<String, String[]>();

      @Implementation
      protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password)
      {
         m_credentials.put(host + "/" + realm, new String[] {username, password});
      }

      @Implementation
      protected String[] getHttpAuthUsernamePassword(String host, String realm)
      {
         // Null for a pair never set.
         return m_credentials.get(host + "/" + realm);
      }
   }

   private SecureWebActivity m_activity;
   private WebView m_page;

   @Before
   public void setUp() throws Exception
   {
      BrowserTestState.reset();
      m_activity = Robolectric.buildActivity(SecureWebActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))).setup().get();
      // Kept as the first tab's WebView; page() is read again where a popup may have replaced the
      // one shown.
      m_page = page();
   }

   private WebView page()
   {
      return (WebView) ((FrameLayout) m_activity.findViewById(R.id.secureWebViewHolder)).getChildAt(0);
   }

   private WebViewClient client()
   {
      return shadowOf(m_page).getWebViewClient();
   }

   private WebChromeClient chrome()
   {
      return shadowOf(m_page).getWebChromeClient();
   }

   /** Shows what the callback posted and answers its dialog with the given button. */
   private static void answer(int button)
   {
      // The first idle runs what the callback posted, so the dialog exists; the second runs what
      // the click posts.
      shadowOf(Looper.getMainLooper()).idle();
      ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void httpAuthCredentialsAreStoredAndHandedOnAfterReload()
   {
      final List<String> given = new ArrayList<String>();
      HttpAuthHandler handler = new HttpAuthHandler()
      {
         @Override
         public boolean useHttpAuthUsernamePassword()
         {
            return true;
         }

         @Override
         public void proceed(String username, String password)
         {
            given.add(username);
            given.add(password);
         }
      };
      // The first request finds nothing stored, so a login dialog is posted.
      client().onReceivedHttpAuthRequest(m_page, handler, "example.com", "Members");
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) login.findViewById(R.id.username_edit)).setText("bob");
      ((EditText) login.findViewById(R.id.password_edit)).setText("pa55");
      answer(DialogInterface.BUTTON_POSITIVE);
      // Confirming stores the typed pair and reloads the page once instead of answering the
      // handler, so proceed has not been called yet.
      assertEquals(1, shadowOf(m_page).getReloadInvocations());
      assertTrue(given.isEmpty());

      // the reloaded page asks again and gets what was typed
      client().onReceivedHttpAuthRequest(m_page, handler, "example.com", "Members");
      // No dialog is answered this time: the stored pair goes straight to proceed within the
      // callback.
      assertEquals(List.of("bob", "pa55"), given);
   }

   @Test
   public void sslErrorProceedsOnYesAndCancelsOnNo()
   {
      final List<String> answers = new ArrayList<String>();
      SslErrorHandler handler = new SslErrorHandler()
      {
         @Override
         public void proceed()
         {
            answers.add("proceed");
         }

         @Override
         public void cancel()
         {
            answers.add("cancel");
         }
      };
      // The error carries no certificate; only the handler's response is checked.
      SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://example.com/");
      client().onReceivedSslError(m_page, handler, error);
      answer(DialogInterface.BUTTON_POSITIVE);
      client().onReceivedSslError(m_page, handler, error);
      answer(DialogInterface.BUTTON_NEGATIVE);
      // The same handler gets proceed for Yes and cancel for No, in that order.
      assertEquals(List.of("proceed", "cancel"), answers);
   }

   @Test
   public void geolocationIsAllowedOrBlockedWithoutBeingRemembered()
   {
      final List<String> answers = new ArrayList<String>();
      // Records origin, allow and retain for each answer.
      GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
      chrome().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
      answer(DialogInterface.BUTTON_POSITIVE);
      chrome().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
      answer(DialogInterface.BUTTON_NEGATIVE);
      // Retain is false for both answers, so neither choice is remembered for the origin.
      assertEquals(List.of("https://maps.example true false", "https://maps.example false false"), answers);
   }

   @Test
   public void allowedPopupOpensInNewTabAndBlockedOneGetsNoWindow()
   {
      final List<Message> sent = new ArrayList<Message>();
      // Records each message the browser sends back; handleMessage runs when answer idles the main
      // looper.
      Handler opener = new Handler(Looper.getMainLooper())
      {
         @Override
         public void handleMessage(Message msg)
         {
            sent.add(msg);
         }
      };
      Gallery strip = m_activity.findViewById(R.id.webViewGallery);

      WebView.WebViewTransport blocked = m_page.new WebViewTransport();
      // onCreateWindow returns true both times, before any answer is given.
      assertTrue(chrome().onCreateWindow(m_page, false, false, opener.obtainMessage(1, blocked)));
      answer(DialogInterface.BUTTON_NEGATIVE);
      // A blocked popup still sends the message, but its transport holds no WebView, and the strip
      // keeps one tab plus the new-tab entry.
      assertEquals(1, sent.size());
      assertNull(blocked.getWebView());
      assertEquals(2, strip.getAdapter().getCount());

      WebView.WebViewTransport allowed = m_page.new WebViewTransport();
      assertTrue(chrome().onCreateWindow(m_page, false, false, opener.obtainMessage(1, allowed)));
      answer(DialogInterface.BUTTON_POSITIVE);
      assertEquals(2, sent.size());
      // Allowing adds a tab, making three adapter entries, and the transport carries that tab's
      // new WebView, which is now the one shown.
      assertEquals(3, strip.getAdapter().getCount());
      assertNotSame(m_page, allowed.getWebView());
      assertSame(page(), allowed.getWebView());
   }

   @Test
   public void fullscreenVideoIsShownAndHidden()
   {
      final int[] hidden = {0};
      View video = new FrameLayout(m_activity);
      // The callback counts how often the browser asks the page to leave fullscreen.
      chrome().onShowCustomView(video, () -> hidden[0]++);
      View custom = m_activity.findViewById(R.id.fullscreenCustomContent);
      View browser = m_activity.findViewById(R.id.browserContent);
      // While a custom view shows, its container is visible and the browser content is gone, with
      // the video as the container's first child.
      assertEquals(View.VISIBLE, custom.getVisibility());
      assertEquals(View.GONE, browser.getVisibility());
      assertSame(video, ((FrameLayout) custom).getChildAt(0));

      chrome().onHideCustomView();
      // Hiding calls the callback once, restores both views and empties the container.
      assertEquals(1, hidden[0]);
      assertEquals(View.GONE, custom.getVisibility());
      assertEquals(View.VISIBLE, browser.getVisibility());
      assertEquals(0, ((FrameLayout) custom).getChildCount());
   }
}
