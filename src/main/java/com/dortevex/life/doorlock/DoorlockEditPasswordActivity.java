/*
 * Lets the user add a door-lock user or rename an existing one, then saves the change into the
 * door-lock user list stored as XMPP private data on the server. The launching intent supplies an
 * optional uid, a name, a type and a list of selectable numbers. Without a uid the number field
 * stays editable and can be filled from a picker dialog. The done button checks both inputs. A
 * background thread then reads the user list, adds the item for this device, writes it back and
 * caches it in DoorlockProvider, and the UI thread closes the screen or reports failure.
 */
package com.dortevex.life.doorlock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceActivity;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;

public class DoorlockEditPasswordActivity extends DeviceActivity {
	private EditText mLockPassNumberEditText;
	private EditText mLockPassUserNameEditText;
	/**
	 * Number text currently selected in the picker. It is set by onUidSelectorOnClick and its
	 * listener, and is copied into the number field only when the dialog's OK is pressed.
	 */
	private String mNo;
	/**
	 * Candidate numbers from the NUMBER extra, shown in the picker in list order.
	 */
	private ArrayList<Integer> mNumber;

	/**
	 * Intent extra keys that callers use to pass this screen its data.
	 */
	public static final String UID = "uid";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String NUMBER = "number";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.door_edit_the_user_name);
		setContentView(R.layout.activity_door_lock_password);
		mNumber = getIntent().getIntegerArrayListExtra(
				NUMBER);
		initView();
	}

	private void initView() {
		mLockPassNumberEditText = (EditText) findViewById(R.id.mLockPassNumberEditText);
		mLockPassUserNameEditText = (EditText) findViewById(R.id.mLockPassUserNameEditText);
		// -1 is the default returned when the UID extra is absent, and it marks add mode.
		int uid = getIntent().getIntExtra(UID, -1);
		if (uid == -1) {
			setTitle(R.string.door_add_user);
		} else {
			setTitle(R.string.door_edit_the_user_name);
			mLockPassNumberEditText.setText(uid + "",
					TextView.BufferType.SPANNABLE);
			// In edit mode the number is fixed, so the field cannot take focus and only the name
			// can change.
			mLockPassNumberEditText.setFocusable(false);
			mLockPassNumberEditText.setFocusableInTouchMode(false);
		}
		mLockPassUserNameEditText
				.setText(getIntent().getStringExtra(NAME));
		setRightButtonText(R.string.done);
	}

	@Override
	protected void onRightButtonClick(View v) {
		String userName = mLockPassUserNameEditText.getText().toString();
		String number = mLockPassNumberEditText.getText().toString();
		if (StringUtils.isEmpty(userName)) {
			Toast.makeText(this, R.string.door_the_name_cannot_be_empty,
					Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(number)) {
			Toast.makeText(this, R.string.door_no_can_be_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			// TYPE falls back to 1 when the caller omits it.
			saveUserItem(getIntent().getIntExtra(TYPE, 1),
					Integer.parseInt(number), userName);
		}
	}

	private void saveUserItem(final int type, final int uid,
			final String name) {

		// The progress dialog stays up until the UI-thread callback dismisses it, on both success
		// and failure.
		showProgressDialog();
		runOnBackgroundThread(new Runnable() {

			@Override
			public void run() {
				PrivateDataManager manager = PrivateDataManager
						.getInstanceFor(LifeKit.getConnection());
				boolean saved = false;
				try {
					// Read-modify-write: the whole list is fetched, extended and stored back under
					// the same element and namespace, so the saved list is the server's list plus
					// this item.
					DoorlockUser users = (DoorlockUser) manager
							.getPrivateData("user", "user:doorlock");
					users.addUserItem(mDevice.getUDID(), type, uid, name);
					manager.setPrivateData(users);
					// Keeps the provider's cached list in step with what was just stored.
					DoorlockProvider.setDoorLockUser(users);
					saved = true;
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
				} catch (XMPPException.XMPPErrorException e) {
					e.printStackTrace();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}

				// Copied into a final local so the UI-thread Runnable can read it.
				final boolean success = saved;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog();
						if (success) {
							// On success the screen is left as if Back had been pressed.
							onBackPressed();
						} else {
							Toast.makeText(DoorlockEditPasswordActivity.this,
									"Save failed", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	public void onUidSelectorOnClick(View v) {
		// When the list is empty, no dialog is shown.
		if (mNumber.size() > 0) {
			final String[] number = new String[mNumber.size()];
			for (int i = 0; i < mNumber.size(); i++) {
				number[i] = mNumber.get(i).toString();
			}
			// The first entry is preselected because the listener fires only on a change, so
			// pressing OK without scrolling yields the first number.
			mNo = mNumber.get(0).toString();

			NumberPicker numberpicker = new NumberPicker(this);
			numberpicker.setDisplayedValues(number);
			// The picker's values are indices 0..size-1, and the displayed values map each index
			// to its number. For example, numbers [3, 7] show index 1 as "7".
			numberpicker.setMaxValue(mNumber.size() - 1);
			numberpicker.setMinValue(0);
			numberpicker
					.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

						@Override
						public void onValueChange(NumberPicker picker,
								int oldVal, int newVal) {
							mNo = mNumber.get(newVal).toString();
						};
					});
			new AlertDialog.Builder(this)
					.setTitle(R.string.door_select_number)
					.setView(numberpicker)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mLockPassNumberEditText.setText(mNo);
									dialog.dismiss();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		}
	}
}
