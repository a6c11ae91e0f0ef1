/*
 * Turns a Bitmap into PNG bytes off the main thread and hands them on in a map.
 */
package com.zallavex.structure.utility;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Encodes the first Bitmap argument as PNG on a background thread. The result handed to
 * onPostExecute is a HashMap with "byteArray" (a ByteBuffer positioned at 0) and "length" (an
 * Integer, the number of encoded bytes). Callers override onPostExecute to use it.
 */
public class GetBytesOfBitmapAsyncTask extends AsyncTask<Bitmap, Void, Object> {

    @Override
    protected Object doInBackground(Bitmap... params) {
        // Only the first argument is encoded; an execute call with no arguments throws here.
        Bitmap bitmap = params[0];

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();

        HashMap<String, Object> result = new HashMap<String, Object>();
        // wrap shares the array without copying it.
        result.put("byteArray", ByteBuffer.wrap(bytes));
        result.put("length", bytes.length);
        return result;
    }
}
