/*
 * Merges several list adapters into one list, with a header row before each section and an empty
 * section shown as its header plus one placeholder row with the no-items string. Sections are kept
 * in insertion order in a LinkedHashMap, and their titles are kept in headerAdapter in the same
 * order, so the Nth map entry matches the Nth header. Every position-based method walks the
 * sections in that order, subtracting each section's row count until the position falls inside
 * one.
 */
package com.obdator.security;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdator.security.full.R;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConcatenatedAdapter extends BaseAdapter
{
    public final ArrayAdapter headerAdapter;
    /**
     * Keys are section titles and values are Adapters; LinkedHashMap keeps the order in which
     * addSection put them, which every position walk relies on.
     */
    public final Map adapters = new LinkedHashMap();
    private Context context;

    public ConcatenatedAdapter(Context context)
    {
        headerAdapter = new ArrayAdapter(context, R.layout.list_header);
        this.context = context;
    }

    public void addSection(String section, Adapter adapter)
    {
        headerAdapter.add(section);
        adapters.put(section, adapter);
    }

    @Override
    public Object getItem(int position)
    {
        // Example walk: section A with 3 items and empty section B take 4 and 2 rows. Position 5
        // skips A (5-4=1) and lands on B's placeholder, returning the no-items string, while
        // position 4 returns the title of B.
        for (Object section : adapters.keySet()) {
            Adapter adapter = (Adapter) adapters.get(section);
            int size = adapter.getCount();

            // A non-empty section takes its items plus one header row; an empty one still takes
            // two rows, header and placeholder.
            int rows = adapter.getCount() == 0 ? 2 : size + 1;

            // check if position inside this section 
            if (position == 0) return section;
            if ( (position == 1) && (adapter.getCount() == 0) ) return context.getString(R.string.no_items);
            if (position < rows) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= rows;
        }
        return null;
    }

    @Override
    public int getCount()
    {
        // total together all sections, plus one for each section header
        int total = 0;
        // Uses the same per-section row rule as the walks, so every position below the total lands
        // inside some section.
        for (Adapter adapter : (Collection<Adapter>)adapters.values())
        {
            if (adapter.getCount() == 0) total += 2;
            else total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount()
    {
        // assume that headers count as one, then total all sections 
        int total = 1;
        for (Adapter adapter : (Collection<Adapter>)adapters.values())
        {
            if (adapter.getCount() == 0) total += 1;
            else total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Child view types are shifted by a running offset that starts at 1, since 0 is kept for
        // headers. If A reports 2 view types, its rows get 1 and 2 and the next section's start at
        // 3.
        int type = 1;   
        for (Object section : adapters.keySet())
        {
            Adapter adapter = (Adapter) adapters.get(section);
            int size = adapter.getCount();

            int rows = adapter.getCount() == 0 ? 2 : size + 1;

            // check if position inside this section
            if (position == 0) return 0; // section headers get type 0
            if ( (position == 1) && (adapter.getCount() == 0) ) return type;
            if (position < rows) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section 
            position -= rows;
            type += adapter.getViewTypeCount();
        }

        return -1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        for (Object section : adapters.keySet())
        {
            Adapter adapter = (Adapter) adapters.get(section);
            int size = adapter.getCount();

            int rows = adapter.getCount() == 0 ? 2 : size + 1;

            // check if position inside this section
            if (position == 0) return false;
            if ( (position == 1) && (adapter.getCount() == 0) ) return false;
            if (position < rows) return true;

            // otherwise jump into next section 
            position -= rows;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int sectionnum = 0;

        for (Object section : adapters.keySet())
        {
            Adapter adapter = (Adapter) adapters.get(section);
            int size = adapter.getCount();

            int rows = adapter.getCount() == 0 ? 2 : size + 1;

            // check if position inside this section 
            if (position == 0) return headerAdapter.getView(sectionnum, convertView, parent); 
            if ( (position == 1) && (adapter.getCount() == 0) )
            {
                // The placeholder is built fresh on each call and ignores convertView.
                TextView textView = new TextView(parent.getContext());
                textView.setText(context.getString(R.string.no_items));
                textView.setPadding(5, 2, 0, 2);
                return textView;
            }
            if (position < rows) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump to next section 
            position -= rows;
            sectionnum++;
        }
        return null;
    }

    /**
     * Row ids are just the flat positions.
     */
    @Override
    public long getItemId(int position) { return position; }
}
