/*
 * Click listener that opens the stored url with whatever app handles ACTION_VIEW, and shows a
 * short toast when no such app exists.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obdator.security.full.R;

public class BrowserLinkListener implements View.OnClickListener
{
    private Context context;
    private String url;

    public BrowserLinkListener( Context context, String url )
    {
        this.context = context;
        this.url = url;
    }

    public void onClick( View view )
    {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        Uri uri = Uri.parse( url );
        intent.setData( uri );

        try
        {
            context.startActivity( intent );
        }
        catch (ActivityNotFoundException e)
        {
            // ActivityNotFoundException means no installed activity accepts the view intent, so
            // the user gets an error toast instead of a crash.
            Toast.makeText( context, R.string.error_browser_not_found, Toast.LENGTH_SHORT ).show();
        }
    }
}
