/*
 * Turns a launch URI that carries a jid query parameter into the EXTRA_ID row id, by looking the
 * jid up in the device table, before the inherited DeviceActivity setup runs.
 */
package com.dortevex.life.device;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class MainDeviceActivity extends DeviceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String jid = uri.getQueryParameter("jid");
            if (jid != null) {
                Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
                // When no row has that jid, the intent keeps whatever extras it already had.
                if (c.moveToFirst()) {
                    getIntent().putExtra("com.dortevex.EXTRA_ID", c.getLong(c.getColumnIndex("_id")));
                }
                c.close();
            }
        }


        super.onCreate(savedInstanceState);
    }
}
