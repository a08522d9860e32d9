/*
 * Exercises PinEntryDialogController's keypad view and dialog inside a plain Robolectric activity.
 * A Delegate subclass records the controller's latest callback as a word in last, so each step is
 * checked by comparing strings, and type clicks the keypad buttons found by resource name. The
 * first test creates a four-digit PIN, which needs the digits typed twice, then checks it through
 * a new view in VERIFY mode, first with a wrong PIN and then the right one. The second test shows
 * the dialog with an accelerometer present, expects a sensor listener while it is open and none
 * after it is dismissed.
 */
package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/** The sync PIN: created on the keypad, confirmed, then verified. */
@RunWith(RobolectricTestRunner.class)
public class PinEntryTest
{
   /**
    * Each callback overwrites last, so an assertion sees only the most recent outcome; pinExists
    * and setMode come from the base delegate.
    */
   static class Delegate extends PinEntryDialogController.PinEntryDelegate
   {
      /**
       * Starts empty, so a check made before any callback matches none of the four outcome words.
       */
      String last = "";
      @Override protected void onCreatePinSuccess() { last = "created"; }
      @Override protected void onCreatePinFailure() { last = "create failed"; }
      @Override protected void onEnterPinSuccess() { last = "entered"; }
      @Override protected void onEnterPinFailure() { last = "enter failed"; }
   }

   /**
    * Clicks one keypad button per character, in order, by building the id name from the character.
    */
   private static void type(View pad, String digits)
   {
      for (char c : digits.toCharArray())
      {
         // The package is fixed to the full edition's, so ids are looked up in that resource set;
         // getIdentifier gives 0 for a name it cannot find.
         int id = pad.getResources().getIdentifier("vBtn" + c, "id", "com.obdator.security.full");
         pad.findViewById(id).performClick();
      }
   }

   @Test
   public void pinIsCreatedConfirmedAndVerified()
   {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      Delegate delegate = new Delegate();
      // The last argument is the PIN length; the mode is set on the delegate after the view is
      // built and before any digit is typed.
      View view = PinEntryDialogController.createPinEntryView(activity, delegate, 4);
      delegate.setMode(PinEntryDialogController.Mode.CREATE);
      activity.setContentView(view);
      // Focus is put on the first box before each attempt, including the retry after the wrong
      // PIN.
      view.findViewById(R.id.pinbox1).requestFocus();

      // After the first four digits nothing is reported yet; the hint switches to asking for the
      // PIN again.
      type(view, "1234");
      assertEquals(activity.getString(R.string.sync_pin_code_verify),
         ((TextView) view.findViewById(android.R.id.hint)).getText().toString());
      // A matching second entry ends creation: the delegate hears "created" and now reports a
      // stored PIN.
      type(view, "1234");
      assertEquals("created", delegate.last);
      assertTrue(delegate.pinExists());

      // The same delegate is reused, so VERIFY mode compares against the PIN just created.
      View check = PinEntryDialogController.createPinEntryView(activity, delegate, 4);
      delegate.setMode(PinEntryDialogController.Mode.VERIFY);
      activity.setContentView(check);
      check.findViewById(R.id.pinbox1).requestFocus();
      // 9999 differs from 1234, so the delegate hears "enter failed".
      type(check, "9999");
      assertEquals("enter failed", delegate.last);
      check.findViewById(R.id.pinbox1).requestFocus();
      type(check, "1234");
      assertEquals("entered", delegate.last);
   }

   @Test
   public void thePinDialogLeavesTheOrientationSensorWhenItCloses()
   {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
      // An accelerometer is added so the dialog has a sensor to register a listener with.
      shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
      AlertDialog dialog = PinEntryDialogController.createPinEntryDialog(activity, new Delegate(), 4);
      dialog.show();
      // Runs pending main-looper work so anything posted by show has happened before the listener
      // count is read.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(shadowOf(sensors).getListeners().isEmpty());

      dialog.dismiss();
      shadowOf(Looper.getMainLooper()).idle();
      // No listeners left means the dialog released the one it registered.
      assertTrue(shadowOf(sensors).getListeners().isEmpty());
   }
}
