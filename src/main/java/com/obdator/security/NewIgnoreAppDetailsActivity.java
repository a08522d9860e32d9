/*
 * Shows the details of one app on the malware ignore list and lets the user take it off that list.
 * The app to show is handed over through the static field set by setItem, which has to be called
 * before the activity starts. onCreate fills in the category, title, description, name, package
 * and icon from that item. The top button becomes "stop ignoring", which removes the item and
 * closes the screen, while the bottom button is hidden.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.MalwareIgnoreItemApp;
import com.obdator.engine.MalwareIgnoreList;
import com.obdator.security.CustomLayouts.BreadCrumbs;

public class NewIgnoreAppDetailsActivity extends NewMalwareItemDetailsBaseActivity 
{
    /**
     * Static so the caller can set it before launching the activity; it is not cleared on finish,
     * so it keeps the last item set.
     */
    private static MalwareIgnoreItemApp     m_item = null;
    
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        // Only one action applies to an ignored item, so the inherited second button is hidden.
        m_bottomButton.setVisibility(View.GONE);
        
        m_topButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v) 
            {
                // With no item set, the button does nothing and the screen stays open.
                if (m_item != null)
                {
                    MalwareIgnoreList.removeApp(getApplicationContext() , m_item);
                    NewIgnoreAppDetailsActivity.this.finish();
                }
            }
        });        
        m_topButton.setText(getText(R.string.stop_ignoring_item));

        // When no item is set, the detail fields keep their layout defaults, and only the button
        // and breadcrumbs are set up.
        if (m_item != null)
        {
            TextView catTextView = (TextView) findViewById(R.id.threatDetailCategory);
            catTextView.setVisibility(View.VISIBLE);
            catTextView.setText(WRBaseActivity.getNameForCategory(getApplicationContext(),m_item.getDefinitionID())); 

            
            setTitleAndDescription(this, m_item.getDefinitionID());
            m_subTitle.setText(m_item.getDisplayName()+"\n"+m_item.getPackageName());
            // If the app has no icon, for example because the lookup finds none, the generic app
            // icon is shown instead.
            if (m_item.getIcon(getApplicationContext()) != null)
                m_image.setImageDrawable(m_item.getIcon(getApplicationContext()));
            else
                m_image.setImageResource(R.drawable.default_app_icon);
        }
        
        setupBreadCrumbs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        finish(); //Leave the details screen, return to list view
    }
    
    private void setupBreadCrumbs()
    {
        BreadCrumbs bc = (BreadCrumbs) findViewById(R.id.threatDetailTopBand);
        bc.setParameters(R.string.item_details_title, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());
    }
    
    /**
     * Synchronized on the class, so concurrent callers set the item one at a time.
     */
    public static synchronized void setItem(MalwareIgnoreItemApp item)
    {
        m_item = item;
    }
}
