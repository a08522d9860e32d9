/*
 * Builds a PIN keypad view, or an AlertDialog holding it, with one to six masked digit boxes, and
 * runs either a create-then-confirm flow or a verify flow through a PinEntryDelegate. Keypad
 * buttons write one digit into the focused box. afterTextChanged removes anything that is not a
 * digit, moves focus to the first empty visible box, and, once all visible boxes are filled, joins
 * them and passes the PIN to enteredAllDigits. The delegate holds the mode and the stored PIN
 * hash, which it loads from preferences when the controller attaches itself; it also receives the
 * success and failure callbacks. An orientation listener, active while the view is attached and
 * focused, swaps between a horizontal and a vertical keypad, and each successful confirm or verify
 * records a timestamp that verifiedWithinMs checks.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.engine.HashUtils;

import java.util.Date;

/**
 * One instance is registered as the TextWatcher of every visible box, so a change in any box
 * reaches afterTextChanged, where the box is identified by comparing Editable references.
 */
public class PinEntryDialogController implements TextWatcher {

    /**
     * CREATE takes the first entry, CONFIRM requires a second entry equal to the first, and VERIFY
     * compares the entry with the stored hash.
     */
    public static enum Mode{
        CREATE,
        CONFIRM,
        VERIFY
    }
    // 0 = horizontal keypad shown, 1 = vertical keypad shown, -1 = unknown
    private int m_orientation = -1;

    /**
     * Set only as the constructor's last step, so afterTextChanged ignores any text changes made
     * while the boxes are being set up.
     */
    private boolean m_initialized;

    /**
     * The controller's own copy of the mode, refreshed from the delegate by reset(Mode). It can
     * differ from the delegate's mode: after a CONFIRM entry it becomes CREATE here, while the
     * delegate stays in CONFIRM until a callback changes it.
     */
    private Mode mMode;

    private EditText mPinEditBox1;
    private EditText mPinEditBox2;
    private EditText mPinEditBox3;
    private EditText mPinEditBox4;
    private EditText mPinEditBox5;
    private EditText mPinEditBox6;
    private TextView mHintTextView;
    private Context mAppContext;
    private View mContentView;
    /**
     * Applied to a box after the keypad writes into it, so the digit is shown masked like a
     * password.
     */
    private static int INPUT_TYPE = InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private PinEntryDelegate mDelegate;
    /**
     * Clamped to 1..6 in the constructor. Boxes past this count are GONE and are skipped by the
     * focus, backspace and completion checks.
     */
    private int mPinLength;

    /**
     * The controller calls this class's private members directly, which Java allows for a nested
     * class. Subclasses only supply the four callbacks and may call setMode and reset.
     */
    public static abstract class PinEntryDelegate {
        /**
         * Static, so it is shared by every delegate instance. It keeps the first entry between the
         * CREATE and CONFIRM steps.
         */
        private static String mPreviouslyEnteredPin;
        /**
         * An empty value means no PIN exists. setPinEntryDialogController replaces it with the
         * value from preferences.
         */
        private String mStoredPinHash = "";
        /**
         * Also static and shared by all delegates, starting in CREATE; setMode writes this shared
         * value through the instance.
         */
        private static Mode pinDialogMode = Mode.CREATE;
        private PinEntryDialogController mDialogContainer;
        private Context mContext;

        /**
         * Called when the use enters a matching pins
         */
        protected abstract void onCreatePinSuccess();

        /**
         * Called when the use enters a non matching pin. You should probably call setMode(Mode.CREATE) and reset()
         */
        protected abstract void onCreatePinFailure();

        /**
         * Called when the user enters the correct pin
         */
        protected abstract void onEnterPinSuccess();

        /**
         * Called when the user enters the wrong pin
         */
        protected abstract void onEnterPinFailure();

        /**
         * Reset the title/view to the expected current states
         */
        public void reset() {
            if (mDialogContainer != null) {
                mDialogContainer.reset();
            }
        }

        /**
         * Change the dialog mode and subsequenty call reset
         */
        public void setMode(Mode pinDialogMode) {

            // Clearing the first entry here means a new create flow cannot be confirmed against an
            // earlier entry.
            if (pinDialogMode == Mode.CREATE){
                //If we're in create mode, reset the previously entered pin
                mPreviouslyEnteredPin = "";
            }

            this.pinDialogMode = pinDialogMode;

            //Rest the dialog
            reset();
        }

        /**
         * Does a pin exist that can be verified?
         */
        public boolean pinExists() {
            // Both null and empty count as no PIN, which makes verifyPin return false for any
            // input.
            return (mStoredPinHash != null && mStoredPinHash.length() > 0);
        }

