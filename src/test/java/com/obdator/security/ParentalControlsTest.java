/*
 * Checks under Robolectric that the parental controls screen asks for the account password before
 * it flips its one stored preference, and that its status text and button label follow that
 * preference. Each test starts from reset support state, a running PortalServer linked to the
 * application, a paid account and the wizard marked complete. Tear-down turns the preference back
 * off and stops the server, so the next test again starts with the setting off. Because the main
 * looper is paused, outcomes of a password entry are polled for with waitFor rather than read
 * right after the entry.
 */
package com.obdator.security;

import static com.obdator.security.LdpTestSupport.enterPassword;
import static com.obdator.security.LdpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import com.obdator.security.full.R;

/** The parental controls screen: its one setting, changed only behind the account password. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ParentalControlsTest
{
	/**
	 * Application context shared by setUp, the test and tearDown for reading and writing
	 * preferences.
	 */
	private Application m_app;
	/**
	 * Started fresh for each test; connect ties the application to it, and tearDown stops it.
	 */
	private PortalServer m_portal;

	@Before
	public void setUp() throws Exception
	{
		m_app = RuntimeEnvironment.getApplication();
		LdpTestSupport.reset(m_app);
		m_portal = new PortalServer();
		m_portal.connect(m_app);
		// The account whose password is LdpTestSupport.PASSWORD, which the accepted entries below
		// use.
		LdpTestSupport.account(m_app, m_portal, "Paid");
		AppPreferences.setBooleanPreference(m_app, "PREF_CONFIGURATOR_COMPLETE", true);
	}

	@After
	public void tearDown()
	{
		// Reset here too, so a test that fails midway does not leave parental controls on for the
		// next one.
		AppPreferences.setBooleanPreference(m_app, AppPreferences.PREF_PARENTAL_CONTROLS_ENABLED, false);
		m_portal.stop();
	}

	@Test
	public void theToggleWantsThePasswordThenTurnsTheSettingOnAndOff() throws Exception
	{
		// setup() drives the activity through create, start and resume, so its views hold their
		// first texts before they are read.
		Activity screen = Robolectric.buildActivity(ParentalControlsSettingsActivity.class).setup().get();
		TextView status = (TextView) screen.findViewById(R.id.parentalControlsSettingsStatusText);
		Button button = (Button) screen.findViewById(R.id.toggleParentalControlsButton);
		// With the preference unset the screen shows the disabled status and offers to turn it on.
		assertEquals(screen.getString(R.string.parental_controls_status_disabled), status.getText().toString());
		assertEquals(screen.getString(R.string.turn_on), button.getText().toString());

		// a wrong password changes nothing and asks again
		button.performClick();
		// Answers the prompt the click opened; the result arrives asynchronously, so the toast is
		// polled for.
		enterPassword("Wrong999");
		assertTrue(waitFor(() -> screen.getString(R.string.password_incorrect).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(AppPreferences.getBooleanPreference(m_app, AppPreferences.PREF_PARENTAL_CONTROLS_ENABLED));

		// No second click is made: the prompt stays up after the rejected entry.
		enterPassword(LdpTestSupport.PASSWORD);
		assertTrue(waitFor(() -> AppPreferences.getBooleanPreference(m_app, AppPreferences.PREF_PARENTAL_CONTROLS_ENABLED)));
		// Status and label are read right after the preference turns true, so they must be updated
		// in the same step.
		assertEquals(screen.getString(R.string.parental_controls_status_ok), status.getText().toString());
		assertEquals(screen.getString(R.string.turn_off), button.getText().toString());

		// Turning the setting off also needs the password.
		button.performClick();
		enterPassword(LdpTestSupport.PASSWORD);
		assertTrue(waitFor(() -> !AppPreferences.getBooleanPreference(m_app, AppPreferences.PREF_PARENTAL_CONTROLS_ENABLED)));
		assertEquals(screen.getString(R.string.turn_on), button.getText().toString());
	}
}
