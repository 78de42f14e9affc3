/*
 * Wraps PackageManager to read metadata from APK archives on disk and from installed packages,
 * building App records and install-state codes. The archive readers point the parsed
 * ApplicationInfo at the file path before loading a label or icon. getInstalledAppList gathers
 * installed apps with file sizes and times, then hands the list to getpkginfo. getpkginfo issues
 * one reflective size query per app and blocks the caller until every callback has answered. All
 * methods are static and use the Context only to reach its PackageManager.
 */
package com.sohu.store.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.RemoteException;
import android.text.format.Formatter;

import com.sohu.store.model.App;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ApkUtil {
	/**
	 * Compared with Build.VERSION.SDK_INT in getInstalledAppList; at or above it, the install time
	 * is read from PackageInfo by reflection.
	 */
	public static final int SDK_23=9;

	/**
	 * getApkInstallState returns one of the first three codes.
	 */
	public static final int APK_STATE_NO_INSTALL = 0;
	public static final int APK_STATE_INSTALLED = 1;
	public static final int APK_STATE_HAS_LATEST = 2;
	public static final int APK_STATE_HAS_DAMAGED = 3;

    /**
     * True when the archive at the path parses as a package; flags of 0 request no extra data.
     */
    public static boolean isApkFileAvailable(Context context, String apkFilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo distPackageInfo = pm.getPackageArchiveInfo(apkFilePath, 0);
        return distPackageInfo != null;
    }
    
    /**
     * Returns a filled App when the archive parses, and a damaged placeholder when it does not and
     * checkDamaged is set. It returns null otherwise, and on any exception.
     */
    public static App getApkFileInfo(Context context, File apkFile,
            boolean checkDamaged) {
        PackageManager pm = context.getPackageManager();
        String sourceDir = apkFile.getAbsolutePath();

        App app = new App();
        try {
            PackageInfo distPackageInfo = pm.getPackageArchiveInfo(sourceDir, PackageManager.GET_META_DATA);
            if (distPackageInfo != null) {
                ApplicationInfo appInfo = distPackageInfo.applicationInfo;
                // Pointing both source paths at the archive lets the label and icon load from the
                // uninstalled file's resources.
                appInfo.sourceDir = sourceDir;
                appInfo.publicSourceDir = sourceDir;

                app.mFilePath = sourceDir;
                app.mName = pm.getApplicationLabel(appInfo).toString();
                app.mPackageName = appInfo.packageName;
                app.mVersionCode = distPackageInfo.versionCode;
                app.mVersionName = GlobalUtil.formatVersionName(distPackageInfo.versionName);
                // Size and time come from the file itself, not from the package data.
                app.mSize = apkFile.length();
                app.mSizeText = FileUtil.formatFileSize(app.mSize);
                app.mFileTime = apkFile.lastModified();
            } else if (checkDamaged) {
                app.mFilePath = sourceDir;

                app.mName = apkFile.getName();
                app.mSize = apkFile.length();
                app.mSizeText = FileUtil.formatFileSize(app.mSize);
                app.mFileTime = apkFile.lastModified();
                app.mPackageName = "";
                app.mVersionCode = 0;
                app.mVersionName = "";

                app.mFileDamaged = true;
            } else {
                app = null;
            }
        } catch (Exception e) {
            app = null;
        }

        return app;
    }

    /**
     * Returns the archive's icon, or null when the file does not parse or loading throws.
     */
    public static Drawable getApkFileIcon(Context context, String sourceDir) {
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo distPackageInfo = pm.getPackageArchiveInfo(sourceDir, PackageManager.GET_META_DATA);
            if (distPackageInfo != null) {
                ApplicationInfo appInfo = distPackageInfo.applicationInfo;
                appInfo.sourceDir = sourceDir;
                appInfo.publicSourceDir = sourceDir;

                return pm.getApplicationIcon(appInfo);
            }
        } catch (Exception e) {

        }

        return null;
    }
    
    public static Drawable getInstalledAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Drawable drawable = null;

        try {
        	// getPackageInfo throws for a package that is not installed; the exception is caught
        	// and null is returned.
        	PackageInfo pi = pm.getPackageInfo(packageName, 0);
            drawable = pi.applicationInfo.loadIcon(pm);
        } catch (Exception e) {

        }
        
        return drawable;
    }

    /**
     * 检查应用是否安装在本机
     * @param packageName
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if(pi != null ){
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }
    
    /**
     * 检查应用是否安装在本机，并且版本和传入进来的参数一致
     * @param packageName
     * @param apk_versioncode
     */
    public static boolean isApkInstalled(Context context, String packageName, int apk_versioncode){
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            // True only on an exact version match; a newer or older install gives false.
            if(pi != null && pi.versionCode == apk_versioncode){
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }
    
    /**
     * 检查应用的的安装状态,APK_STATE_NO_INSTALL,APK_STATE_INSTALLED,APK_STATE_HAS_LATEST
     * @param packageName
     * @param apk_versioncode
     */
    public static int getApkInstallState(Context context, String packageName, int apk_versioncode){
        PackageManager pm = context.getPackageManager();
        int state = APK_STATE_NO_INSTALL;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if(pi != null){
                // With a wanted version of 5, installed version 5 gives APK_STATE_INSTALLED and
                // installed version 6 gives APK_STATE_HAS_LATEST. Installed version 4 stays
                // APK_STATE_NO_INSTALL, the same as a missing package.
                if(pi.versionCode >= apk_versioncode){
                    if(pi.versionCode == apk_versioncode){
                        state = APK_STATE_INSTALLED;
                    }else if(pi.versionCode > apk_versioncode){
                        state = APK_STATE_HAS_LATEST;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return state;
    }
    
    public static boolean isSystemApp(ApplicationInfo appInfo) {
        // Tests the FLAG_SYSTEM bit alone and ignores the other flags.
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
    }
    
    public static ArrayList<App> getInstalledAppList(Context context, boolean getSystemApp) {
        ArrayList<App> list = new ArrayList<App>();

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);
        if (appList != null) {
            for (ApplicationInfo appInfo : appList) {
                // Non-system apps are always kept; system apps are kept only when getSystemApp is
                // true.
                if (getSystemApp || !isSystemApp(appInfo)) {
                    App app = new App();
                    try {
                        PackageInfo pi = pm.getPackageInfo(appInfo.packageName, 0);
                        
                        app.mName = appInfo.loadLabel(pm).toString();
                        app.mPackageName = appInfo.packageName;
                        app.mVersionCode = pi.versionCode;
                        app.mVersionName = GlobalUtil.formatVersionName(pi.versionName);
                        // This APK file size is a first value that getpkginfo replaces when its
                        // size query succeeds.
                        app.mSize = (int)new File(appInfo.sourceDir).length();
                        app.mSizeText = FileUtil.formatFileSize(app.mSize);
                        
                        if (Build.VERSION.SDK_INT >= SDK_23) {
   	                    	 try {
		   	                    	// firstInstallTime is read as a public field through
		   	                    	// reflection. Any reflection error is printed, and mFileTime
		   	                    	// is left unset.
		   	                    	Field f = pi.getClass().getField("firstInstallTime");
		     	                    Long filetime=  (Long) f.get(pi);
		     	                   app.mFileTime=filetime;
	    					} catch (SecurityException e) {
	    						e.printStackTrace();
	    					} catch (NoSuchFieldException e) {
	    						e.printStackTrace();
	    					} catch (IllegalArgumentException e) {
	    						e.printStackTrace();
	    					} catch (IllegalAccessException e) {
	    						e.printStackTrace();
	    					}
						} else {
	                    	 // Below the threshold, the install time is taken from the APK file's
	                    	 // modification time when a path exists.
	                    	 if (!StringUtil.isEmpty(appInfo.sourceDir)) {
	 	                        File file = new File(appInfo.sourceDir);
	 	                        if (file != null && file.exists()) {
	 	                            app.mFileTime = file.lastModified();
	 	                        }
	 	                     }
						}
                        list.add(app);
                    } catch (PackageManager.NameNotFoundException e) {
                    	GlobalUtil.logE(e.getLocalizedMessage(), e);
                    }
                }
            }
            // The returned list comes from getpkginfo, in callback order. An app whose size query
            // fails keeps its file size.
            list = getpkginfo(context,list);
        }

        return list;
    }

    /**
     * Empty callback that getpkginfo subclasses anonymously for each app.
     */
    private static class PkgSizeObserver extends IPackageStatsObserver.Stub{  
        @Override  
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)  
                throws RemoteException {  
        
        }
    }  
    
    /**
     * Asks for each app's size through the hidden PackageManager.getPackageSizeInfo by reflection.
     * Results arrive in callbacks; each adds its app to the returned list, with the size when the
     * query succeeded.
     */
    public static ArrayList<App> getpkginfo(final Context context, final ArrayList<App> arraylist) {
        PackageManager pm = context.getPackageManager();
         final ArrayList<App> list = new ArrayList<App>();
         // One-element array so the anonymous callbacks can increment a shared counter. The
         // counter and list are guarded by list's monitor, which the waiting thread also holds.
         final int[] done = new int[1];
         try {
                  for(final App app:arraylist){
                	  // The method is looked up and invoked for each app. Each call starts an
                	  // asynchronous query whose result arrives in the callback.
                	  Method getPackageSizeInfo=pm.getClass().getMethod("getPackageSizeInfo", String.class , IPackageStatsObserver.class);
                      getPackageSizeInfo.invoke(pm, app.mPackageName,new PkgSizeObserver(){
                              public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                                      throws RemoteException {
                                  synchronized (list) {
                                  if(succeeded){
                                  // The stored size is code plus data; 4 MB of code and 1 MB of
                                  // data give 5 MB.
                                  long cache_size=pStats.codeSize+pStats.dataSize;
                                	  app.mSize=cache_size;
                                  	  app.mSizeText = Formatter.formatFileSize(context, cache_size);
                                  }
                                  // The app is added whether or not the query succeeded, so the
                                  // counter reaches the input size and the wait can end.
                                  list.add(app);
                                  done[0]++;
                                  // Wakes the caller waiting below.
                                  list.notifyAll();
                                  }
                              }

                          });
                  }
                  // Waits until every size callback has arrived.
                  synchronized (list) {
                      // The count is rechecked in a loop, so a wake before the last callback waits
                      // again. An empty input returns at once.
                      while(done[0]!=arraylist.size()) {
                          list.wait();
                      }
                  }
         } catch (Exception ex) {
             // On a reflection failure the trace is printed and the input list is returned with
             // its file sizes.
             ex.printStackTrace();
             return arraylist;
         }

         return list;
    }


}