        /**
         * Verify the given pin
         */
        private boolean verifyPin(String pin) {
            // Hashes the entry and compares it with the stored hash ignoring case; returns false
            // without comparing when no hash is stored.
            return pinExists() && mStoredPinHash.equalsIgnoreCase(hashPin(pin));
        }

        private Mode getMode() {
            return pinDialogMode;
        }

        private String hashPin(String pin) {
            String HashedPin = "";

            // A null or empty PIN gives "" without calling HashUtils, so storing it leads
            // setPinHash to remove the preference.
            if (pin != null && pin.length() > 0) {
                HashedPin = HashUtils.hashString2MD5(pin);
            }

            return HashedPin;
        }

        /**
         * Create/update the secure pin hash
         */
        private void storePin(String pin) {
            // Updates the in-memory hash first and then persists the same value, so pinExists()
            // agrees with storage right away.
            mStoredPinHash = hashPin(pin);
            setPinHash(mContext, mStoredPinHash);
        }

        private void setPinEntryDialogController(Context context, PinEntryDialogController pinEntryDialog) {
            this.mDialogContainer = pinEntryDialog;
            // Keeps the application context rather than the caller's context, then reads the
            // persisted hash so verifyPin works in the same session.
            mContext = context.getApplicationContext();
            // Load last used PIN from storage
            mStoredPinHash = getPinHash(mContext);
        }

        private String getPreviouslyEnteredPin() {
            return mPreviouslyEnteredPin;
        }
        private void setPreviouslyEnteredPin(String pinEntered) {
            mPreviouslyEnteredPin = pinEntered;
        }

        /**
         * Called when the use enters a matching pins
         */
        private void onCreatePinSuccess(String createdPin) {
            // The PIN is stored before the subclass callback runs, so the callback already sees
            // pinExists() return true.
            storePin(createdPin);

            onCreatePinSuccess();
        }

        private int getTitleForMode(Mode mode) {

            // Used only if the switch matches no case. reset(Mode) never passes null here because
            // of its null check.
            int pinTitle = R.string.error;

            switch (mode) {
                case CREATE:
                    pinTitle = R.string.sync_pin_code_enter;
                    break;
                case CONFIRM:
                    pinTitle = R.string.sync_pin_code_verify;
                    break;
                case VERIFY:
                    pinTitle = R.string.sync_pin_code_enter_current;
                    break;
            }

            return pinTitle;
        }
    }

    /** DO NOT CALL - Create a Pin Dialog by calling createPinEntryDialog() in this class **/
    private PinEntryDialogController(Context context, final PinEntryDelegate delegate, int pinLength){

        mDelegate = delegate;

        // Clamping example: 0 gives 4 boxes, 9 gives 6, and 5 stays 5.
        if(pinLength < 1){
            mPinLength = 4;
        } else if(pinLength > 6){
            mPinLength = 6;
        } else {
            mPinLength = pinLength;
        }

        mAppContext = context.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.pin_entry_dialog, null, false);

        // The third argument is the box's 1-based position; any box whose position is above
        // mPinLength is hidden and gets no listeners.
        mPinEditBox1 = initPinEditBox(contentView, R.id.pinbox1, 1);
        mPinEditBox2 = initPinEditBox(contentView, R.id.pinbox2, 2);
        mPinEditBox3 = initPinEditBox(contentView, R.id.pinbox3, 3);
        mPinEditBox4 = initPinEditBox(contentView, R.id.pinbox4, 4);
        mPinEditBox5 = initPinEditBox(contentView, R.id.pinbox5, 5);
        mPinEditBox6 = initPinEditBox(contentView, R.id.pinbox6, 6);

        // Chooses a keypad before the view is first shown; m_orientation is still -1 here, so one
        // keypad is always made visible.
        updateKeyboardOrientation(contentView);

        // init Keypad Buttons
        initKeypadButton(contentView, R.id.hBtn1, "1");
        initKeypadButton(contentView, R.id.hBtn2, "2");
        initKeypadButton(contentView, R.id.hBtn3, "3");
        initKeypadButton(contentView, R.id.hBtn4, "4");
        initKeypadButton(contentView, R.id.hBtn5, "5");
        initKeypadButton(contentView, R.id.hBtn6, "6");
        initKeypadButton(contentView, R.id.hBtn7, "7");
        initKeypadButton(contentView, R.id.hBtn8, "8");
        initKeypadButton(contentView, R.id.hBtn9, "9");
        initKeypadButton(contentView, R.id.hBtn0, "0");
        initBackspaceButton(contentView, R.id.hBtnDel);

