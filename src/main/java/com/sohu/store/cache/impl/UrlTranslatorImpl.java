/*
 * Adds device and client details to outgoing requests, either as query parameters on a GET URL or
 * as fields in a POST JSON body. Neither entry point adds anything unless level is above zero. In
 * that case the matching appendOprationInfo overload gathers channel, SIM and device identifiers,
 * screen size, SDK and client versions, network type, coordinates and device id from DeviceUtil,
 * GlobalUtil, NetworkUtil, the app resources and the SohuApplication instance. The two overloads
 * send the same keys but differ in value types and in how coordinates are encoded. The context's
 * application context must be a SohuApplication, or the cast fails.
 */
package com.sohu.store.cache.impl;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.cache.CacheConstants;
import com.sohu.store.cache.IUrlTranslator;
import com.sohu.store.util.DeviceUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NetworkUtil;

import org.json.JSONObject;

public class UrlTranslatorImpl implements IUrlTranslator, CacheConstants {
    /**
     * The GET and POST paths share these parameter names, so both encodings send identical keys.
     */
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_CHANNEL_CHILD = "channel_child";
    private static final String PARAM_IMSI = "imsi";
    private static final String PARAM_IMSI2 = "imsi2";
    private static final String PARAM_IMEI = "imei";
    private static final String PARAM_VENDOR = "vendor";
    private static final String PARAM_MTYPE = "mtype";
    private static final String PARAM_RESO = "reso"; 
    private static final String PARAM_SDK_VERSOIN_CODE = "ad_ver_code";
    private static final String PARAM_SDK_VERSOIN_NAME = "ad_ver_name";
    private static final String PARAM_CLIENT_VERSION_CODE = "client_ver";
    private static final String PARAM_CLIENT_VERSION_NAME = "client_ver_name";
    private static final String PARAM_PIXELS = "pixels";
    private static final String PARAM_PHONE = "phone";
    private static final String PARAM_SMC = "smc";
    private static final String PARAM_NET = "net";
    private static final String PARAM_DEV_ID = "devid";
    private static final String PARAM_COORD = "coord"; 
    private static final String PARAM_USER_IDENTITY = "ustr";
    @Override
    public String decodeGetUrl(Context context, String uri, int level) {
        // Returns null for a null uri. A level of 0 or below gives back the URI re-serialised with
        // nothing added.
        return appendUriParamater(context, uri, level);
    }
    
    @Override
    public void decodePostUrl(Context context, JSONObject jsonPost, int level) {
        if(jsonPost == null){
            jsonPost = new JSONObject();
        }
        // Fields are written into the given object in place, so the caller reads the result from
        // its own JSONObject and nothing is returned.
        if(level > 0){
            appendOprationInfo(context, jsonPost);
        }
    }
    
    /**
     * 将需要传给服务端的系统信息进行组装到url之后
     */
    private static String appendUriParamater(Context context, String uriString, int level){
        if(uriString == null){
            return null;
        }
        // Query parameters already in the URI are kept and the new ones go after them, so a key
        // that is already present appears twice.
        Uri uri = Uri.parse(uriString);
        Uri.Builder uriBuilder = uri.buildUpon();
        if(level > 0){
            uriBuilder = appendOprationInfo(context, uriBuilder);
        }
        
        return uriBuilder.toString();
    }
    
    private static Uri.Builder appendOprationInfo(Context context, Uri.Builder uriBuilder){
        if(uriBuilder == null){
            return null;
        }
        
        Rect rect =  DeviceUtil.getScreenRect(context);
        // Swaps the values so the smaller of right and bottom comes first whatever the
        // orientation: right 1920 and bottom 1080 give reso 1080*1920. The swap changes the
        // returned Rect object itself.
        if(rect.right > rect.bottom){
            int t = rect.right; 
            rect.right = rect.bottom;
            rect.bottom = t;
        }
        // appendQueryParameter encodes each value, so spaces, braces and commas are escaped. The
        // order of these calls fixes the order of the parameters in the URL.
        uriBuilder.appendQueryParameter(PARAM_CHANNEL, context.getString(R.string.channel))
        .appendQueryParameter(PARAM_CHANNEL_CHILD, String.valueOf(context.getResources().getInteger(R.integer.channel_child)))
        .appendQueryParameter(PARAM_IMSI, DeviceUtil.getIMSI(context))
        .appendQueryParameter(PARAM_IMSI2, DeviceUtil.getIMSI2(context))
        .appendQueryParameter(PARAM_IMEI, DeviceUtil.getIMEI(context))
        .appendQueryParameter(PARAM_VENDOR, getVendor())
        .appendQueryParameter(PARAM_MTYPE, getMType())
        .appendQueryParameter(PARAM_RESO, rect.right + "*" + rect.bottom)
        .appendQueryParameter(PARAM_SDK_VERSOIN_CODE, DeviceUtil.getSDKVersion())
        .appendQueryParameter(PARAM_SDK_VERSOIN_NAME, DeviceUtil.getSDKVerName())
        .appendQueryParameter(PARAM_CLIENT_VERSION_CODE, String.valueOf(GlobalUtil.getVersionCode(context)))
        .appendQueryParameter(PARAM_CLIENT_VERSION_NAME, String.valueOf(GlobalUtil.getVersionName(context)))
        .appendQueryParameter(PARAM_PIXELS, String.valueOf(DeviceUtil.getScreenDensityDpi(context)))
        .appendQueryParameter(PARAM_PHONE, DeviceUtil.getPhoneNumber(context))
        .appendQueryParameter(PARAM_SMC, getSMC())
        .appendQueryParameter(PARAM_NET, String.valueOf(NetworkUtil.getNetworkType(context)))
        .appendQueryParameter(PARAM_COORD,  "{" + "x:" + ((SohuApplication)context.getApplicationContext()).getCoordX()
        									    + ", y:"  +  ((SohuApplication)context.getApplicationContext()).getCoordY() + "}")
        .appendQueryParameter(PARAM_DEV_ID, ((SohuApplication)context.getApplicationContext()).getDevId());
        
        return uriBuilder;
    }
    
