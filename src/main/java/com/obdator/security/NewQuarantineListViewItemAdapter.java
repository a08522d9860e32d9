/*
 * Builds each row of a quarantine list from a NewQuarantineListViewItem wrapper. getView picks the
 * row text from the item's type and the status colour from its definition category. It then reuses
 * or inflates a LinearLayout, fills the icon, overlay and labels, and tags the arrow button with
 * the item so the list screen's click handler can find it.
 */
package com.obdator.security;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.QuarantineItem;

import java.util.List;

public class NewQuarantineListViewItemAdapter extends ArrayAdapter<NewQuarantineListViewItem>
{
	/**
	 * Layout resource inflated into each newly created row.
	 */
	private int resource;
	
    public NewQuarantineListViewItemAdapter(Context _context, int _resource, List<NewQuarantineListViewItem> _items)
    {
        super(_context, _resource, _items);
        
        resource = _resource;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LinearLayout layout;
        
        // get the current item in list
        NewQuarantineListViewItem item = getItem(position);
        QuarantineItem qrt = item.getItem();
        DefinitionMetadata meta = qrt.getDefMetadata(getContext());
        // Items without definition metadata fall back to Unclassified, which gets the red status
        // images below.
        DefinitionCategoryEnum category = DefinitionCategoryEnum.Unclassified;
        if (meta != null)
        {
        	category = meta.getCategory();
        }
        
        String itemString;
        
        // Files show their original path, apps their package name.
        if (item.getItem().getMalwareFoundType() == MalwareFoundType.File)
        {
        	itemString = item.getItem().getOriginalFilePath(); 
        }
        else
        {
        	itemString = item.getItem().getPackageName();
        }

        // if view is available, just use it
        if (convertView != null && convertView.getClass() == LinearLayout.class)
        {
            // A recycled view is reused only when its class is exactly LinearLayout, the type of
            // every row built here; anything else gets a fresh row.
            layout = (LinearLayout) convertView;
        }
        else
        {
            // if view is not available, need to create the view
            layout = new LinearLayout(getContext());

            // inflate the layout so it is displayed properly
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(inflater);
            
            // Inflated with attachToRoot true, so the row layout becomes a child of the new
            // LinearLayout that is returned.
            vi.inflate(resource, layout, true);
        }
        
        ImageView icon = (ImageView) layout.findViewById(R.id.threatRowImage);
        ImageView overlay = (ImageView) layout.findViewById(R.id.threatRowImageOverlay);
        TextView topText = (TextView) layout.findViewById(R.id.threatTopLabel);
        TextView bottomText = (TextView) layout.findViewById(R.id.threatBottomLabel);
        Button arrowButton = (Button) layout.findViewById(R.id.threatArrowButton);

        // set the application icon if available
        if (item.getItem().getMalwareFoundType() == MalwareFoundType.InstalledApp)
        {
	        if (item.getItem().getIcon() != null)
	        {
	        	icon.setImageDrawable(item.getItem().getIcon());
	        	icon.setVisibility(View.VISIBLE);
	        	overlay.setVisibility(View.VISIBLE);
		        // PUA and PUAAdSDK get the yellow overlay; every other category, including the
		        // Unclassified fallback, gets red.
		        if (category == DefinitionCategoryEnum.PUA || category == DefinitionCategoryEnum.PUAAdSDK)
		        {
		        	overlay.setImageResource(R.drawable.statusyellow_sm);
		        }
		        else
		        {
		        	overlay.setImageResource(R.drawable.statusred_sm);		        	
		        }
	        }
	        else
	        {
	        	icon.setVisibility(View.GONE);
	        	overlay.setVisibility(View.GONE);
	        }

	        // Rows are recycled between app and file items, and file rows shrink the top text. The
	        // tag holds the original size in pixels, so an app row reusing a file row's view gets
	        // that size back.
	        if (topText.getTag() != null)
	        {
	        	topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) topText.getTag());
	        }
	        topText.setText(item.getItem().getPackageDisplayName());
	        bottomText.setText(itemString);
	        bottomText.setVisibility(View.VISIBLE);
        }
        else
        {
        	if (category == DefinitionCategoryEnum.PUA || category == DefinitionCategoryEnum.PUAAdSDK)
        	{
        		icon.setImageResource(R.drawable.statusyellow_file);
        	}
        	else
        	{
	        	icon.setImageResource(R.drawable.statusred_file);        		
        	}
        	icon.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.GONE);
            // Saves the original size only once, before the first shrink, so later file rows do
            // not overwrite it with the 12dip size.
            if (topText.getTag() == null)
            {
                topText.setTag(topText.getTextSize());
            }
            // Example: a file item shows its path here at 12dip with the bottom label hidden,
            // while an app item shows its display name on top and its package name below.
            topText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            topText.setText(itemString);
        	bottomText.setVisibility(View.GONE);
        }
        
        // set the arrow button's tag to this item so listeners can
        // access the item easily
        arrowButton.setTag(item);

        return layout;
    }
    
   
}
