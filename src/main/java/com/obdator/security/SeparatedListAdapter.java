package com.obdator.security;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Populates lists which contain section headers with separators.
 */
public class SeparatedListAdapter extends BaseAdapter {

    /** Constant indicating the type (layout) of the section header. */
    public static final int TYPE_SECTION_HEADER = 0;

    /** Constant indicating the type (layout) of the empty row layout. */
    public static final int TYPE_EMPTY_ROW = 1;

    /** List of of section headers. */
    public final ArrayAdapter<String> headers;

    /** Map of sections, keyed by section header. */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

    /** The application context. */
    private Context m_context;

    /**
     * Creates a new separated list adapter.
     * 
     * @param context The application context.
     */
    public SeparatedListAdapter(Context context)
    {
        m_context = context;
        headers = new ArrayAdapter<String>(context, R.layout.list_header);
    }

    /**
     * Adds a new section to the adapter
     * 
     * @param section The section header.
     * @param adapter The new adapter to add.
     */
    public void addSection(String section, Adapter adapter)
    {
        // headers and sections are kept in the same order, and getView finds a header by section
        // number, so section names should be unique. A repeated name adds a second header but only
        // replaces the adapter in the map.
        headers.add(section);
        sections.put(section, adapter);
    }

    /**
     * Gets the current item based on the provided position.
     * 
     * @param position The position of the item to retrieve.
     * 
     * @return The item, which may be a String or Adapter.getItem(position).
     */
    @Override
    public Object getItem(int position)
    {
        // Each section takes one header row plus its items, or one placeholder row when it is
        // empty. Example: sections of 3 and 0 items fill positions 0-3 and 4-5. Position 2 is item
        // 1 of the first section, and position 5 is the placeholder.
        for (Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount();

            // check if position inside this section
            // If adapter length is 0, we need to still put something in the list
            // size = header.
            if (size == 0)
            {
                size = 2;
            }
            else
            {
                size++;
            }
            // position is relative to the current section here, so 0 is always its header.
            if (position == 0)
            {
                return section;
            }
            else if (position == 1 && adapter.getCount() == 0)
            {
                return m_context.getString(R.string.no_items);
            }
            if (position < size)
                return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }

        // Positions past the last row give null.
        return null;
    }

    /**
     * Gets the total number of items.
     * 
     * @return The total count of all records in the adapter.
     */
    @Override
    public int getCount()
    {
        // total together all sections, plus one for each section header
        int total = 0;
        // Example: sections of 3 and 0 items give 4 + 2 = 6 rows.
        for (Adapter adapter : sections.values())
        {
            if (adapter.getCount() == 0)
            {
                total += 2;
            }
            else
            {
                total += adapter.getCount() + 1;
            }
        }

        return total;
    }

    /**
     * Gets the number of view types available in the entire adapter.
     * 
     * @return The number of types of views.
     */
    @Override
    public int getViewTypeCount()
    {
        // assume that headers count as one, then total all sections
        int total = 1;
        // Counts one type for all headers, plus each non-empty section's own types. An empty
        // section adds one type for its placeholder row.
        for (Adapter adapter : sections.values())
        {
            if (adapter.getCount() == 0)
            {
                total++;
            }
            else
            {
                total += adapter.getViewTypeCount();
            }
        }
        return total;
    }

    /**
     * Gets the type of view that will be created given the position index.
     * 
     * @param position The index of the item<br>
     * 
     * @return An integer between 0 and {@link #getViewTypeCount()} - 1 indicating the view type at
     * position.
     */
    @Override
    public int getItemViewType(int position)
    {
        // Headers are always TYPE_SECTION_HEADER. A section's own row types are offset by 1 plus
        // the view type counts of the sections before it, where an empty section counts one type
        // for its placeholder row.
        int type = 1;
        for (Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount();

            // check if position inside this section
            // If adapter length is 0, we need to still put something in the list
            // size = header.
            if (size == 0)
            {
                size = 2;
            }
            else
            {
                size++;
            }
            if (position == 0)
            {
                return TYPE_SECTION_HEADER;
            }
            else if (position == 1 && adapter.getCount() == 0)
            {
                return type; // The placeholder type reserved for this section.
            }
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getCount() == 0 ? 1 : adapter.getViewTypeCount();
        }
        // Returns -1 for a position past the last row.
        return -1;
    }

    /**
     * Determines whether all items in the adapter area available.
     * 
     * @return false, always.
     */
    public boolean areAllItemsSelectable()
    {
        return false;
    }

    /**
     * Determines whether a specific item can be selected.
     * 
     * @return true If the item can be selected and It is not a section header or empty row,
     * otherwise false.
     */
    @Override
    public boolean isEnabled(int position)
    {
        // Headers and empty-section placeholders are disabled. Every other row in range is enabled
        // without asking the section's adapter.
        for (Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount();

            // check if position inside this section
            // If adapter length is 0, we need to still put something in the list
            // size = header
            if (size == 0)
            {
                size = 2;
            }
            else
            {
                size++;
            }
            if ((position == 0) || (position == 1 && adapter.getCount() == 0))
            {
                return false;
            }
            if (position < size)
                return true;

            // otherwise jump into next section
            position -= size;
        }
        return false;
    }

    /**
     * Gets the View that displays the data at the specified position in the data set.
     * 
     * @param position Position of the item
     * @param convertView The old view to reuse, if possible
     * @param parent The parent that this view will eventually be attached to
     * 
     * @return A View corresponding to the data at the specified position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {        
        // sectionnum is the header index, which follows the sections' insertion order.
        int sectionnum = 0;

        for (Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount();

            // check if position inside this section
            // If adapter length is 0, we need to still put something here
            // size = header.
            if (size == 0)
            {
                size = 2;
            }
            else
            {
                size++;
            }
            if (position == 0)
            {
                return headers.getView(sectionnum, convertView, parent);
            }
            else if (position == 1 && adapter.getCount() == 0)
            {
                // The placeholder is built fresh on each call, and convertView is not reused for
                // it.
                TextView tv = new TextView(parent.getContext());
                tv.setText(m_context.getString(R.string.no_items));
                tv.setPadding(5, 2, 0, 2);
                return tv;
            }
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        
        return null;
    }

    /**
     * Gets the ID of the item at position.
     * 
     * @param position The item's position.
     * 
     * @return The item's ID, which is the position.
     */
    @Override
    public long getItemId(int position)
    {
        // The ID is the flat position, so it changes when rows are added or removed above the
        // item.
        return position;
    }
    
}
