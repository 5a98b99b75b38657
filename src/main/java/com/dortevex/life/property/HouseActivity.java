/*
 * Shows the signed-in user's house details: owner name, phone and address. It first resolves the
 * URI of the user's own row in the vCard content provider, inserting a row keyed by the bare JID
 * when none exists, and then reads the nickname from that row. The phone line shows the stored
 * user's username, and the address line is left as a bare label.
 */
package com.dortevex.life.property;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.roster.Contracts;
import com.dortevex.life.user.User;

import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.util.XmppStringUtils;

public class HouseActivity extends NavigationBarActivity{
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private TextView mPhoneTextView;

    private Uri mMyUri;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_house);

        // Look up our own vCard row, creating an empty one if none exists yet
        XMPPConnection c = LifeKit.getConnection();
        // The connection's user address is reduced to its bare JID, dropping any resource part, so
        // it matches how rows are keyed by the insert below.
        Cursor cursor = getContentResolver().query(Contracts.VCards.CONTENT_URI, null, "jid=?", new String[]{XmppStringUtils.parseBareJid(c.getUser())}, null);
        if(cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            mMyUri = ContentUris.withAppendedId(Contracts.VCards.CONTENT_URI, id);
        }
        else {
            ContentValues v = new ContentValues();
            v.put("jid", XmppStringUtils.parseBareJid(c.getUser()));
            // uptimeMillis counts from device boot, not wall-clock time.
            v.put("timestamp", SystemClock.uptimeMillis());
            mMyUri = getContentResolver().insert(Contracts.VCards.CONTENT_URI, v);
        }
        cursor.close();
        mUser = User.get(this);

        mNameTextView = (TextView) findViewById(R.id.name);
        mAddressTextView = (TextView) findViewById(R.id.address);
        mPhoneTextView = (TextView) findViewById(R.id.phone);

        // Reads back through mMyUri, which both branches above set, so a freshly inserted row is
        // found here as well.
        cursor = getContentResolver().query(mMyUri, null, null, null, null);
        if(cursor.moveToFirst()) {
            String n = cursor.getString(cursor.getColumnIndex("nickname"));
            // A missing nickname and the literal text "null" are treated alike: both leave only
            // the label.
            if(n==null||n.equalsIgnoreCase("null")){
                mNameTextView.setText("屋主:");
            }
            else {
                mNameTextView.setText("屋主:"+n);
            }
        }
        else {
            mNameTextView.setText("屋主:");
        }
        cursor.close();

        mPhoneTextView.setText("电话:"+mUser.getUsername());
        mAddressTextView.setText("地址:");
    }
}
