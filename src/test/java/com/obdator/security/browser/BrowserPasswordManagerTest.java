/*
 * Tests the secure browser's password-manager features against a PasswordServer whose URL is
 * published as the vault.serverUrl system property. Both tests store a Complete licence carrying
 * the server's user name, keep a stored password with setUserData, open SecureWebActivity on a
 * login page, and poll the main looper with await. The first follows an autofill from the options
 * menu through the master-password prompt into an injected script, then opens the vault list and
 * one site's details; the second starts with a wrong stored password and checks that the login
 * prompt logs in and stores the new one. BrowserTestState is reset before and after each test so
 * wrapper state does not carry over.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenix.server.PasswordServer;
import com.obdator.security.AppPreferences;
import com.obdator.security.R;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** With a Complete licence the browser logs in to the password manager, autofills and shows the vault. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class BrowserPasswordManagerTest
{
   /**
    * A new server per test, stopped in tearDown.
    */
   private PasswordServer m_server;

   @Before
   public void setUp() throws Exception
   {
      // Reset on both sides, so a test that follows a failed one still starts clean.
      BrowserTestState.reset();
      m_server = new PasswordServer();
      // Set before any activity is built; cleared in tearDown because system properties last for
      // the whole JVM.
      System.setProperty("vault.serverUrl", m_server.url());
   }

   @After
   public void tearDown() throws Exception
   {
      m_server.stop();
      System.clearProperty("vault.serverUrl");
      BrowserTestState.reset();
   }

   private static void await(Callable<Boolean> done) throws Exception
   {
      // A 20-second deadline for the whole wait.
      long end = System.currentTimeMillis() + 20000;
      // The condition is checked before any sleep, so one that already holds returns at once;
      // otherwise each round sleeps 50 ms and runs posted main-looper work.
      while (!done.call())
      {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(50);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   /**
    * Looks one level into submenus only and returns the first item in the autofill group, or null
    * if none is found.
    */
   private static MenuItem autofillItem(RoboMenu menu)
   {
      for (int i = 0; i < menu.size(); i++)
      {
         MenuItem item = menu.getItem(i);
         if (item.hasSubMenu())
            for (int j = 0; j < item.getSubMenu().size(); j++)
               if (item.getSubMenu().getItem(j).getGroupId() == LastPassWrapper.MENU_GROUP_AUTOFILL)
                  return item.getSubMenu().getItem(j);
      }
      return null;
   }

   @Test
   public void storedIdLogsInAndMasterPasswordAutofills() throws Exception
   {
      Application app = RuntimeEnvironment.getApplication();
      // the licence and password-manager id a licence server and the login prompt would have left
      AppPreferences.setStringPreference(app, AppPreferences.PREF_LICENSE_INFO, new JSONObject()
            .put("licenseType", "Complete").put("expiration", System.currentTimeMillis() + 10L * 86400000L)
            .put("userName", PasswordServer.USER).toString());
      // The stored password matches the server's, so the browser can log in without a prompt.
      AppPreferences.setUserData(app, PasswordServer.PASSWORD);

      SecureWebActivity a = Robolectric.buildActivity(SecureWebActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://mail.example.com/login"))).setup().get();
      WebView page = (WebView) ((FrameLayout) a.findViewById(R.id.secureWebViewHolder)).getChildAt(0);
      // Waits until the page has exactly one fillable entry; canFill is called twice in each
      // check.
      await(() -> LastPassWrapper.canFill(a, page) != null && LastPassWrapper.canFill(a, page).size() == 1);

      RoboMenu menu = new RoboMenu(a);
      // The activity fills a RoboMenu, so its items can be inspected without a real menu.
      a.onPrepareOptionsMenu(menu);
      MenuItem autofill = autofillItem(menu);
      assertNotNull(autofill);
      // The autofill item is titled with the site's title from the vault.
      assertEquals("Example Mail", autofill.getTitle().toString());
      assertTrue(a.onOptionsItemSelected(autofill));

      // the first fill asks for the master password
      shadowOf(Looper.getMainLooper()).idle();
      // The latest alert dialog is the master-password prompt the first fill opened.
      AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(prompt).getView()).setText(PasswordServer.PASSWORD);
      // Confirming with the right master password lets the fill go ahead.
      prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();

      // The fill is delivered by loading a javascript: URL into the page, so the last loaded URL
      // carries the script and the user name.
      String script = shadowOf(page).getLastLoadedUrl();
      assertTrue(script, script.startsWith("javascript:"));
      assertTrue(script.contains("alice@example.com"));

      // the vault tab lists the accounts; "View site" opens the details with the password hidden
      a.onContextItemSelected(new RoboMenuItem(103));
      // Context item 103 starts SiteManagerActivity with a VAULT extra.
      Intent next = shadowOf(a).getNextStartedActivity();
      assertEquals(SiteManagerActivity.class.getName(), next.getComponent().getClassName());
      assertTrue(next.hasExtra("VAULT"));
      // The vault tab is built on its own; only the intent the browser started is checked above.
      VaultManagerTab vault = Robolectric.buildActivity(VaultManagerTab.class).setup().get();
      ListView list = vault.findViewById(R.id.url_list_view);
      // The server's vault holds two accounts.
      assertEquals(2, list.getAdapter().getCount());
      // The row is found by title, so the test does not depend on the list's order.
      int row = "Example Mail".equals(((Site) list.getAdapter().getItem(0)).getTitle()) ? 0 : 1;
      // Item 3 is View site; getMenuInfo is overridden so the handler receives the chosen row as
      // both position and id, with no view.
      vault.onContextItemSelected(new RoboMenuItem(3)
      {
         @Override
         public ContextMenu.ContextMenuInfo getMenuInfo()
         {
            return new AdapterView.AdapterContextMenuInfo(null, row, row);
         }
      });
      next = shadowOf(vault).getNextStartedActivity();
      // The details screen is built from the intent the vault tab started.
      LastPassSiteDetailsActivity details = Robolectric.buildActivity(LastPassSiteDetailsActivity.class, next).setup().get();
      assertEquals("Example Mail", ((TextView) details.findViewById(R.id.siteNameText)).getText().toString());
      assertEquals("alice@example.com", ((TextView) details.findViewById(R.id.siteUserNameText)).getText().toString());
      TextView password = details.findViewById(R.id.sitePasswordText);
      // The password is masked until it is tapped.
      assertTrue(!"s3cret!".equals(password.getText().toString()));
      // Tapping reveals the stored password.
      password.performClick();
      assertEquals("s3cret!", password.getText().toString());
   }

   @Test
   public void refusedStoredIdBringsUpLoginPromptThatStoresTheNewOne() throws Exception
   {
      Application app = RuntimeEnvironment.getApplication();
      AppPreferences.setStringPreference(app, AppPreferences.PREF_LICENSE_INFO, new JSONObject()
            .put("licenseType", "Complete").put("expiration", System.currentTimeMillis() + 10L * 86400000L)
            .put("userName", PasswordServer.USER).toString());
      // This stored password does not match the server's, so the automatic login is refused.
      AppPreferences.setUserData(app, "an old password");

      SecureWebActivity a = Robolectric.buildActivity(SecureWebActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://mail.example.com/login"))).setup().get();
      // Waits for the login prompt the refusal brings up.
      await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
      // No login has happened before the prompt is answered.
      assertTrue(!LastPassWrapper.isLoggedIn());

      AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(prompt).getView()).setText(PasswordServer.PASSWORD);
      prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Login after the prompt finishes in the background, so it is polled for.
      await(() -> LastPassWrapper.isLoggedIn());
      // The entered password has replaced the old stored one.
      assertEquals(PasswordServer.PASSWORD, LastPassWrapper.getLastPassId(a));
   }
}
