/*
 * Displays the activity_safe_warning layout inside the navigation-bar activity frame and adds no
 * behaviour of its own.
 */
package com.dortevex.life.user;

import android.os.Bundle;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class SafeWarningActivity extends NavigationBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_warning);
    }
}
