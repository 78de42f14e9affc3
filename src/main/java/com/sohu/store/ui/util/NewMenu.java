/*
 * A PopupWindow subclass with no behavior of its own. The one- and two-argument constructors pass
 * null attrs and a zero style down to the three-argument one.
 */
package com.sohu.store.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.PopupWindow;

public class NewMenu extends PopupWindow {
    
    public NewMenu(Context context) {
        this(context, null);
    }
    
    public NewMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public NewMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
    }
    
}
