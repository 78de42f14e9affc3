/*
 * Turns a cached resource URI into the object the caller uses, chosen by the request's resource
 * type. translator reads api content into one String and decodes image content into a Drawable,
 * both through the Context's ContentResolver. Other types, or a missing context, type or URI, get
 * the URI itself back. Both readers yield null when opening or reading fails.
 */
package com.sohu.store.cache.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.sohu.store.cache.IDataTranslator;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.ResType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DataTranslatorImpl implements IDataTranslator {
    private static final String TAG = DataTranslatorImpl.class.getSimpleName();
    
    /**
     * Opens the URI as a stream and decodes it. A missing file gives null at once, while any other
     * failure gets one more attempt.
     */
    private Drawable getImageData(Context context, Uri uri){
        Drawable d = null;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            d = Drawable.createFromStream(is, null);
        } catch (FileNotFoundException fe){
            Log.e(TAG, "file not found error when create Drawable from URI=" + uri, fe);
        } catch (Exception e){
            Log.e(TAG, "Do retry, after unknow error when create Drawable from URI=" + uri, e);
            // Retries the decode once on a freshly opened stream. If the retry also fails, the
            // result stays null.
            try {
                if (is != null) {
                    is.close();
                }
                is = context.getContentResolver().openInputStream(uri);
                d = Drawable.createFromStream(is, null);
            } catch (Exception e1) {
                Log.e(TAG, "Failed. Unknow error when create Drawable from URI=" + uri, e);
            }
        } finally {
            // Any exception from closing is ignored, including the case where no stream was ever
            // opened.
            try {
                is.close();
            } catch (Exception e) {
            }  
        }
        Log.e("log" , "Return Drawable: " + d);
        return d;
    }
    
    private String getAPIData(Context context, Uri uri){
        StringBuffer stringBuffer = new StringBuffer();
        InputStream is = null;
        BufferedReader bufferedReader = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // readLine drops line terminators, so "a\nb" is returned as "ab". The reader uses the
            // platform default charset.
            while ( (line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            Log.e("log" , "Return ApiData: " + stringBuffer.toString());
            return stringBuffer.toString();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        } finally{
            // Each close is guarded separately and its failure ignored, so one failed close does
            // not stop the other.
            if(is != null){
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }
        // This is reached only when opening or reading threw. Those exceptions are swallowed, so
        // callers see null.
        return null;
    }
    
    @Override
    public Object translator(Context context, RequestInfo requestInfo , Uri uri) {
        // The URI is returned unchanged by default. The raw and unknow types match no case in the
        // switch and keep it.
        Object obj = uri;
        ResType type = null;
        if(requestInfo != null ){
            type = requestInfo.mType;
        }
        // A null requestInfo also ends here, because type stays null.
        if(context == null || type == null || uri == null){
            return obj;
        }
        
        switch (type) {
            case api:
                obj = getAPIData(context, uri);
                break;
            case image:
                obj = getImageData(context, uri);
            break;
        }
        
        return obj;
    }
}
