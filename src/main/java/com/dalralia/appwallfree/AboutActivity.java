/*
 * Sets the about layout as the whole screen content; it keeps no state and reads no input.
 */
package com.dalralia.appwallfree;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells what the app is; opened from AppWall's About menu item.
 */
public class AboutActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
