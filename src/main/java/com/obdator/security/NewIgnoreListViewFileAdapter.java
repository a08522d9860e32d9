/*
 * Builds each row of the ignored-files list from an IgnoreListViewItemFile. getView reuses a
 * recycled row or inflates a new one, and chooses a yellow or red file image from the item's
 * definition category. It then splits the file path at its last slash into a name line and a
 * folder line. The arrow button is tagged with the item so a click on it can tell which row it
 * came from.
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

/**
 * Row adapter for ignored files: a file image coloured by category, the file name over its folder.
 */
public class NewIgnoreListViewFileAdapter extends ArrayAdapter<IgnoreListViewItemFile>
{

    /**
     * Layout inflated into each new row. The constructor always replaces the -1.
     */
    private int m_resource = -1;
    /**
     * Kept for looking up the item's definition metadata in getView.
     */
    private Context m_context;

    public NewIgnoreListViewFileAdapter(Context context, int resource, List<IgnoreListViewItemFile> items)
    {
        super(context, resource, items);
        m_resource = resource;
        m_context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final IgnoreListViewItemFile item = getItem(position);

        LinearLayout itemLayout;
        // Only a view whose class is exactly LinearLayout is reused, so a subclass or any other
        // recycled view gets a fresh row. The lookups below expect this adapter's inflated
        // children inside the reused view.
        if (convertView != null && convertView.getClass() == LinearLayout.class)
        {
            itemLayout = (LinearLayout) convertView;
        }
        else
        {
            itemLayout = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, the inflated layout goes inside itemLayout, so the
            // findViewById calls below search it.
            vi.inflate(m_resource, itemLayout, true);
        }

        DefinitionMetadata meta = item.getItem().getDefMetadata(m_context);
        // With no metadata the category stays Unclassified, which is not a PUA category, so the
        // row gets the red image.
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

        // The same yellow/red split as the app rows.
        if ((category == DefinitionCategoryEnum.PUA) || (category == DefinitionCategoryEnum.PUAAdSDK))
            iconImage.setImageResource(R.drawable.statusyellow_file);
        else
            iconImage.setImageResource(R.drawable.statusred_file);
        iconImage.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.GONE);

        String path = item.getItem().getFilePath();
        // For /sdcard/Download/a.apk the last slash is at index 16, so the top line is a.apk and
        // the bottom line is /sdcard/Download/ with its trailing slash. A path without a slash
        // shows whole on top over an empty folder line. A null path also gives -1 and sets a null
        // top text.
        int slash = path == null ? -1 : path.lastIndexOf('/');
        topText.setText(slash < 0 ? path : path.substring(slash + 1));
        bottomText.setText(slash < 0 ? "" : path.substring(0, slash + 1));
        // The tag lets the button's click handler recover this row's item without knowing the
        // position.
        arrowButton.setTag(item);
        return itemLayout;
    }
}
