package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.security.full.R;

/**
 * Details screen for one ignored file. The file comes from the static field set by setIgnoredFile
 * before launch, not from the Intent, so the field must be set first or the title, icon and
 * category stay unfilled.
 */
public class NewIgnoreFileDetailsActivity extends BaseThreatDetailsActivity {
    
    /**
     * Shared across instances; it holds whatever was last passed to setIgnoredFile.
     */
    static com.obdator.engine.IgnoredFile ignoredFile = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The only action here is stop ignoring, so the action button is hidden and the cancel
        // button is reused for it.
        ActionButton.setVisibility(View.GONE);
        
        CancelButton.setOnClickListener( new StopIgnoringFileListener( this ) );
        CancelButton.setText(getText(R.string.stop_ignoring_item));
        
        if ( ignoredFile != null ) {
        	TextView categoryText = (TextView)findViewById( R.id.threatDetailCategory );
        	categoryText.setVisibility(View.VISIBLE);
        	DefinitionMetadata dm = null;
        	// With no metadata the category falls back to Unclassified, and dm is passed on as
        	// null.
        	DefinitionCategoryEnum category = DefinitionCategoryEnum.Unclassified;
        	if((dm = ignoredFile.getMetadata(this)) != null){
        		category = dm.getCategory();
        	}
        	categoryText.setText(BaseThreatDetailsActivity.getCategoryText(this, category));
            this.showMetadata(this, dm);
            Title.setText( ignoredFile.getName() );
            Icon.setImageResource( R.drawable.file );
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
        panel.setup( R.string.item_details_title, R.drawable.ic_menu_back,
                 getBackClickListener() );
    }
    
    public static synchronized void setIgnoredFile( com.obdator.engine.IgnoredFile selectedFile )
    {
    	ignoredFile = selectedFile;
    }
}
