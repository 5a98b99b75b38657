/*
 * Lets the signed-in user change their account password. It first checks the typed old password
 * against the one held in User and checks the new one with Util.validationPassword, then asks the
 * XMPP server through Smack's AccountManager on a background thread. On success the UI thread
 * clears the stored password, logs out, opens the login screen and deletes cached roster groups,
 * vCards and rosters. On a caught Smack error it shows a failure toast instead, and the progress
 * dialog is dismissed on both paths.
 */
package com.dortevex.life.user;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.login.LoginActivity;
import com.dortevex.life.roster.Contracts;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqregister.AccountManager;

public class ResetPasswordActivity extends NavigationBarActivity {
	User mUser;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		setRightButtonText(android.R.string.ok);
		// User.get returns the shared preferences-backed instance, so the check below reads the
		// password currently held in the User file.
		mUser = User.get(this);
	}

	@Override
	public void onRightButtonClick(View v) {
		String password = ((EditText) findViewById(R.id.oldPassword)).getText().toString();
		// The old password must match the stored one exactly; a mismatch stops here before any
		// server call.
		if(!mUser.getPassword().equals(password)) {
			Toast.makeText(this,R.string.reset_origi_pw_error,Toast.LENGTH_SHORT).show();
			return;
		}
		final String newPassword = ((EditText) findViewById(R.id.newPassword)).getText().toString();
		if(!Util.validationPassword(newPassword)) {
			Toast.makeText(this,R.string.reg_password_error,Toast.LENGTH_LONG).show();
			return;
		}
		final MyProgressDialog progressDialog = MyProgressDialog.show(this);
		// The server call blocks, so it runs off the UI thread, and each outcome is posted back
		// with runOnUiThread because the dialog and toasts must be touched there.
		runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				AccountManager accountManager = AccountManager.getInstance(LifeKit.getConnection());
				try {
					accountManager.changePassword(newPassword);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// The stored password is removed before logout, so the old value is
							// not left in preferences after the change.
							mUser.setPassword(null);
							LifeKit.logout();
							stopApp();
							startActivity(new Intent(getApplication(), LoginActivity.class));
							ContentResolver contentResolver = getContentResolver();
							contentResolver.delete(Contracts.RosterGroups.CONTENT_URI, null, null);
							contentResolver.delete(Contracts.VCards.CONTENT_URI, null, null);
							contentResolver.delete(Contracts.Rosters.CONTENT_URI, null, null);
						}
					});
					// Returning here skips the failure toast below, which is reached only when one
					// of the three caught exceptions is thrown.
					return;
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
				} catch (XMPPException.XMPPErrorException e) {
					e.printStackTrace();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(ResetPasswordActivity.this,R.string.reset_pw_fail,Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
}
