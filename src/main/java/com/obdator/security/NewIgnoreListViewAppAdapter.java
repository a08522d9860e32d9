/*
 * Binds each ignored-app entry to a row in a list of ignored apps. Each row shows the app's icon,
 * with a default icon if none is found, and a small status dot. The dot is yellow for potentially
 * unwanted categories and red for every other category, including an unknown one. The row also
 * shows the display name and package name. The row's arrow button carries the entry as its tag for
 * click handlers elsewhere.
 */
package com.obdator.security;

import android.content.Context;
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

import java.util.List;

public class NewIgnoreListViewAppAdapter extends ArrayAdapter<IgnoreListViewItemApp>
{

    /**
     * Layout resource inflated into each new row; it is kept here because ArrayAdapter does not
     * expose the one passed to super.
     */
    private int m_resource = -1;
    private Context m_context;

    public NewIgnoreListViewAppAdapter(Context context, int resource, List<IgnoreListViewItemApp> items)
    {
        super(context, resource, items);
        m_resource = resource;
        m_context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        final IgnoreListViewItemApp item = getItem(position);

        LinearLayout itemLayout;
        // The exact-class test reuses only a plain LinearLayout like the ones this adapter
        // creates; subclasses or other views get a fresh row.
        if (convertView != null && convertView.getClass() == LinearLayout.class)
        {
            itemLayout = (LinearLayout) convertView;
        }

        else
        {
            itemLayout = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            // With attach set to true, the inflated layout becomes a child of the wrapper, and the
            // wrapper is what the adapter returns and later reuses.
            vi.inflate(m_resource, itemLayout, true);
        }

        DefinitionMetadata meta = item.getItem().getDefMetadata(m_context);
        // Missing metadata falls back to Unclassified, which then gets the red dot below.
        DefinitionCategoryEnum category = DefinitionCategoryEnum.Unclassified;
        if (meta != null)
        {
            category = meta.getCategory();
        }

        ImageView iconImage = (ImageView) itemLayout.findViewById(R.id.threatRowImage);
        ImageView statusImage = (ImageView) itemLayout.findViewById(R.id.threatRowImageOverlay);

        TextView topText = (TextView) itemLayout.findViewById(R.id.threatTopLabel);
        TextView bottomText = (TextView) itemLayout.findViewById(R.id.threatBottomLabel);
        Button arrowButton = (Button) itemLayout.findViewById(R.id.threatArrowButton);

        if (item.getItem().getIcon(m_context) != null)
            iconImage.setImageDrawable(item.getItem().getIcon(m_context));
        else
            iconImage.setImageResource(R.drawable.default_app_icon);

        iconImage.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.VISIBLE);
        // For example, a PUAAdSDK entry gets the small yellow dot, while Unclassified or any other
        // category gets the red one.
        if ((category == DefinitionCategoryEnum.PUA) || (category == DefinitionCategoryEnum.PUAAdSDK))
            statusImage.setImageResource(R.drawable.statusyellow_sm);
        else
            statusImage.setImageResource(R.drawable.statusred_sm);

        topText.setText(item.getItem().getDisplayName());
        bottomText.setText(item.getItem().getPackageName());
        // Tagging the button with the entry lets a click handler know which row was pressed even
        // after the view has been recycled.
        arrowButton.setTag(item);
        return itemLayout;
    }
}
