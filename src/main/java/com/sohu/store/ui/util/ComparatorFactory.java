/*
 * Builds App comparators for sorting by name, size or file time. Each factory method returns a new
 * anonymous comparator that multiplies its natural result by direction. ORDER_ASC keeps ascending
 * order and ORDER_DESC reverses it.
 */
package com.sohu.store.ui.util;

import com.sohu.store.model.App;
import com.sohu.store.util.StringUtil;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;

public class ComparatorFactory {

	public static final int ORDER_ASC = 1;
	public static final int ORDER_DESC = -1;
	
	/*
	 * 创建按文件名称进行排序的比较器
	 */
	public static Comparator<App> createNameComparator(final int direction){
		return new Comparator<App>(){
			// Each name comparator has its own Collator for the default locale. Names are compared
			// by locale rules rather than by raw char codes.
			private Collator clt = Collator.getInstance();
			
			@Override
			public int compare(App obj1,App obj2){
				String string1 = StringUtil.makeSafe(obj1.mName);
				String string2 = StringUtil.makeSafe(obj2.mName);
				
				return clt.compare(string1, string2)*direction;
			}
		};
	}
	
	/*
	 * 创建按文件大小进行排序的比较器
	 */
	public static Comparator<App> createSizeComparator(final int direction){
		return new Comparator<App>(){
			public int compare(App obj1,App obj2){
				if(obj1.mSize == obj2.mSize){
					return 0;
				}
				
				// For example, sizes 10 and 20 with ORDER_ASC give -1, so the smaller sorts first.
				// ORDER_DESC turns that into 1.
				return (obj1.mSize > obj2.mSize ? 1 : -1) * direction;
			}
			
		};
	}
	
	public static Comparator<App> createTimeComparator(final int direction){
		return new Comparator<App>(){
			public int compare(App obj1,App obj2){
				Date date1 = new Date(obj1.mFileTime);
				Date date2 = new Date(obj2.mFileTime);
				
				// Both Dates wrap the raw mFileTime values, so this is a plain millisecond
				// comparison. The later time ranks higher before direction is applied.
				if(date1.equals(date2)){
					return 0;
				}
				
				return (date1.after(date2) ? 1 : -1) * direction;
			}
		};
	}
	
}
