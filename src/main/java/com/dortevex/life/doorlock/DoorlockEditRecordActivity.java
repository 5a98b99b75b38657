/*
 * Adds a door-lock user or renames one, using the same XMPP private-data user list as the password
 * screen but with its own layout and field ids. The intent gives an optional uid, a name, a type
 * and a list of selectable numbers. No uid means add mode, where the number is typed or picked
 * from a dialog. Done validates both fields and saves on a background thread: it reads the list,
 * adds the item for this device, writes the list back and updates DoorlockProvider's copy. The UI
 * thread then closes the screen or shows the caught exception's text.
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

public class DoorlockEditRecordActivity extends DeviceActivity {
	private EditText mLockRecordNumberEditText;
	private EditText mLockRecordUserNameEditText;
	/**
	 * Picker selection as text, applied to the number field only on OK.
	 */
	private String mNo;
	/**
	 * Numbers offered by the picker, taken from the NUMBER extra.
	 */
	private ArrayList<Integer> mNumber;

	public static final String UID = "uid";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String NUMBER = "number";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.door_edit_the_user_name);
		setContentView(R.layout.activity_door_lock_recors);
		mNumber = getIntent().getIntegerArrayListExtra(
				NUMBER);
		initView();
	}

	private void initView() {
		mLockRecordNumberEditText = (EditText) findViewById(R.id.mLockRecordNumberEditText);
		mLockRecordUserNameEditText = (EditText) findViewById(R.id.mLockRecordUserNameEditText);
		// An absent UID extra yields -1, which selects add mode and leaves the number field
		// editable.
		int uid = getIntent().getIntExtra(UID, -1);
		if (uid == -1) {
			setTitle(R.string.door_add_user);
		} else {
			setTitle(R.string.door_edit_the_user_name);
			mLockRecordNumberEditText.setText(uid + "",
					TextView.BufferType.SPANNABLE);
			// In edit mode the number cannot take focus, so only the name can be changed.
			mLockRecordNumberEditText.setFocusable(false);
			mLockRecordNumberEditText.setFocusableInTouchMode(false);
		}
		mLockRecordUserNameEditText.setText(getIntent().getStringExtra(NAME));
		setRightButtonText(R.string.done);
	}

	@Override
	protected void onRightButtonClick(View v) {
		String userName = mLockRecordUserNameEditText.getText().toString();
		String number = mLockRecordNumberEditText.getText().toString();
		if (StringUtils.isEmpty(userName)) {
			Toast.makeText(this, R.string.door_the_name_cannot_be_empty,
					Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(number)) {
			Toast.makeText(this, R.string.door_no_can_be_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			// The type comes from the intent and is 1 when the caller gives none.
			saveUserItem(getIntent().getIntExtra(TYPE, 1),
					Integer.parseInt(number), userName);
		}
	}

	private void saveUserItem(final int type, final int uid,
			final String name) {

		// The progress dialog is dismissed in the UI-thread callback, whatever the outcome.
		showProgressDialog();
		runOnBackgroundThread(new Runnable() {

			@Override
			public void run() {
				PrivateDataManager manager = PrivateDataManager
						.getInstanceFor(LifeKit.getConnection());
				// Holds the caught exception; null means the fetch, store and cache steps all ran.
				Exception failure = null;
				try {
					// The full list is fetched, the item is added, and the whole list is written
					// back under the same element and namespace.
					DoorlockUser users = (DoorlockUser) manager
							.getPrivateData("user", "user:doorlock");
					users.addUserItem(mDevice.getUDID(), type, uid, name);
					manager.setPrivateData(users);
					DoorlockProvider.setDoorLockUser(users);
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
					failure = e;
				} catch (XMPPException.XMPPErrorException e) {
					e.printStackTrace();
					failure = e;
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					failure = e;
				}
				// A final copy is needed for the inner Runnable.
				final Exception error = failure;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog();
						if (error != null) {
							// String.valueOf shows the exception's toString, that is, its class
							// name and message, for longer than the short toast.
							Toast.makeText(DoorlockEditRecordActivity.this,
									String.valueOf(error), Toast.LENGTH_LONG)
									.show();
							return;
						}
						// Reached only when no exception was caught.
						onBackPressed();
					}
				});
			}
		});
	}

	public void onUidSelectorOnClick(View v) {
		// Nothing happens when there are no numbers to choose from.
		if (mNumber.size() > 0) {
			final String[] number = new String[mNumber.size()];
			for (int i = 0; i < mNumber.size(); i++) {
				number[i] = mNumber.get(i).toString();
			}
			// Preselects the first number, since the change listener does not fire for the initial
			// value.
			mNo = mNumber.get(0).toString();

			NumberPicker numberpicker = new NumberPicker(this);
			numberpicker.setDisplayedValues(number);
			// Index i shows the text of mNumber[i]. For example, [2, 5, 9] gives index 2 shown as
			// "9".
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
									mLockRecordNumberEditText.setText(mNo);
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
