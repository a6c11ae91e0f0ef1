/*
 * Downloads an image from a URL on a background thread and decodes it into a Bitmap kept in the
 * image field. doInBackground takes the URL as its first parameter, calls getImageBitmap and
 * returns true only when decoding produced a bitmap. The network stream is buffered and wrapped so
 * that skips the decoder asks for advance as far as the stream allows.
 */
package com.zallavex.structure.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GetImageAsyncTask extends AsyncTask<String, Void, Boolean> {
	
	final String TAG = "GetImageAsyncTask";
    String imageUrl = null;
    Bitmap image = null;
    	
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		boolean getImageSuccess = false;
		imageUrl = params[0];
		if (imageUrl != null)
		{
			Bitmap result = getImageBitmap(imageUrl);
			if (result != null)
			{
				image = result;
				getImageSuccess = true;
			}
		}
		
		return getImageSuccess;
	}
	
	/**
	 * Returns null for a null URL, for a read error (which is logged), or when BitmapFactory
	 * cannot decode the data.
	 */
	public Bitmap getImageBitmap(String urlIn) {
	    Bitmap bm = null;
	    
	    if (urlIn != null)
	    {
		    try {
		        URL url = new URL(urlIn);
		        URLConnection conn = url.openConnection();
		        conn.connect();
		        InputStream is = conn.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is, 8000);
		        bm = BitmapFactory.decodeStream(new PatchInputStream(bis));
		        bis.close();
		        is.close();
		    } catch (IOException e) {
		        Log.e(TAG, "Error getting bitmap", e);
		    }
	    }
	    
	    return bm;
	}
	
	// Keeps skipping until n bytes are skipped or the stream stops advancing
	public class PatchInputStream extends FilterInputStream {
	    public PatchInputStream(InputStream in) {
	        super(in);
	    }
	
	    @Override
	    public long skip(long n) throws IOException {
	        long m = 0L;
	        while (m < n) {
	            long _m = in.skip(n-m);
	            if (_m == 0L) break;
	            m += _m;
	        }
	        return m;
	    }
	}

}
