/*
 * Checks the camera's card in a device group. The test leaves exactly two snapshot files in the
 * camera's directory, starts the app and makes sure the camera is in a "Cameras" roster group. It
 * then opens that group from the group tab. The single card must show the name, online and the
 * bitmap decoded from the later of the two files.
 */
package com.dortevex.life.tutk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceGroupActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the camera's card in a device group shows its name, that it is online and its newest snapshot. */
@RunWith(RobolectricTestRunner.class)
public class CameraWidgetViewTest {

	@Test
	public void showsTheNewestSnapshot() throws Exception {
		File dir = new File(TUTKUtils.DIR_PATH_SNAPSHOT, Cam.UID);
		dir.mkdirs();
		// Old files are removed, so the newest snapshot can only be one of the two written below.
		for (File old : dir.listFiles()) {
			old.delete();
		}
		snapshot(new File(dir, "IMG_20240101_080000.jpg"), Color.RED);
		// Different colours and a name that sorts later make this the file the card must pick.
		snapshot(new File(dir, "IMG_20240102_080000.jpg"), Color.GREEN);
		Cam.start();
		// the user grouped the camera earlier
		Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
		// The group and the entry are reused if present, so a second run adds no duplicates.
		RosterGroup group = roster.getGroup("Cameras") != null ? roster.getGroup("Cameras") : roster.createGroup("Cameras");
		if (!group.contains(Cam.TUTK + "@localhost")) {
			group.addEntry(roster.getEntry(Cam.TUTK + "@localhost"));
		}
		Start.top().findViewById(R.id.groupTab).performClick();
		final GridView groups = (GridView) Start.top().findViewById(R.id.listView);
		// Clicking row 0 only makes sense once that row is the camera group.
		Start.until(() -> groups.getAdapter().getCount() > 0 && groups.getAdapter().getItem(0).equals("Cameras"));
		groups.performItemClick(null, 0, 0);
		final ListView cards = (ListView) Start.await(DeviceGroupActivity.class).findViewById(R.id.listView);
		Start.until(() -> cards.getChildCount() == 1);
		CameraWidgetView card = (CameraWidgetView) cards.getChildAt(0);
		assertEquals("IPCAM", ((TextView) card.findViewById(R.id.name)).getText().toString());
		assertTrue(card.online);
		Bitmap shown = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.snapshotImageView)).getDrawable()).getBitmap();
		// Robolectric records which path a bitmap was decoded from, which proves the newer file
		// was shown.
		assertEquals(new File(dir, "IMG_20240102_080000.jpg").getPath(), shadowOf(shown).getCreatedFromPath());
	}

	private static void snapshot(File file, int color) throws Exception {
		// A small 16×9 bitmap in one solid colour, written out as PNG.
		Bitmap bmp = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
