package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.MalwareIgnoreItemFile;
import com.obdator.engine.MalwareIgnoreList;
import com.obdator.security.full.R;

/**
 * Details screen for one ignored file. The file comes from the static field set by setIgnoredFile
 * before launch, not from the Intent, so the field must be set first or the title, icon and
 * category stay unfilled.
 */
public class NewIgnoreFileDetailsActivity extends NewMalwareItemDetailsBaseActivity {
    
    /**
     * Shared across instances; it holds whatever was last passed to setIgnoredFile.
     */
    static MalwareIgnoreItemFile ignoredFile = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The only action here is stop ignoring, so the second button is hidden.
        m_bottomButton.setVisibility(View.GONE);
        
        m_topButton.setOnClickListener( new StopIgnoringFileListener( this ) );
        m_topButton.setText(getText(R.string.stop_ignoring_item));
        
        if ( ignoredFile != null ) {
        	TextView categoryText = (TextView)findViewById( R.id.threatDetailCategory );
        	categoryText.setVisibility(View.VISIBLE);
        	// Without metadata the category reads as generic.
        	DefinitionMetadata dm = WRBaseActivity.getDefMetadata(this, ignoredFile.getDefinitionID());
        	categoryText.setText(WRBaseActivity.getCategoryText(this, dm, true));
            setTitleAndDescription(this, dm);
            m_subTitle.setText( ignoredFile.getFilePath() );
            m_image.setImageResource( R.drawable.file );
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
        // Closes after any started activity returns, whatever the request or result code.
        super.onActivityResult( requestCode, resultCode, data );
        finish();
    }

    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs panel = (CustomLayouts.BreadCrumbs)findViewById( R.id.threatDetailTopBand );
        panel.setParameters( R.string.item_details_title, R.string.back, R.drawable.ic_menu_back,
                 createActivityFinishListener() );
    }
    
    public static synchronized void setIgnoredFile( MalwareIgnoreItemFile selectedFile )
    {
    	ignoredFile = selectedFile;
    }

    /**
     * Takes the file off the ignore list and returns to the list.
     */
    static class StopIgnoringFileListener implements View.OnClickListener {
        private final NewIgnoreFileDetailsActivity m_activity;

        StopIgnoringFileListener(NewIgnoreFileDetailsActivity activity) {
            m_activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (ignoredFile != null) {
                MalwareIgnoreList.removeFile(m_activity.getApplicationContext(), ignoredFile);
            }
            m_activity.finish();
        }
    }
}
