/*
 * Shows the signed-in user's profile (account id, user type, online status, nickname and avatar)
 * and lets the user change the birthday or avatar, or log out. onCreate finds or creates the vCard
 * row for the connection's bare JID and keeps its URI in mMyUri. It also registers an observer so
 * that any change to that row redraws the view through updateUserInfoView. Birthday and avatar
 * edits load the server vCard on a background thread, save the changed field, then write the same
 * value into the local row, which fires the observer. Avatar changes run as a chain of activity
 * results: camera or gallery, then crop into mTempFile, then upload.
 */
package com.dortevex.life.user;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.bluetooth.BluetoothControl;
import com.dortevex.life.bluetooth.BluetoothServiceConnection;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.linkbell.LinkBellManager;
import com.dortevex.life.login.LoginActivity;
import com.dortevex.life.roster.Contracts;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.CircularImageView;
import com.dortevex.life.widget.DateSelectView;
import com.dortevex.life.widget.MyProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

public class UserInfoActivity extends NavigationBarActivity {
	private TextView mNameTextView;
	private TextView mStatusTextView;
	private TextView mUsertypeTextView;
	/**
	 * Content URI of this user's row in the vCard table. It stays null when there is no connection
	 * or no user on it, and every later query, update and launch reads it.
	 */
	private Uri mMyUri;
	private CircularImageView mIconImageView;
	/**
	 * Scratch file for the captured and cropped avatar; the crop writes its output here and the
	 * upload reads it back.
	 */
	private File mTempFile;
	/**
	 * onActivityResult uses these request codes to tell the three steps of the avatar chain apart;
	 * the camera permission request uses code 0 instead.
	 */
	private static final int REQUEST_CODE_TAKING_PICTURE = 100;
	private static final int REQUEST_CODE_SELECT_PICTURE = 200;
	private static final int REQUEST_CODE_CLIP_PHOTO = 300;
	private User mUser; 
	
	/**
	 * The Handler is created with the activity on the main thread, so redraws run on the UI
	 * thread.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			updateUserInfoView();
		};
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user);

		mUser =  User.get(this);
		mNameTextView = (TextView) findViewById(R.id.nameTextView);
		mStatusTextView = (TextView) findViewById(R.id.statusTextView);
		mUsertypeTextView = (TextView) findViewById(R.id.usertypeTextView);
		mIconImageView = (CircularImageView) findViewById(R.id.userPhoto);
		TextView userIdTextView=(TextView) findViewById(R.id.userId);
		// For non-email accounts only the part after the first hyphen is shown, so "x-12345"
		// displays as "12345"; with no hyphen, indexOf gives -1 and the whole name shows.
		if (!"email".equals(mUser.getAccountType())) {
			String phoneNumber=mUser.getUsername();
			phoneNumber = phoneNumber.substring(phoneNumber.indexOf("-") + 1);
			userIdTextView.setText(phoneNumber);
		} else {
			userIdTextView.setText(mUser.getUsername());
		}
		// Any type other than "normal" (case ignored) is shown with the setter label.
		mUsertypeTextView.setText(mUser.getUsertype().equalsIgnoreCase("normal") ? R.string.register_normal_user : R.string.register_setter_user);
		XMPPConnection connection = LifeKit.getConnection();
		if (connection != null) {
			// The status reads online only when the connection is both connected and
			// authenticated.
			mStatusTextView.setText((connection.isConnected() && connection.isAuthenticated()) ? R.string.my_online : R.string.my_offline);
			if (connection.getUser() != null) {
				// Looks up the row by bare JID, so the resource part of the full user id never
				// creates a second row.
				Cursor c = getContentResolver().query(Contracts.VCards.CONTENT_URI, null, "jid=?", new String[] { XmppStringUtils.parseBareJid(connection.getUser()) }, null);
				if (c.moveToFirst()) {
					long id = c.getLong(c.getColumnIndex("_id"));
					mMyUri = ContentUris.withAppendedId(Contracts.VCards.CONTENT_URI, id);
				} else {
					ContentValues value = new ContentValues();
					value.put("jid", XmppStringUtils.parseBareJid(connection.getUser()));
					// uptimeMillis counts from boot, so this timestamp is not wall-clock time.
					value.put("timestamp", SystemClock.uptimeMillis());
					mMyUri = getContentResolver().insert(Contracts.VCards.CONTENT_URI, value);
				}
				c.close();
				// Draws once now, because the observer registered next only reacts to later
				// changes, and only to this exact URI since descendants are excluded.
				updateUserInfoView();
				getContentResolver().registerContentObserver(mMyUri, false, mContentObserver);
			}
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mContentObserver);
	}
	
	private void updateUserInfoView() {
		// Reads the single row at mMyUri; if the cursor is empty, the view keeps its current text
		// and image.
		Cursor c = getContentResolver().query(mMyUri, null, null, null, null);
		if (c.moveToFirst()) {
			// nick name
			String nickname = c.getString(c.getColumnIndex("nickname"));
			if (nickname == null) {
				mNameTextView.setText(R.string.unset);
			} else {
				mNameTextView.setText(nickname);
			}
			// icon
			ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			// The image view takes a list, but here it always holds exactly one bitmap: the stored
			// avatar, or the launcher icon when none is stored.
			byte[] data = c.getBlob(c.getColumnIndex("avatar"));
			if (data == null) {
				Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
				bitmaps.add(bmp);
			} else {
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				bitmaps.add(bmp);
			}
			mIconImageView.setImageBitmaps(bitmaps);
		}
		c.close();
	}
	
	public void onEditNameClick(View view) {
		startActivity(new Intent(this, EditNickNameActivity.class));
	}
	
	public void onBirthdayClick(View view) {
		// The selected date goes to updateMyBirthday when OK is pressed; the OK label passed in is
		// empty.
		final DateSelectView dateSelectView = new DateSelectView(this);
		dateSelectView.setOkButton("", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateMyBirthday(dateSelectView.getCurrentSelectedDate());
			}
		});
		dateSelectView.show();
	}
	
	public void onResetPasswordClick(View view) {
		startActivity(new Intent(this, ResetPasswordActivity.class));
	}
	
	/**
	 * Every launch from here carries the row id when mMyUri is set, including the login screen at
	 * logout.
	 */
	public void startActivity(Intent intent) {
		if (mMyUri != null) {
			// The extra is the numeric row id parsed from the end of mMyUri, so the started screen
			// can open the same vCard row.
			intent.putExtra("com.dortevex.EXTRA_ID", ContentUris.parseId(mMyUri));
		}
		super.startActivity(intent);
	}
	
