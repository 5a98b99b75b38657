/*
 * Shows one accessory's name and its gateway UDID and lets the user rename the accessory. The name
 * is read from the content-provider row, and a content observer reloads it whenever that row
 * changes. A rename runs on a background thread: it merges the new name into the accessory list in
 * XMPP private storage and writes the list back. It then updates the gateway cache and the local
 * row, and announces the list in a presence stanza. A progress dialog stays up until that work
 * ends, and a toast reports failure.
 */
package com.dortevex.life.gateway;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceActivity;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;

public class AccessoryInfoActivity extends DeviceActivity {
    private TextView mNameTextView;
    private Uri mDoorsensorUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessory_info);
        long id = getIntent().getLongExtra(AccessoryDoorSensorActivity.EXTRA_ACCESSSORY_ID, 0);
        mDoorsensorUri = ContentUris.withAppendedId(AccessoryMetaData.CONTENT_URI, id);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        updateDoorsensorView();
        TextView gatewayTextView = (TextView) findViewById(R.id.gatewayTextView);
        // The UDID is shown in upper case; the value itself keeps its case elsewhere, such as when
        // it is set on the renamed item.
        gatewayTextView.setText(mDevice.getUDID().toUpperCase());

        // Only changes to this exact row URI trigger a refresh, which includes the update that
        // `updateAccessoryName` makes.
        getContentResolver().registerContentObserver(mDoorsensorUri, false, mDoorsensorContentObserver);
    }

    private ContentObserver mDoorsensorContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateDoorsensorView();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDoorsensorContentObserver);
    }

    private void updateDoorsensorView(){
        Cursor cursor = getContentResolver().query(mDoorsensorUri, null, null, null, null);
        // Reads the row fresh each time and closes the cursor afterward.
        if(cursor.moveToFirst()){
            mNameTextView.setText(cursor.getString(cursor.getColumnIndex(AccessoryMetaData.NAME)));
        }else {
            // The row has been removed, so the screen closes.
            finish();
        }
        cursor.close();
    }

    public void onEditNameClick(View view){
        // The edit field starts filled with the name currently shown.
        final EditText editText = new EditText(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int padding32 = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_32dp);
        editText.setPadding(padding32, padding, padding32, 0);
        editText.setTextSize(18);
        editText.setText(mNameTextView.getText());
        new AlertDialog.Builder(this)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = editText.getText().toString();
                        // Blank input and an unchanged name are both ignored, so no network work
                        // starts for them.
                        if(!TextUtils.isEmpty(value) && !value.equals(mNameTextView.getText()))
                            updateAccessoryName(value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void updateAccessoryName(final String name){
        // The item carries only the key and the new name; the accessory's `addItem` then copies
        // just the name onto the stored entry with that key.
        final AccessoryData.Item item = new AccessoryData.Item();
        item.setGatewayUDID(mDevice.getUDID());
        Cursor cursor = getContentResolver().query(mDoorsensorUri, null, null, null, null);
        // If the row is missing, the item keeps its default id 0 and type 0 and a null name.
        if(cursor.moveToFirst()){
            item.setId(cursor.getInt(cursor.getColumnIndex(AccessoryMetaData.AID)));
            item.setType(cursor.getInt(cursor.getColumnIndex(AccessoryMetaData.TYPE)));
            item.setName(name);
        }
        cursor.close();
        showProgressDialog();
        // The XMPP calls below block, so they run off the UI thread; the UI thread gets control
        // back through `runOnUiThread`.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                XMPPConnection connection = LifeKit.getConnection();
                PrivateDataManager manager = PrivateDataManager.getInstanceFor(connection);
                boolean success = false;
                try {
                    // The cast depends on `AccessoryData.Provider` being the parser Smack uses for
                    // this element and namespace.
                    AccessoryData accessoryData = (AccessoryData) manager.getPrivateData(AccessoryData.ELEMENT, AccessoryData.NAMESPACE);
                    // If an entry with the same gateway and id is stored, it is renamed; otherwise
                    // the item is appended.
                    accessoryData.addItem(item);
                    manager.setPrivateData(accessoryData);
                    // The local row is updated only after the server write succeeds, so a failed
                    // save leaves both the local row and the view unchanged.
                    GatewayProvider.setAccessorys(accessoryData);

                    ContentValues values = new ContentValues();
                    values.put(AccessoryMetaData.NAME, name);
                    // This update fires the content observer, which puts the new name into
                    // `mNameTextView`.
                    getContentResolver().update(mDoorsensorUri, values, null, null);
                    // Sent with priority 1 and mode xa, and carrying the whole updated list as an
                    // extension.
                    Presence presencePacket = new Presence(Presence.Type.available, "update accessory name", 1, Presence.Mode.xa);
                    presencePacket.addExtension(accessoryData);
                    connection.sendStanza(presencePacket);
                    success = true;
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the UI-thread runnable can read it.
                final boolean succeeded = success;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Only the three caught exceptions leave `success` false; the dialog is
                        // dismissed in every case.
                        if(!succeeded)
                            Toast.makeText(AccessoryInfoActivity.this, "Could not rename the accessory", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
