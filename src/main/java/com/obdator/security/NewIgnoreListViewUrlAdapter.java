/*
 * Builds each row of the ignored-websites list from an IgnoreListViewItemUrl. getView reuses or
 * inflates a row layout with the same view ids as the file rows, and shows a plain file image with
 * the overlay hidden. The ignored address goes on the top line, and below it a string saying
 * whether the whole domain or only this page is ignored. The arrow button is tagged with the row's
 * item.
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

import com.obdator.engine.UrlIgnoreItem;

import java.util.List;

/**
 * Row adapter for ignored websites: the address, and under it whether the whole domain is
 * ignored.
 */
public class NewIgnoreListViewUrlAdapter extends ArrayAdapter<IgnoreListViewItemUrl>
{

    /**
     * Layout inflated into each new row. The constructor always replaces the -1.
     */
    private int m_resource = -1;

    public NewIgnoreListViewUrlAdapter(Context context, int resource, List<IgnoreListViewItemUrl> items)
    {
        super(context, resource, items);
        m_resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final IgnoreListViewItemUrl item = getItem(position);

        LinearLayout itemLayout;
        // Only an exact LinearLayout is reused, since it is the only kind of row this adapter
        // builds.
        if (convertView != null && convertView.getClass() == LinearLayout.class)
        {
            itemLayout = (LinearLayout) convertView;
        }
        else
        {
            itemLayout = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(m_resource, itemLayout, true);
        }

        UrlIgnoreItem url = item.getItem();
        ImageView iconImage = (ImageView) itemLayout.findViewById(R.id.threatRowImage);
        ImageView statusImage = (ImageView) itemLayout.findViewById(R.id.threatRowImageOverlay);
        TextView topText = (TextView) itemLayout.findViewById(R.id.threatTopLabel);
        TextView bottomText = (TextView) itemLayout.findViewById(R.id.threatBottomLabel);
        Button arrowButton = (Button) itemLayout.findViewById(R.id.threatArrowButton);

        iconImage.setImageResource(R.drawable.file);
        iconImage.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.GONE);
        topText.setText(url.getUrl());
        // getIgnoreDomain picks between the two string resources: true shows the whole-domain
        // text, false the this-page text.
        bottomText.setText(url.getIgnoreDomain() ? R.string.ignored_url_whole_domain : R.string.ignored_url_this_page);
        // The tag carries the item itself, so the click handler does not depend on list positions.
        arrowButton.setTag(item);
        return itemLayout;
    }
}
