package com.obdator.security;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.Definitions;

public class WRBaseActivity extends BaseActivity {

    // Current text for status icon and status lines
    protected ImageView m_statusImage;
    protected TextView m_statusTitle;
    protected TextView[] m_statusLines = new TextView[NUMBER_OF_STATUS_LINES];
    protected static final int NUMBER_OF_STATUS_LINES = 6;
  
    // Buttons to be optionally displayed at bottom of screen
    protected Button[] m_buttons = new Button[NUMBER_OF_BUTTONS];
    protected static final int NUMBER_OF_BUTTONS = 4;

    protected CheckBox[] m_checkboxes = new CheckBox[NUMBER_OF_CHECKBOXES];
    protected static final int NUMBER_OF_CHECKBOXES = 1;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient_gray));

        setContentView(getLayout());
        
        m_statusImage = (ImageView) findViewById(R.id.StatusImage);
        m_statusImage.setImageResource(R.drawable.statusprogress);
        m_statusTitle = (TextView) findViewById(R.id.StatusText);
        m_statusLines[0] = (TextView) findViewById(R.id.StatusLine1Text);
        m_statusLines[1] = (TextView) findViewById(R.id.StatusLine2Text);
        m_statusLines[2] = (TextView) findViewById(R.id.StatusLine3Text);
        m_statusLines[3] = (TextView) findViewById(R.id.StatusLine4Text);
        m_statusLines[4] = (TextView) findViewById(R.id.StatusLine5Text);
        m_statusLines[5] = (TextView) findViewById(R.id.StatusLine6Text);
        m_buttons[0] = (Button) findViewById(R.id.Button1);
        m_buttons[1] = (Button) findViewById(R.id.Button2);
        m_buttons[2] = (Button) findViewById(R.id.Button3);
        m_buttons[3] = (Button) findViewById(R.id.Button4);
        m_checkboxes[0] = (CheckBox) findViewById(R.id.Checkbox1);

        for (int i = 0; i < NUMBER_OF_STATUS_LINES; ++i) {
            if (i < getNumberOfVisibleStatusLines()) {
                m_statusLines[i].setVisibility(View.VISIBLE);
            } else {
                m_statusLines[i].setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < NUMBER_OF_BUTTONS; ++i) {
            if (i < getNumberOfVisibleButtons()) {
                m_buttons[i].setVisibility(View.VISIBLE);
            } else {
                m_buttons[i].setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < NUMBER_OF_CHECKBOXES; ++i) {
            if (i < getNumberOfVisibleCheckboxes()) {
                m_checkboxes[i].setVisibility(View.VISIBLE);
            } else {
                m_checkboxes[i].setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Returns the number of visible status lines. The default shows
     * all but the last available line. Override this function
     * in subclasses in order to change the visible lines.
     * @return number of visible status lines
     */
    protected int getNumberOfVisibleStatusLines() {
        return NUMBER_OF_STATUS_LINES - 1; 
    }
    
    /**
     * Returns the number of visible buttons. The default shows
     * no buttons. Override this function in subclasses in order
     * to show buttons.
     * @return number of visible buttons
     */
    protected int getNumberOfVisibleButtons() {
        return 0; 
    }

    protected int getNumberOfVisibleCheckboxes() {
        return 0;
    }

    
    /**
     * Returns the layout of the status screen. The default is the 
     * shared layout. Override this function in subclasses if 
     * you need a different layout
     * @return numeric id of the layout for this screen
     */
    protected int getLayout() {
        return R.layout.shared; 
    }


    public View.OnClickListener showDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView arrow;
            arrow =(ImageView) findViewById(R.id.exArrow);
            LinearLayout box;
            box = (LinearLayout) findViewById(R.id.exDetailsBox);
            if(box.getVisibility() == android.view.View.GONE) {
                box.setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.arrow_up);
            } else {
                box.setVisibility(View.GONE);
                arrow.setImageResource(R.drawable.arrow_down);
            }
        }
    };

    /**
     * The definition's metadata, or null when the definitions don't hold the id.
     */
    public static DefinitionMetadata getDefMetadata(Context context, String definitionID) {
        if (definitionID == null)
            return null;
        return Definitions.getDefinitionMetadata(context, definitionID);
    }

    public static String getNameForCategory(Context context, String definitionID) {
        return getCategoryText(context, getDefMetadata(context, definitionID), true);
    }

    /**
     * The threat_category_name_* (or _description_*) string of the metadata's category; generic
     * without metadata and for Unclassified.
     */
    static String getCategoryText(Context context, DefinitionMetadata meta, boolean name) {
        DefinitionCategoryEnum category = meta == null ? DefinitionCategoryEnum.Unclassified : meta.getCategory();
        switch (category) {
            case PUA:
                return context.getString(name ? R.string.threat_category_name_pua : R.string.threat_category_description_pua);
            case PUAAdSDK:
                return context.getString(name ? R.string.threat_category_name_pua_ad_sdk : R.string.threat_category_description_pua_ad_sdk);
            default:
                return context.getString(name ? R.string.threat_category_name_generic : R.string.threat_category_description_generic);
        }
    }
}
