/*
 * Screen that lists named time zones with a check box on the selected one and sends the chosen
 * zone to the current camera. The initial selection comes from the "timezone" intent extra. That
 * extra is multiplied by 60 and matched against the TimeZoneValue array, which must be
 * index-aligned with the TimeZoneName and TimeZoneValueReq arrays. A tap updates the check mark,
 * sends an IO-control message through TUTKCameraActivity.getCamera() and closes the screen.
 */
package com.dortevex.life.tutk;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;

public class TUTKTimezoneActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {

    ArrayAdapter<String> mAdapter;

    private String[] mTimeZoneNameList;

    /**
     * Index of the checked row. It stays 0 when no entry matches the incoming extra.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutktimezone);

        int[] timezones = getResources().getIntArray(R.array.TimeZoneValue);
        int timezone = getIntent().getIntExtra("timezone", 0);

        // For example, an extra of 480 matches a TimeZoneValue entry of 28800. The first match
        // wins.
        for (int i = 0 ; i < timezones.length ;i++) {
            if (timezone * 60 == timezones[i]) {
                mPosition = i;
                break;
            }
        }

        mTimeZoneNameList = getResources().getStringArray(R.array.TimeZoneName);

        mAdapter = new ArrayAdapter<String>(this, R.layout.timer_repeat_item, R.id.text, mTimeZoneNameList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Both branches set the check box, because a recycled row view may still carry the
                // previous row's checked state.
                View v = super.getView(position, convertView, parent);
                CheckBox box = (CheckBox) v.findViewById(R.id.weekCheckBox);
                if (position == mPosition) {
                    box.setChecked(true);
                } else {
                    box.setChecked(false);
                }
                return v;
            }
        };

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Moves the check mark to the tapped row before the message is sent.
        mPosition = position;
        mAdapter.notifyDataSetChanged();


        int[] timeZoneList =getResources(). getIntArray(R.array.TimeZoneValue);
        String[] timeZoneNameReq = getResources().getStringArray(R.array.TimeZoneValueReq);

        // The request string is converted with the platform default charset.
        byte[] szTimeZoneString = timeZoneNameReq[position].getBytes();
        // Converts the stored value back to minutes, so 28800 becomes 480.
        int totalMinutes = timeZoneList[position]/60;
        // The camera must already be available from TUTKCameraActivity; the screen closes right
        // after this send without waiting for a reply.
        TUTKCameraActivity.getCamera().sendIOCtrl(0, 944,
                AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent(268, 1, totalMinutes, szTimeZoneString));


        finish();
    }

}
