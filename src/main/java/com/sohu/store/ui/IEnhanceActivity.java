/*
 * Exposes a host activity and runs an action chosen by an integer type.
 */
package com.sohu.store.ui;

import android.app.Activity;

public interface IEnhanceActivity {
    
    public abstract Activity getActivity();

    public abstract void doExecutory(int type);
}
