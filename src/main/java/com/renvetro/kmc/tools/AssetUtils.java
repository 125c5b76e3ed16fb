/*
 * Reads a text asset whole into a String, line by line, appending the platform line separator
 * after each line. Mixed line endings therefore come out uniform, and a non-empty result always
 * ends with a separator.
 */
package com.renvetro.kmc.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetUtils {

    //====================================================================================
    // private constants
    //====================================================================================
    private static final String TAG = 
            AssetUtils.class.getSimpleName();
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    //====================================================================================
    // public methods
    //====================================================================================
    public static String getText(Context context, String assetPath) {
        
        String ret = null;
        
        // A null context or an empty path skips the read and returns null.
        if ((context != null)
                && (TextUtils.isEmpty(assetPath) == false)) {
            
            final AssetManager assetManager = 
                    context.getResources().getAssets();
            
            BufferedReader reader = null;
            try
            {
                // InputStreamReader decodes with the platform default charset.
                reader = new BufferedReader(
                        new InputStreamReader(assetManager.open(assetPath)));
                
                String line;
                final StringBuilder builder = 
                        new StringBuilder();
                while ((line = reader.readLine()) != null) {
                 
                    builder.append(line + LINE_SEPARATOR);
                }
                // ret is set only after the whole file is read, so an IOException mid-read returns
                // null rather than partial text; an empty asset gives an empty string.
                ret = builder.toString();
         
            } catch (IOException e) {
                 
                AppLog.e(TAG, e.toString());
            }
            finally
            {
                if (reader != null) {
                
	                try
	                {
	                    // Closing the reader also closes the asset stream it wraps; close errors
	                    // are only logged.
	                    reader.close();
	                }
	                catch (IOException e)
	                {
	                    AppLog.e(TAG, e.toString());
	                }
                }
            }
        }
        
        return ret;
    }
}
