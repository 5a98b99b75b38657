/*
 * Launches the home screen for a stored account and steps through its bottom tabs, checking the
 * title each one sets, then opens Feedback from the menu behind the action bar's right image
 * button. It ends by setting the static showLuncherNO and checking that the home screen, once it
 * is back on top, has reset it to 0.
 */
package com.dortevex.life.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.user.FeedBackActivity;
import com.dortevex.life.util.ScreenUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's pages and its menu of screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void tabsShowThePagesAndTheMenuOpensScreens() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch(Start.account("secret1"), "secret1");
		// The item width is filled in during launch, so a positive value shows it was measured.
		assertTrue(ScreenUtil.itemWidth > 0);
		home.findViewById(R.id.groupTab).performClick();
		assertEquals(home.getString(R.string.device_group), home.getTitle().toString());
		home.findViewById(R.id.sceneTab).performClick();
		assertEquals(home.getString(R.string.bottom_scene), home.getTitle().toString());
		home.findViewById(R.id.communityTab).performClick();
		home.findViewById(R.id.circleRadioButton).performClick();
		home.findViewById(R.id.propertyTab).performClick();
		// Waits for the property page's content to appear before checking the title it sets.
		Start.until(() -> Start.texts().contains("Renovation"));
		assertEquals("Property", home.getTitle().toString());

		home.getSupportActionBar().getCustomView().findViewById(R.id.rightImageButton).performClick();
		Start.click("Feedback");
		Start.await(FeedBackActivity.class).finish();
		HomeActivity.showLuncherNO = 3;
		Start.await(HomeActivity.class);
		Start.run(100);
		assertEquals(0, HomeActivity.showLuncherNO);
	}
}
