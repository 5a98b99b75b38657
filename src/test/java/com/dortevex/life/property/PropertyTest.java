/*
 * Opens each of the seven property services from the home screen's property grid, in grid order,
 * and returns home after each. Some screens get extra checks: the house screen shows the owner's
 * phone and has one contact card row for the account, the repair and renovation screens open their
 * forms and come back, and the nearby screen shows zero coordinates.
 */
package com.dortevex.life.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.GridView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.roster.Contracts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The property page's seven services. */
@RunWith(RobolectricTestRunner.class)
public class PropertyTest {

	/**
	 * Clicks the right button of the top screen's custom action bar, which these screens use as
	 * their done or form button.
	 */
	static void done() {
		((NavigationBarActivity) Start.top()).getSupportActionBar().getCustomView().findViewById(R.id.rightButton).performClick();
	}

	@Test
	public void propertyGridOpensEachServiceAndItsForms() throws Exception {
		String user = Start.account("secret1");
		HomeActivity home = (HomeActivity) Start.launch(user, "secret1");
		home.findViewById(R.id.propertyTab).performClick();
		GridView grid = (GridView) home.findViewById(R.id.propertyGridView);
		Class<?>[] screens = { HouseActivity.class, BillActivity.class, RepairActivity.class, NearbyActivity.class, NoticeActivity.class,
				ComplaintActivity.class, RenovationActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Grid position i opens screens[i]; the position is also passed as the item id.
			grid.performItemClick(null, i, i);
			Activity screen = Start.await(screens[i].asSubclass(Activity.class));
			if (i == 0) {
				assertTrue(Start.texts(), Start.texts().contains("屋主:\n电话:" + user + "\n地址:"));
				// The signed-in account must have exactly one contact card row under its own jid.
				Cursor own = screen.getContentResolver().query(Contracts.VCards.CONTENT_URI, null, "jid=?", new String[] { user + "@localhost" }, null);
				assertEquals(1, own.getCount());
				own.close();
			} else if (i == 2 || i == 6) {
				done();
				Start.await((i == 2 ? EditRepairActivity.class : ApplyRenovationActivity.class).asSubclass(Activity.class));
				done();
				Start.await(screens[i].asSubclass(Activity.class));
			} else if (i == 3) {
				assertTrue(Start.texts().contains("0, 0"));
			}
			// The complaint screen is left with its right button rather than back.
			if (i == 5) {
				done();
			} else {
				screen.onBackPressed();
			}
			Start.await(HomeActivity.class);
		}
	}
}
