/*
 * Reads settings from a properties file in the app's assets, loading it once into a static cache
 * on the first lookup and answering later lookups from memory.
 */
package com.telvedex.myasics.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.obvavik.utils.ApplicoLogger;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    
    private static final String TAG = PropertiesUtil.class.getSimpleName();
    
    public class PropertiesConstants {
    	public static final String PROPERTIES_FILE = "app.properties";
    	public static final String APP_ROOT = "app.root";
    	public static final String APP_AUTHORITY = "app.authority";
    	public static final String APP_DATABASE_NAME = "app.database.name";
    }
    
    /**
     * Stays null until the first getProperty call, then is shared by every caller.
     */
    private static Properties prop;
    
    private static void loadPropertiesFile(Context context) {
        try {
           AssetManager assetManager = context.getApplicationContext().getResources().getAssets();
           InputStream inputStream = assetManager.open(PropertiesConstants.PROPERTIES_FILE);

           prop = new Properties();

           prop.load(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            ApplicoLogger.e(TAG, e.getMessage());
        }
     }
    
    
    public static String getProperty(Context context, String propKey) {
    	if (prop == null) {
    		loadPropertiesFile(context);
    	}
    	
        // Returns null for keys that are absent from the file.
        return prop.getProperty(propKey);
    }

}
