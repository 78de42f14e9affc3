/*
 * Formats a millisecond timestamp as a Chinese month-day date when it falls in the current
 * calendar year, otherwise as year-month-day.
 */
package com.sohu.store.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	public static String getApkFileTime(long modiytime) {
		Date date=new Date(modiytime);  
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:MM");
        // Both years come from the default time zone.
        if(date.getYear() == new Date().getYear()){
        	sdf = new SimpleDateFormat("MM月dd日"); 
        }else
        {
        	sdf = new SimpleDateFormat("yyyy年MM月dd日 "); 
        }
        return sdf.format(date);
		
		
	}
}
