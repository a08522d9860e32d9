/*
 * Shows one ignored website, read from the static selectedUrl that setIgnoredUrl sets before this
 * screen starts. The URL is the title, and the description is chosen by the site's classification.
 * The single visible button removes that URL from UrlIgnoreList and finishes, which returns
 * control to the list screen that started it, and that screen then reloads. When selectedUrl is
 * null, the views keep their layout defaults and the button only closes the screen.
 */
package com.obdator.security;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.engine.UrlIgnoreItem;
import com.obdator.engine.UrlIgnoreList;
import com.obdator.security.full.R;

public class NewIgnoreUrlDetailsActivity extends BaseActivity  {
    
    /**
     * Shared by every instance and left set after the screen closes, until the next setIgnoredUrl
     * call. The click listener reads it at click time, not at creation, so it removes whatever
     * item is stored when the button is pressed.
     */
    static UrlIgnoreItem selectedUrl = null;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private TextView descriptionView;
    private Button topButton;
    private Button bottomButton;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.threat_item_details );

        titleView       = (TextView)  findViewById( R.id.threatDetailTitle     );
        subtitleView    = (TextView)  findViewById( R.id.threatDetailSubTitle  );
        iconView        = (ImageView) findViewById( R.id.threatDetailIcon      );
        descriptionView = (TextView)  findViewById( R.id.threatDetailDescription );

        topButton       = (Button) findViewById( R.id.threatDetailTopButton    );
        bottomButton    = (Button) findViewById( R.id.threatDetailBottomButton );

        // Stopping the ignore is the only action, so the second button is hidden.
        bottomButton.setVisibility(View.GONE);

        topButton.setOnClickListener( new StopIgnoringUrlListener( this ) );
        topButton.setText(getText(R.string.stop_ignoring_item));
        
        if ( selectedUrl != null ) {
        	// The URL itself is the bold 24dip title, so the subtitle is hidden.
        	titleView.setTypeface(Typeface.DEFAULT_BOLD);
        	titleView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 24 );
            titleView.setText( selectedUrl.getUrl() );
            subtitleView.setVisibility(View.GONE);
            iconView.setImageResource( R.drawable.file );
        }
        
        if ( selectedUrl != null ) {
            // Any classification other than the four named ones falls to the default, which shows
            // the same text as KnownBadPage.
            switch(selectedUrl.getClassification() ){
    			case KnownBadPage:
    				descriptionView.setText( getText( R.string.ignore_url_known_bad_page_description) );
    				break;
    			case KnownBadDomain:
    				descriptionView.setText( getText( R.string.ignore_url_known_bad_domain_description) );
    				break;
    			case Suspicious:
    				descriptionView.setText( getText( R.string.ignore_url_suspicious_description) );
    				break;
    			case Phishing:
    				descriptionView.setText( getText( R.string.ignore_url_phishing_description) );
    				break;
    			default:
    				descriptionView.setText( getText( R.string.ignore_url_known_bad_page_description ) );
    				break;
            }
        }
        
        setupBreadCrumbs();
    } 

    /**
     * onActivityResult - Closes this screen once the started activity returns.
     * 
     * @param requestCode
     *            - Integer Request code originally supplied to
     *            startActivityForResult(), allowing you to identify who this
     *            result came from.
     * @param resultCode
     *            - Integer Result code returned by the child activity through
     *            its setResult().
     * @param data
     *            - An Intent, which can return result data to the caller
     *            (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        // Any result from a started activity closes this screen as well.
        finish();
    }

    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs panel = (CustomLayouts.BreadCrumbs)findViewById( R.id.threatDetailTopBand );
        panel.setParameters( R.string.item_details_title, R.string.back, R.drawable.ic_menu_back,
                 createActivityFinishListener() );
    }
    
    /**
     * Synchronized on the class; the list screen calls it just before starting this activity.
     */
    public static synchronized void setIgnoredUrl( UrlIgnoreItem selectedUrl1 )
    {
    	selectedUrl = selectedUrl1;
    }

    /**
     * Takes the website off the ignore list and returns to the list.
     */
    static class StopIgnoringUrlListener implements View.OnClickListener {
        private final NewIgnoreUrlDetailsActivity m_activity;

        StopIgnoringUrlListener(NewIgnoreUrlDetailsActivity activity) {
            m_activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Without a stored item the click only finishes. Otherwise the URL string is removed
            // first, so the list screen's reload no longer finds it.
            if (selectedUrl != null) {
                UrlIgnoreList.remove(m_activity.getApplicationContext(), selectedUrl.getUrl());
            }
            m_activity.finish();
        }
    }
}
