/*
 * Turns Site entries into list rows and filters them by title. The list passed to the ArrayAdapter
 * constructor is kept as m_display, so changing it changes what the list shows. m_allItems holds
 * the full set that each filter pass searches. publishResults then replaces m_display's contents
 * with the matches and notifies the list to redraw.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.security.R;

import java.util.ArrayList;
import java.util.List;

public class SiteAdapter extends ArrayAdapter<Site> implements Filterable {
    private Context m_context;
    private List<Site> m_display;
    private int m_resourceId;
    private ArrayList<Site> m_allItems;
    private UrlFilter m_filter;

    public SiteAdapter(Context context,	int textViewResourceId, List<Site> objects, ArrayList<Site> allItems) {
            super(context, textViewResourceId, objects);
            m_context = context;
            m_display = objects;
            m_resourceId = textViewResourceId;
            m_allItems = allItems;
    }
    
    //Override the default view generator with the proper layout
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Reads from the same list that m_display refers to.
    	Site item = getItem(position);
    	LinearLayout view;
    	
    	//If convertView is not null, just use that LinearLayout
    	if(convertView != null && convertView.getClass() == LinearLayout.class){
    		view = (LinearLayout) convertView;
    	}
    	else {
    		//Instantiate the LinearLayout
    		view = new LinearLayout(getContext());
            
    		//Get the inflater and inflate the view
    		String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(inflaterService);
            // With attachToRoot true the row layout becomes a child of the new LinearLayout, and
            // the findViewById calls below search that child.
            vi.inflate(m_resourceId, view, true);
    	}
        
        //Find each element in the layout
        ImageView favicon_view = (ImageView)view.findViewById(R.id.favicon_image);
        TextView title_view = (TextView)view.findViewById(R.id.title_text);
        TextView url_view = (TextView)view.findViewById(R.id.url_text);
        TextView visits_view = (TextView)view.findViewById(R.id.visits_text);

        //Fill in the proper values for each element
        favicon_view.setImageBitmap(item.getFavicon());
        title_view.setText(item.getTitle());
        url_view.setText(item.getUrl());
        
        // Items of type LastPassSite skip the visits line entirely.
        if(!(item instanceof LastPassSite)){
	        String lastVisitedText = m_context.getString(R.string.browser_never);
	        // Treats a stored time of 0 as never visited, which is what the history-clearing paths
	        // write for bookmarks; getDate must be non-null here.
	        if(item.getDate().getTime()!=0){
	        	lastVisitedText = item.getDate().toString();
	        }
	        visits_view.setText(m_context.getString(R.string.browser_visits)
	    			+item.getVisits()+"        "+
	    			m_context.getString(R.string.browser_last_visited)
	    			+lastVisitedText);
        }
            	
        return view;
    }

    //Overrides the default filter with one matching site titles
	@Override
    public Filter getFilter() { 
        // Creates the filter on first request and reuses that one instance afterwards.
        if(m_filter == null){ 
            m_filter = new UrlFilter(); 
        } 
        return m_filter; 
	}
	
	public class UrlFilter extends Filter {
        @Override 
        protected FilterResults performFiltering(CharSequence prefix) { 
            final FilterResults results = new FilterResults(); 
            ArrayList<Site> matches = new ArrayList<Site>();  

            // Does a case-insensitive substring test on titles: "news" matches "Daily News". A
            // null or empty prefix instead returns m_allItems itself.
            if (prefix != null && prefix.toString().length() > 0) {
                for(int index =0; index < m_allItems.size(); index++){ 
                    Site item = m_allItems.get(index); 
                    //Case-insensitive match of the text anywhere in the title
                    if(item.getTitle().toLowerCase().contains(prefix.toString().toLowerCase())){
                        matches.add(item); 
                    }
                } 
                results.values = matches; 
                results.count = matches.size(); 
            } else { 
                // Holds the lock on m_allItems while reading its reference and size.
                synchronized (m_allItems) {
                    results.values = m_allItems; 
                    results.count = m_allItems.size(); 
                } 
            } 
            return results; 
        } 

        @Override 
        protected void publishResults(CharSequence constraint, FilterResults results) { 
            // Filter runs this on the UI thread; the contents are cleared, refilled from the
            // results and then redrawn by notifyDataSetChanged.
            m_display.clear(); 
            m_display.addAll((ArrayList<Site>) results.values); 
            notifyDataSetChanged(); 
        } 
    }	
}
