/*
 * Displays the property bill layout inside the shared navigation bar frame; it adds no behaviour
 * of its own.
 */
package com.dortevex.life.property;

import android.os.Bundle;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class BillActivity extends NavigationBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_bill);
    }
}
