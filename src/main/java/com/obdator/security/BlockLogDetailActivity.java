/*
 * Shows one blocked call or SMS from the block log and lets the user take its number off the block
 * list. readFieldsFromIntent loads the entry from the extras the list screen sets. When the number
 * is absent and blocking of unknown numbers is on, it swaps in an unknown-caller label, and it
 * finishes the activity when a required field is missing. refreshUI then fills the views and picks
 * the title, reason text and unblock button visibility by entry type. The unblock button asks for
 * confirmation before removing the number through CallSMSBlockList.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BlockLogDetailActivity extends BaseActivity
{
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_NUMBER = "number";
    
    /**
     * Entry type as used in refreshUI; a missing extra reads as 0, which falls to the default
     * branch.
     */
    private int m_type;
    /**
     * Drawable resource id for the entry icon; 0 counts as missing and closes the activity.
     */
    private int m_image;
    private String m_name;
    private String m_number;
    private String m_date;
    private String m_time;
    private String m_body;
    
    private TextView m_blockReason;
    private TextView m_blockHeading;
    
    private TextView m_originalMessageCaption;
    private TextView m_originalMessage;

    private Button m_unblockButton;
    
    //if we don't have or can't access an originating number, we fall back on the user's preference
    private boolean m_unknownCaller = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_log_detail);
        
        // This must run before refreshUI, which dereferences m_name and the other fields. Calling
        // finish() inside it does not stop onCreate, hence the check that follows.
        readFieldsFromIntent();
        // an entry missing a field was closed: nothing to show
        if (isFinishing())
            return;

        m_unblockButton = (Button)findViewById(R.id.unblockButton);
        m_unblockButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                try
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(BlockLogDetailActivity.this).create();
        
                    alertDialog.setTitle(R.string.confirm);
                    // m_number goes into the confirmation text; for an unknown caller it holds the
                    // unknown-caller label.
                    alertDialog.setMessage(String.format(getString(R.string.block_log_detail_unblock_confirm), m_number));
                    
                    alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The button is hidden after removal because the number is no longer
                            // on the block list; the list screen reloads when it resumes.
                            CallSMSBlockList.remove(BlockLogDetailActivity.this, m_number);
                            m_unblockButton.setVisibility(View.GONE);
                        }
                    
                    });

                    alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

                    alertDialog.show();
                }
                catch(Exception e)
                {
                }
            }
        });
        
        refreshUI();
    }
    
    /**
     * Called once from onCreate. The message views start hidden so that only SMS entries with a
     * non-empty body show them.
     */
    protected void refreshUI()
    {
        ((ImageView)findViewById(R.id.blockIcon)).setImageDrawable(getResources().getDrawable(m_image));
        ((TextView)findViewById(R.id.blockEntryName)).setText(m_name.equals("") ? getString(R.string.unknown) : m_name);
        ((TextView)findViewById(R.id.blockEntryPhone)).setText(m_number);
        ((TextView)findViewById(R.id.blockDate)).setText(m_date + " " + m_time);

        m_blockHeading = (TextView)findViewById(R.id.blockHeading);
        m_blockReason = (TextView)findViewById(R.id.blockReason);
    
        m_originalMessageCaption = (TextView)findViewById(R.id.originalMessageCaption);
        m_originalMessage = (TextView)findViewById(R.id.originalMessage);
        
        m_originalMessageCaption.setVisibility(View.GONE);
        m_originalMessage.setVisibility(View.GONE);
        
        // Types: 1 = SMS blocked by number, 2 = call, 3 = SMS blocked for a bad link
        switch(m_type)
        {
            case 3:
            case 1:
                ((CustomLayouts.BreadCrumbs)findViewById(R.id.topBand)).setParameters(R.string.block_log_detail_topbar_title_sms, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());
                
                // A null or empty body leaves the original message hidden.
                if(m_body != null && m_body.equals("") == false)
                {
                    m_originalMessageCaption.setVisibility(View.VISIBLE);
                    m_originalMessage.setVisibility(View.VISIBLE);
                    m_originalMessage.setText(m_body);
                }

                // Type 1 was blocked by number, so it offers unblocking only while the number is
                // still on the block list. Type 3 was blocked for its content, so it never shows
                // the button.
                if(m_type == 1)
                {
                    m_blockReason.setText(String.format(getString(R.string.block_log_detail_message_sms_blocked), m_name.equals("") ? m_number : m_name));
                    
                    if(CallSMSBlockList.indexOfPhone(this, m_number) >= 0)
                        m_unblockButton.setVisibility(View.VISIBLE);
                    else
                        m_unblockButton.setVisibility(View.GONE);
                }
                else
                {
                    m_blockReason.setText(R.string.block_log_detail_message_sms_blocked_bad_link);
                    m_unblockButton.setVisibility(View.GONE);
                }
                
                break;

            case 2:
                ((CustomLayouts.BreadCrumbs)findViewById(R.id.topBand)).setParameters(R.string.block_log_detail_topbar_title_call, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());

                
                // For an unknown caller, both name and number hold the label, so a generic text
                // replaces the formatted one.
                if(m_unknownCaller == false)
                    m_blockReason.setText(String.format(getString(R.string.block_log_detail_message_call_blocked), m_name.equals("") ? m_number : m_name));
                else
                    m_blockReason.setText(getString(R.string.block_log_unknown_call_blocked));
                
                // Only calls set the heading; SMS entries keep the layout's text.
                m_blockHeading.setText(R.string.block_log_detail_call_blocked_heading_call);
                
                //if not on the blocked list, we can't unblock, so don't provide a button
                if(CallSMSBlockList.indexOfPhone(this, m_number) >= 0)
                    m_unblockButton.setVisibility(View.VISIBLE);
                else
                    m_unblockButton.setVisibility(View.GONE);
                break;
                
            // Other types, including 0 for a missing extra, leave the title, reason and button as
            // the layout defines them.
            default:
                break;
        }
    }
    
    private void readFieldsFromIntent()
    {
        // These are the extras BlockLogActivity puts. The name is the raw log name, which may be
        // empty; refreshUI shows an empty name as Unknown.
        Bundle extras = getIntent().getExtras();
        
        m_type = extras.getInt(EXTRA_TYPE);
        m_image = extras.getInt(EXTRA_IMAGE);
        m_name = extras.getString(EXTRA_NAME);
        m_number = extras.getString(EXTRA_NUMBER);
        m_date = extras.getString(EXTRA_DATE);
        m_time = extras.getString(EXTRA_TIME);
        m_body = extras.getString(EXTRA_BODY);

        //no number available: show it as an unknown caller if unknown numbers are being blocked
        if(m_number == null || m_number.length() < 1)
        {
            // Without this preference an empty number is kept as it is, while a null number still
            // closes the activity below.
            if(AppPreferences.getBooleanPreference(this, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS"))
            {
                m_name = getString(R.string.block_log_unknown_caller);
                m_number = getString(R.string.block_log_unknown_caller);
                
                m_unknownCaller = true;
            }
        }
        
        //close if any required field is missing
        if(m_image == 0 || m_date == null  || m_time == null || m_name == null || m_number == null)
        {
            // The body is optional, the type is not checked, and an empty but non-null name or
            // number still passes.
            finish();
        }
    }
}
