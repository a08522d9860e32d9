/*
 * Opens BlockLogDetailActivity for the tapped block log row, copying that row's columns from the
 * activity's shared cursor into intent extras.
 */
package com.obdator.security;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class BlockLogItemClickListener implements AdapterView.OnItemClickListener
{
    final BlockLogActivity activity;

    BlockLogItemClickListener( BlockLogActivity activity )
    {
        this.activity = activity;
    }

    public void onItemClick( AdapterView<?> parent, View view,
                             int position, long id )
    {
        Intent i = new Intent( activity, BlockLogDetailActivity.class );

        // The cursor must be moved to the tapped row before the reads below. The fixed column
        // indexes must match the order of the cursor's columns, or the extras get the wrong
        // values.
        activity.cursor.moveToPosition( position );

        i.putExtra( "image", activity.cursor.getInt( 1 ) ); // image
        i.putExtra( "type", activity.cursor.getInt( 7 ) ); // type
        i.putExtra( "name", activity.cursor.getString( 8 ) ); // name
        i.putExtra( "number", activity.cursor.getString( 3 ) ); // number
        i.putExtra( "date", activity.cursor.getString( 4 ) ); // date
        i.putExtra( "time", activity.cursor.getString( 5 ) ); // time
        i.putExtra( "body", activity.cursor.getString( 6 ) ); // body
        // Request code 1 identifies this launch when the detail screen returns its result to
        // BlockLogActivity.
        activity.startActivityForResult( i, 1 );
    }
}
