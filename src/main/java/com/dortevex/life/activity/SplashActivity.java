package com.dortevex.life.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.dortevex.life.R;
import com.dortevex.life.bluetooth.BluetoothServiceConnection;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.login.LoginActivity;
import com.dortevex.life.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher. Loads the pictures of the community page and the renovation styles, then logs the
 * stored account in and opens the home screen; without a stored account, or when that login fails,
 * it opens the login screen.
 */
public class SplashActivity extends Activity {

	/** Community page pictures: 0 news head, 1 circle posts, 2 circle background. */
	public static List<Bitmap> mCommunityImage = new ArrayList<Bitmap>();
	/** One picture per R.array.decoration_style entry. */
	public static List<BitmapDrawable> mImage = new ArrayList<BitmapDrawable>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Resources res = getResources();
		// The login screen empties both lists when it closes without a login.
		if (mCommunityImage.isEmpty()) {
			for (int id : new int[] { R.drawable.ic_home_banner1, R.drawable.ic_home_banner2, R.drawable.ic_community_circle }) {
				mCommunityImage.add(BitmapFactory.decodeResource(res, id));
			}
		}
		if (mImage.isEmpty()) {
			for (String name : res.getStringArray(R.array.decoration_style_image)) {
				int id = res.getIdentifier(name, "drawable", getPackageName());
				mImage.add(new BitmapDrawable(res, BitmapFactory.decodeResource(res, id)));
			}
		}
		final User user = User.get(this);
		if (user.getUsername() == null || user.getPassword() == null) {
			open(LoginActivity.class);
			return;
		}
		// The server is passed in, because InitializeService may not have set LifeKit up yet.
		LifeKit.login(this, user.getUsername(), user.getPassword(), getString(R.string.xmpp_host),
				res.getInteger(R.integer.xmpp_port), getString(R.string.xmpp_service), new LifeKit.OnLoginListener() {

					@Override
					public void logined() {
						BluetoothServiceConnection.setUserName(user.getUsername());
						open(HomeActivity.class);
					}

					@Override
					public void failure(Exception e) {
						e.printStackTrace();
						open(LoginActivity.class);
					}
				});
	}

	private void open(Class<?> screen) {
		startActivity(new Intent(this, screen));
		finish();
	}
}
