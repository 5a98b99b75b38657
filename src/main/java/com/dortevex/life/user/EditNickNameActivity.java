/*
 * Screen for editing the user's nickname. It reads the current value from the local vCard row
 * named by an intent extra and shows it in a text field. On the done button it checks that the
 * text is non-empty and that the XMPP connection is connected and authenticated. A background
 * thread then loads the user's vCard from the server, sets the nickname and saves it. Only after
 * that save does it write the same value to the local row, so a failed server save leaves local
 * data unchanged. The UI thread then dismisses the progress dialog and either leaves the screen or
 * shows a network error.
 */
package com.dortevex.life.user;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.roster.Contracts;
import com.dortevex.life.widget.MyProgressDialog;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * 修改昵称
 */
public class EditNickNameActivity extends NavigationBarActivity {

    /**
     * Content URI of the one vCard row this screen reads and updates.
     */
    private Uri mMyUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightButtonText(R.string.action_done);
        setContentView(R.layout.activity_edit_nick_name);

        // The row id comes from "com.dortevex.EXTRA_ID"; without that extra it is 0.
        mMyUri = ContentUris.withAppendedId(Contracts.VCards.CONTENT_URI, getIntent().getLongExtra("com.dortevex.EXTRA_ID", 0));

        Cursor c = getContentResolver().query(mMyUri, null, null, null, null);
        // With no matching row the field keeps its layout default.
        if (c.moveToFirst()) {
            String nickname = c.getString(c.getColumnIndex("nickname"));
            if(!TextUtils.isEmpty(nickname)) {
                TextView textView = (TextView) findViewById(R.id.nickNameText);
                textView.setText(nickname);
            }
        }
        c.close();
    }

    @Override
    protected void onRightButtonClick(View v) {
        // An empty field is rejected with a toast before any network work starts.
        final String nickName = ((TextView) findViewById(R.id.nickNameText)).getText().toString();
        if(TextUtils.isEmpty(nickName)) {
            Toast.makeText(this, R.string.nicke_name_error, Toast.LENGTH_SHORT).show();
        } else {
            final XMPPConnection connection = LifeKit.getConnection();
            // A connection that is not connected or not authenticated gets a network-error toast
            // and no dialog.
            if(connection.isConnected() && connection.isAuthenticated()) {
                final MyProgressDialog progressDialog = MyProgressDialog.show(this);
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        VCardManager manager = VCardManager.getInstanceFor(connection);
                        // Set to true only after both the server save and the local update
                        // complete without one of the caught exceptions.
                        boolean saved = false;
                        try {
                            // Called with no argument, loadVCard fetches the logged-in user's own
                            // vCard, so other vCard fields already on the server are kept when it
                            // is saved back.
                            VCard card = manager.loadVCard();
                            card.setNickName(nickName);

                            manager.saveVCard(card);

                            ContentValues values = new ContentValues();
                            values.put("nickname", nickName);
                            // The local row is updated only after saveVCard returned, keeping it
                            // in step with the server.
                            getContentResolver().update(mMyUri, values, null, null);
                            saved = true;

                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                        // Runs whether or not the save succeeded. The dialog must be dismissed on
                        // the UI thread; the screen closes only when the save succeeded.
                        final boolean success = saved;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if (success) {
                                    // Leaves the screen the same way as the back button.
                                    onBackPressed();
                                } else {
                                    Toast.makeText(EditNickNameActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            } else {
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