	public void onLoginOutClick(View view) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.user_info_logout)
				.setMessage(R.string.user_info_logout_msg)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The observer is dropped before the tables are cleared, so the deletes
						// below do not redraw this screen.
						getContentResolver().unregisterContentObserver(mContentObserver);
						LifeKit.logout();
						mUser.setPassword(null);
						mUser.setUserType(null);
						// Sets the literal string "null", not a null reference.
						BluetoothServiceConnection.setUserName("null");
						BluetoothControl.getInstance().getApplicationService().clearAllBroadcast();
						Intent intent = new Intent("com.dortevex.life.intent.KEEP_ALIVE");
						intent.setPackage(getPackageName());
						stopService(intent);
						LinkBellManager.removeLinkBellCamera();
						stopApp();
						// Because startActivity is overridden, this login intent also carries the
						// row id when mMyUri is set, even though that row is deleted right after.
						startActivity(new Intent(getApplication(), LoginActivity.class));
						ContentResolver resolver = getContentResolver();
						// Clears local roster groups, all vCards and roster entries, so the next
						// account starts with empty tables.
						resolver.delete(Contracts.RosterGroups.CONTENT_URI, null, null);
						resolver.delete(Contracts.VCards.CONTENT_URI, null, null);
						resolver.delete(Contracts.Rosters.CONTENT_URI, null, null);
					}
				}).show();
	}
	
	public void updateMyBirthday(final String birthday) {
		// An empty or null date is rejected with a toast before any network work.
		if (TextUtils.isEmpty(birthday)) {
			Toast.makeText(this, "生日不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		final XMPPConnection connection = LifeKit.getConnection();
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			final MyProgressDialog progressDialog = MyProgressDialog.show(this);
			// The server load and save block, so they run off the UI thread; the progress dialog
			// is dismissed on the UI thread whether or not they succeed.
			runOnBackgroundThread(new Runnable() {
				
				@Override
				public void run() {
					VCardManager manager = VCardManager.getInstanceFor(connection);
					boolean saved = false;
					// The local row is updated only after the server save returns; if any of the
					// three caught errors occurs, that update is skipped and saved stays false.
					try {
						VCard card = manager.loadVCard();
						card.setField("BIRTHDAY", birthday);
						manager.saveVCard(card);
						// update database
						ContentValues values = new ContentValues();
						values.put("birthday", birthday);
						getContentResolver().update(mMyUri, values, null, null);
						saved = true;
					} catch (SmackException.NoResponseException e) {
						e.printStackTrace();
					} catch (XMPPException.XMPPErrorException e) {
						e.printStackTrace();
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
					// Copied into a final variable so the UI runnable can read it.
					final boolean failed = !saved;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							if (failed) {
								Toast.makeText(UserInfoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
		} else {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
		}
	}

	public void onChooseMyAvaterClick(View v) {
		// Any earlier file is deleted, so the later exists checks only see an image written in
		// this round.
		mTempFile = new File(Util.getSDPath(), "userIcon.jpg");
		if(mTempFile.exists()){
			mTempFile.delete();
		}
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.taking_picture, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the device has neither a back nor a front camera, a toast is shown and no
				// capture starts.
				if (hasCarema()) {
					// On Android 6 and later the camera permission is requested first; if it is
					// granted, the capture starts from onRequestPermissionsResult.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(UserInfoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(UserInfoActivity.this, Manifest.permission.CAMERA)) {
							ActivityCompat.requestPermissions(UserInfoActivity.this, new String[] {Manifest.permission.CAMERA}, 0);
						} else {
							ActivityCompat.requestPermissions(UserInfoActivity.this, new String[] {Manifest.permission.CAMERA}, 0);
						}
					} else {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the full-size photo into mTempFile rather than
						// returning a thumbnail in the result.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
						startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
					}
				}
			}
		});
		actionSheet.addMenuItem(R.string.photo_album, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The gallery returns the picked image's URI in the result data, which is handled
				// under REQUEST_CODE_SELECT_PICTURE.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
			}
		});
		actionSheet.setCancelButton(R.string.button_cancel, null);
		actionSheet.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is read, matching the single camera permission requested; the
		// request code is not checked.
		if( grantResults.length > 0) {
			if( grantResults[0] != PackageManager.PERMISSION_GRANTED ){
				// 没有拍照权限
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				Toast.makeText(getApplication(), R.string.customer_open_camera_failure, Toast.LENGTH_SHORT).show();
			}else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
				startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	private boolean hasCarema() {
		PackageManager pm = getPackageManager();
		boolean hasCarema = false;
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			// 有摄像头
			hasCarema = true;
		} else {
			// 没有摄像头
			hasCarema = false;
			Toast.makeText(this, "No camera found", Toast.LENGTH_SHORT).show();
		}
		return hasCarema;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The field is null here if the activity was recreated while the camera or crop screen was
		// open, so it is rebuilt with the same path.
		if (mTempFile == null) {
			mTempFile = new File(Util.getSDPath(), "userIcon.jpg");
		}
		switch (requestCode) {
		case REQUEST_CODE_TAKING_PICTURE:
			if (resultCode == RESULT_OK) {
				if(mTempFile.exists()) {
					// The photo is cropped in place, with the same file as input and output.
					cropImage(Uri.fromFile(mTempFile), Uri.fromFile(mTempFile));
				}
			}
			break;
		case REQUEST_CODE_SELECT_PICTURE:
			if (resultCode == RESULT_OK) {
				cropImage(data.getData(), Uri.fromFile(mTempFile));
			}
			break;
		case REQUEST_CODE_CLIP_PHOTO:
			if (resultCode == RESULT_OK) {
				// After cropping, the file holds the square 150 by 150 result, which is decoded
				// and uploaded.
				if(mTempFile.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(mTempFile.getAbsolutePath());
					uploadPhotoImage(bitmap);
				}
			}
			break;
		}
	}
	
	private void uploadPhotoImage(Bitmap bitmap) {
		final XMPPConnection connection = LifeKit.getConnection();
		if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
			return;
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect; the same bytes go to the
		// server vCard and the local avatar column.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		final byte[] iconData = baos.toByteArray();
		final MyProgressDialog progressDialog = MyProgressDialog.show(this);
		runOnBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				VCardManager manager = VCardManager.getInstanceFor(connection);
				// Unlike the birthday save, failures here show no message; the dialog is simply
				// dismissed.
				try {
					VCard card = manager.loadVCard();
					card.setAvatar(iconData);
					manager.saveVCard(card);
					// update database
					ContentValues values = new ContentValues();
					values.put("avatar", iconData);
					// This update fires the observer, which redraws the avatar from the stored
					// bytes.
					getContentResolver().update(mMyUri, values, null, null);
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
					}
				});
			}
		});
	}
	
	private void cropImage(Uri tempUri, Uri outputUri){
		// Sent as an implicit crop action; a 1:1 aspect and 150 by 150 output give a square image
		// written to outputUri, and the result returns as REQUEST_CODE_CLIP_PHOTO.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(tempUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("output", outputUri);
		startActivityForResult(intent, REQUEST_CODE_CLIP_PHOTO);
	}
}