    private static void appendOprationInfo(Context context, JSONObject postJson){
        if(postJson == null){
            return ;
        }
        
        try {
            Rect rect =  DeviceUtil.getScreenRect(context);
            if(rect.right > rect.bottom){
                int t = rect.right; 
                rect.right = rect.bottom;
                rect.bottom = t;
            }
                                            
            // Values keep their types here, so channel_child goes in as an int rather than a
            // string. With Android's org.json, putting a null value removes the key, so an absent
            // identifier is left out instead of being sent empty.
            postJson.put(PARAM_CHANNEL, context.getString(R.string.channel))
                                            .put(PARAM_CHANNEL_CHILD, context.getResources().getInteger(R.integer.channel_child))
                                            .put(PARAM_IMSI, DeviceUtil.getIMSI(context))
                                            .put(PARAM_IMSI2, DeviceUtil.getIMSI2(context))
                                            .put(PARAM_IMEI, DeviceUtil.getIMEI(context))
                                            .put(PARAM_VENDOR, getVendor())
                                            .put(PARAM_MTYPE, getMType())
                                            .put(PARAM_RESO, rect.right + "*" + rect.bottom)
                                            .put(PARAM_SDK_VERSOIN_CODE, DeviceUtil.getSDKVersion())
                                            .put(PARAM_SDK_VERSOIN_NAME, DeviceUtil.getSDKVerName())
                                            .put(PARAM_CLIENT_VERSION_CODE, String.valueOf(GlobalUtil.getVersionCode(context)))
                                            .put(PARAM_CLIENT_VERSION_NAME, String.valueOf(GlobalUtil.getVersionName(context)))
                                            .put(PARAM_PIXELS, String.valueOf(DeviceUtil.getScreenDensityDpi(context)))
                                            .put(PARAM_PHONE, DeviceUtil.getPhoneNumber(context))
                                            .put(PARAM_SMC, getSMC())
                                            .put(PARAM_NET, String.valueOf(NetworkUtil.getNetworkType(context)))
                                            .put(PARAM_DEV_ID, ((SohuApplication)context.getApplicationContext()).getDevId());
            // Coordinates become a nested object with numeric x and y. Null or empty strings count
            // as 0, so x "" and y "3.5" give {"x":0,"y":3.5}.
            JSONObject coord = new JSONObject();
            String x = ((SohuApplication)context.getApplicationContext()).getCoordX();
            String y = ((SohuApplication)context.getApplicationContext()).getCoordY();
            if(x == null || x.equals("")){
                x = "0";
            }
            if(y == null || y.equals("")){
                y = "0";
            }
            // A non-numeric string throws here. The catch below only logs it, and the fields
            // already put stay in postJson without coord.
            coord.put("x" , Float.parseFloat(x));
            coord.put("y" , Float.parseFloat(y));
            postJson.put(PARAM_COORD, coord);
        } catch (Exception e) {
            GlobalUtil.logE(e.getMessage(), e);
        }
    }
    
    
    private static String getVendor(){
        // Reads a Java system property. A null or empty value becomes "", so the vendor parameter
        // is still sent.
        String vendorString = System.getProperty("ro.vendor");
        if(TextUtils.isEmpty(vendorString)){
            vendorString = "";
        }
        return vendorString;
    }
    
    private static String getMType(){
        // A null or empty model is normalised to "" in the same way.
        String mType = Build.MODEL; // 手机型号
        if(TextUtils.isEmpty(mType)){
            mType = "";
        }
        return mType;
    }
    
    private static String getSMC(){
        // Always returns an empty string, so smc is sent with no value.
        return "";
    }
    
}