        // Both keypads are wired to the same boxes, but updateKeyboardOrientation keeps only one
        // of them visible.
        initKeypadButton(contentView, R.id.vBtn1, "1");
        initKeypadButton(contentView, R.id.vBtn2, "2");
        initKeypadButton(contentView, R.id.vBtn3, "3");
        initKeypadButton(contentView, R.id.vBtn4, "4");
        initKeypadButton(contentView, R.id.vBtn5, "5");
        initKeypadButton(contentView, R.id.vBtn6, "6");
        initKeypadButton(contentView, R.id.vBtn7, "7");
        initKeypadButton(contentView, R.id.vBtn8, "8");
        initKeypadButton(contentView, R.id.vBtn9, "9");
        initKeypadButton(contentView, R.id.vBtn0, "0");
        initBackspaceButton(contentView, R.id.vBtnDel);

        mHintTextView = (TextView)contentView.findViewById(android.R.id.hint);

        mContentView = contentView;

        // Must run after the views exist. The hint text is only filled in when reset runs, which
        // happens through the delegate's setMode or reset, not in this constructor.
        delegate.setPinEntryDialogController(context, this);

        final OrientationEventListener orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                try {
                    // Updates only while the window has focus. If an update throws, the listener
                    // turns itself off and resets m_orientation so that a later update applies the
                    // visibility again.
                    if (contentView.hasWindowFocus()) {
                        updateKeyboardOrientation(contentView);
                    }
                } catch (Exception exception) {
                    this.disable();
                    m_orientation = -1;
                    Log.e("PIN entry OrientationEventListener disabled due to an exception ", exception);
                }
            }

        };

        // The sensor listener runs only while the content view has focus. Setting -1 on focus loss
        // forces the next update to re-apply keypad visibility even if the state looks unchanged.
        mContentView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if(hasFocus) {
                    orientationListener.enable();
                } else {
                    orientationListener.disable();
                    m_orientation = -1;
                }
            }
        });

        // Ties the listener to the view's window lifetime as well, so it is turned off when the
        // view is detached.
        mContentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                orientationListener.enable();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                orientationListener.disable();
                m_orientation = -1;
            }
        });

        // Enabled at once because the view may gain focus or be attached before any callback
        // fires.
        orientationListener.enable();

        m_initialized = true;
    }

    private void updateKeyboardOrientation(View contentView)
    {
        WindowManager windowManager = (WindowManager)mAppContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        int height = display.getHeight();

        // A wide display shorter than 720 pixels gets the horizontal keypad. For example, 800x480
        // gives horizontal, while 1280x720 gives vertical because 720 is not below 720.
        if(display.getWidth() > height && height < 720)
        {
            // Visibility changes only when the state changes, so repeated sensor callbacks do no
            // extra view work.
            if(m_orientation != 0)
            {
                m_orientation = 0;

                contentView.findViewById(R.id.vKeypad).setVisibility(View.GONE);
                contentView.findViewById(R.id.hKeypad).setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Configuration.ORIENTATION_PORTRAIT equals 1, which matches the field's code for the
            // vertical keypad.
            if(m_orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                m_orientation = Configuration.ORIENTATION_PORTRAIT;

                contentView.findViewById(R.id.hKeypad).setVisibility(View.GONE);
                contentView.findViewById(R.id.vKeypad).setVisibility(View.VISIBLE);
            }
        }
    }

    private AlertDialog getDialog(Context context) {

        // Wraps the shared content view; the only button is Cancel, which cancels the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(mContentView)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        }).create();

        return dialog;
    }

    /**
     * @param pinLength max length of the pin. 1-6 (values below 1 fall back to a 4 digit pin, values above 6 are capped at 6)
     */
    public static  AlertDialog createPinEntryDialog(Context context, PinEntryDelegate delegate, int pinLength) {
        PinEntryDialogController pinDialogController = new PinEntryDialogController(context, delegate, pinLength);

        return pinDialogController.getDialog(context);
    }

    /**
     * @param pinLength max length of the pin. 1-6 (values below 1 fall back to a 4 digit pin, values above 6 are capped at 6)
     */
    public static View createPinEntryView(Context context, PinEntryDelegate delegate, int pinLength) {
        // Returns the bare view for embedding; the delegate is attached in the same way as for the
        // dialog.
        PinEntryDialogController pinDialogController = new PinEntryDialogController(context, delegate, pinLength);

        return pinDialogController.mContentView;
    }

    private EditText initPinEditBox(View contentView, int id, int pos) {
        EditText result = (EditText) contentView.findViewById(id);

        if(mPinLength < pos){

            result.setVisibility(View.GONE);

        } else {

            result.setVisibility(View.VISIBLE);

            result.addTextChangedListener(this);

            // TYPE_NULL keeps the soft keyboard away, and the touch listener consumes every touch,
            // so digits can only come from the keypad buttons.
            result.setInputType(InputType.TYPE_NULL);
            result.setOnTouchListener( new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //Intercept all touch events on the pin entry boxes and return true
                    return true;
                }

            });
        }
        return result;
    }

    private void initKeypadButton(final View contentView, int id, final String text) {
        contentView.findViewById(id).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes into the focused box and replaces its content, so each box holds
                        // at most one character. The watcher then moves focus to the next empty
                        // box.
                        View view = contentView.findFocus();
                        if(view instanceof EditText) {
                            EditText et = (EditText) view;
                            et.setText(text);
                            et.setInputType(INPUT_TYPE);
                            // Raw type 0 is TYPE_NULL, so the box keeps the masked display without
                            // opening a keyboard.
                            et.setRawInputType(0);
                        }
                    }
                }
        );
    }

    private void initBackspaceButton(final View contentView, int id) {
        contentView.findViewById(id).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View view = contentView.findFocus();
                        if(view instanceof EditText) {

                            // Clears the last filled visible box. For example, with length 4 and
                            // boxes 1–3 filled, box 3 is cleared, and the watcher then puts focus
                            // back on box 3.
                            if(mPinLength > 5 && mPinEditBox6.getText().length() > 0) {

                                mPinEditBox6.setText("");

                            } else if (mPinLength > 4 && mPinEditBox5.getText().length() > 0) {

                                mPinEditBox5.setText("");

                            } else if (mPinLength > 3 && mPinEditBox4.getText().length() > 0) {

                                mPinEditBox4.setText("");

                            } else if (mPinLength > 2 && mPinEditBox3.getText().length() > 0) {

                                mPinEditBox3.setText("");

                            } else if (mPinLength > 1 && mPinEditBox2.getText().length() > 0) {

                                mPinEditBox2.setText("");

                            } else if (mPinLength > 0 && mPinEditBox1.getText().length() > 0) {

                                mPinEditBox1.setText("");

                            }

                        }
                    }
                }
        );
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        if (m_initialized) {
            // Clears a box whose text is not part of "0123456789": "7" is kept and "a" is cleared.
            // The setText("") call runs this method again, nested, with empty text.
            if (s.length() > 0 && !"0123456789".contains(s))
            {
                if (s == mPinEditBox6.getText()) {
                    mPinEditBox6.setText("");
                } else if (s == mPinEditBox5.getText()) {
                    mPinEditBox5.setText("");
                } else if (s == mPinEditBox4.getText()) {
                    mPinEditBox4.setText("");
                } else if (s == mPinEditBox3.getText()) {
                    mPinEditBox3.setText("");
                } else if (s == mPinEditBox2.getText()) {
                    mPinEditBox2.setText("");
                } else if (s == mPinEditBox1.getText()) {
                    mPinEditBox1.setText("");
                }
            }

            // Focuses the first empty visible box. Only when none is empty does the else branch
            // treat the PIN as complete.
            if (mPinLength > 0 && mPinEditBox1.getText().length() == 0)
                mPinEditBox1.requestFocus();
            else if (mPinLength > 1 && mPinEditBox2.getText().length() == 0)
                mPinEditBox2.requestFocus();
            else if (mPinLength > 2 && mPinEditBox3.getText().length() == 0)
                mPinEditBox3.requestFocus();
            else if (mPinLength > 3 && mPinEditBox4.getText().length() == 0)
                mPinEditBox4.requestFocus();
            else if (mPinLength > 4 && mPinEditBox5.getText().length() == 0)
                mPinEditBox5.requestFocus();
            else if (mPinLength > 5 && mPinEditBox6.getText().length() == 0)
                mPinEditBox6.requestFocus();
            else
            {
                // Hidden boxes are always empty and add nothing. For example, length 4 with 1, 2,
                // 3, 4 gives "1234".
                String pinEntered =
                        mPinEditBox1.getText().toString() +
                        mPinEditBox2.getText().toString() +
                        mPinEditBox3.getText().toString() +
                        mPinEditBox4.getText().toString() +
                        mPinEditBox5.getText().toString() +
                        mPinEditBox6.getText().toString();

                enteredAllDigits(pinEntered);
            }
        }
    }

    /**
     * Runs one step of the flow for a complete entry and then clears every box. Each clear
     * triggers afterTextChanged again, which ends with focus on box 1.
     */
    private void enteredAllDigits(String pinEntered) {

        //If the delegate is in verify mode, follow it
        if(mDelegate.getMode() == Mode.VERIFY){
            // A delegate in VERIFY mode overrides the local mode, even if the local mode was left
            // at CREATE.
            mMode = Mode.VERIFY;
        }

        if(mMode == Mode.CREATE){

            // Saves the first entry, then moves both controller and delegate to CONFIRM. The
            // delegate's setMode calls reset again, which sets CONFIRM and its title a second
            // time.
            mDelegate.setPreviouslyEnteredPin(pinEntered);

            reset(Mode.CONFIRM);
            mDelegate.setMode(Mode.CONFIRM);

        } else if (mMode == Mode.CONFIRM){

            // A match records the verification time, stores the hash and calls onCreatePinSuccess.
            // A mismatch calls only onCreatePinFailure, leaving the delegate to choose the next
            // mode.
            if (pinEntered.equalsIgnoreCase(mDelegate.getPreviouslyEnteredPin())) {
                updateVerifiedTimestamp(mAppContext);
                mDelegate.onCreatePinSuccess(pinEntered);
            } else {
                mDelegate.onCreatePinFailure();
            }

            // After any confirm attempt, the local mode returns to CREATE whatever the result.
            mMode = Mode.CREATE;

        } else if(mMode == Mode.VERIFY){

            if (mDelegate.verifyPin(pinEntered)) {
                updateVerifiedTimestamp(mAppContext);
                mDelegate.onEnterPinSuccess();
            } else {
                // A wrong PIN shakes the boxes before the failure callback runs.
                shake();
                mDelegate.onEnterPinFailure();
            }
        }

        //Reset the text boxes
        mPinEditBox1.setText("");
        mPinEditBox2.setText("");
        mPinEditBox3.setText("");
        mPinEditBox4.setText("");
        mPinEditBox5.setText("");
        mPinEditBox6.setText("");

    }

    private void shake() {
        // Moves the boxes 0 to 5 pixels along x, repeated over 7 cycles within 500 ms.
        TranslateAnimation shake = new TranslateAnimation(0, 5, 0, 0);
        shake.setInterpolator(new CycleInterpolator(7));
        shake.setDuration(500);

        mPinEditBox1.startAnimation(shake);
        mPinEditBox2.startAnimation(shake);
        mPinEditBox3.startAnimation(shake);
        mPinEditBox4.startAnimation(shake);
        mPinEditBox5.startAnimation(shake);
        mPinEditBox6.startAnimation(shake);
    }

    private void reset(Mode mode) {

        // Starts from the delegate's mode. Passing CONFIRM forces CONFIRM; otherwise CREATE clears
        // the saved first entry.
        mMode = mDelegate.getMode();

        if (mode == Mode.CONFIRM) {
            mMode = Mode.CONFIRM;
        } else if (mMode == Mode.CREATE) {
            mDelegate.setPreviouslyEnteredPin("");
        }

        // Sets the hint to the title for the resulting mode.
        if (mMode != null)
        {
            mHintTextView.setText(mDelegate.getTitleForMode(mMode));
        }

    }

    private void reset() {
        // Used by the delegate's reset and setMode, so the title always follows the delegate's
        // current mode.
        reset(mDelegate.getMode());
    }

    public static String getPinHash(Context context) {
        // Reads the same preference key that setPinHash writes.
        return AppPreferences.getStringPreference(context, "PREF_SYNC_SETTINGS_PCODEH");
    }

    private static void setPinHash(Context context, String pinHash) {
        // An empty or null hash removes the key instead of storing an empty string.
        if(pinHash != null && pinHash.length() > 0) {
            AppPreferences.setStringPreference(context, "PREF_SYNC_SETTINGS_PCODEH", pinHash);
        } else {
            AppPreferences.removePreference(context, "PREF_SYNC_SETTINGS_PCODEH");
        }
    }

    public static void updateVerifiedTimestamp(Context context) {
        // Stores the current time as milliseconds since the epoch.
        AppPreferences.setLongPreference(context, "PREF_SYNC_SETTINGS_PCODEH_LAST_VERIFIED", new Date().getTime());
    }

    public static boolean verifiedWithinMs(Context context, long mSeconds) {
        boolean pinVerified = false;
        long nowTime = new Date().getTime();
        long lastVerifiedTime = AppPreferences.getLongPreference(context, "PREF_SYNC_SETTINGS_PCODEH_LAST_VERIFIED");

        // True when the last verification lies within the window, which is measured in
        // milliseconds. For example, now 10000, last 8000 and window 5000 give 8000 > 5000, which
        // is true.
        if(lastVerifiedTime > (nowTime - mSeconds)){
            pinVerified = true;
        }

        return pinVerified;
    }
}
