package com.obdator.security;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options come from two JSON assets and are cached for the whole process after the first load.
 */
public class BuildOptions
{
    public static final String BUILD_OPTION_HIDE_FEATURE_LDP = "hideFeatureLDP";

    // Default (fallback) values for strings that we recognize:
    private final static Map defaultStrings = Collections.unmodifiableMap( new DefaultStringsMap() );

    private final static Map emptyOverrides = Collections.unmodifiableMap( new EmptyOverridesMap() );

    // Default boolean values for booleans that we recognize - be sure we want to default to false, since
    // we will do that if there is no value in build options and we don't find it here:
    private final static Set defaultBooleans = Collections.unmodifiableSet( new DefaultBooleansSet() );

    private static JSONObject buildOptions = null;

    /**
     * Returns the asset value if present, else the entry from DefaultStringsMap, else an empty
     * string.
     */
    public static String getStringBuildOption( final Context context, final String optionName )
    {
        String optVal = "";

        try
        {
            JSONObject opts = loadBuildOptions( context );

            // getString turns numbers and booleans into text. Only a missing key throws.
            optVal = opts.getString( optionName );
        }
        catch (JSONException e)
        {
            // Gen an exception if not found in build options.  Look for a default value:
            if (defaultStrings.containsKey( optionName ))
            {
                optVal = (String) defaultStrings.get( optionName );
            }
        }

        return optVal;
    }

    public static boolean getBooleanBuildOption( final Context context, final String optionName )
    {
        boolean optVal = false;

        try
        {
            JSONObject opts = loadBuildOptions( context );

            // A missing key or a value that is not a boolean or "true"/"false" falls back to the
            // default set.
            optVal = opts.getBoolean( optionName );
        }
        catch (Exception ex)
        {
            // Default to false if not in build options, unless specifically specified as a default boolean above:
            optVal = defaultBooleans.contains( optionName );
        }

        return optVal;
    }

    // Look for overrides and apply them if found...
    private static JSONObject loadBuildOptions( final Context context )
    {
        JSONObject result;
        if (buildOptions != null)
        {
            result = buildOptions;
        }
        else
        {
            buildOptions = new JSONObject();
            Log.v( "WebrootSecurity", "Loading build options" );

            // First, load static build options file (embedded in apk):
            buildOptions = loadJsonAsset( context, "staticbuildopts" );

            // Second, load build options overrides file:
            JSONObject buildOptionOverrides = loadJsonAsset( context, "buildopts" );

            // Third, replace any build options with any values specified in the overrides file:
            if (buildOptionOverrides.names() != null)
            {
                // Overrides replace whole values key by key. Keys found only in staticbuildopts
                // are kept.
                for (int i = 0; i < buildOptionOverrides.names().length(); ++i)
                {
                    try
                    {
                        buildOptions.put( (String) buildOptionOverrides.names().get( i ), buildOptionOverrides.get( (String) buildOptionOverrides.names().get( i ) ) );
                    }
                    catch (JSONException ex)
                    {
                        Log.e( "WebrootSecurity", "Exception trying to replace build options values with overrides.  Override value will be ignored.", ex );
                    }
                }
            }

            result = buildOptions;
        }

        return result;
    }

    /**
     * Never returns null. A missing file, a read error or malformed JSON all yield an empty
     * object.
     */
    private static JSONObject loadJsonAsset( final Context context, final String jsonAssetFileName )
    {
        JSONObject result = null;

        InputStream inStream = null;

        try
        {
            inStream = context.getAssets().open( jsonAssetFileName );
            if (inStream != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bufferRead = 0;

                bufferRead = inStream.read( buffer, 0, buffer.length );
                // read returns -1 only at end of stream. A zero-length read just loops again.
                while (bufferRead >= 0)
                {
                    baos.write( buffer, 0, bufferRead );
                    bufferRead = inStream.read( buffer, 0, buffer.length );
                }

                try
                {
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    result = new JSONObject( baos.toString() );
                }
                catch (JSONException ex)
                {
                    Log.v( "WebrootSecurity", "JSONException loading build options - using blank build options", ex );
                }

                inStream.close();
            }
        }
        catch (FileNotFoundException ex)
        {
            // ignore in this case:
            Log.v( "WebrootSecurity", "FileNotFoundException loading build options file - using blank build options" );
        }
        catch (IOException ex)
        {
            Log.v( "WebrootSecurity", "IOException loading build options file - using blank build options", ex );
        }

        if (result == null)
        {
            // If the reading/parsing failed of a file load for whatever reason, just return a blank build options in that case:
            result = new JSONObject();
        }

        return result;
    }
}
