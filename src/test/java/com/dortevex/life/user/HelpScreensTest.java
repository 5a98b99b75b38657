/*
 * Drives screens opened from the home menu. The test sends feedback and finds its text in the mail
 * file under stubs/run/cloud. It opens the first instruction page and checks its url and title
 * extras. It then opens three more menu entries and checks which screen comes up. It reuses
 * UserInfoActivityTest.menu to open the menu, so both tests depend on that helper's use of the
 * action bar button.
 */
package com.dortevex.life.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feedback, instructions and the static screens the home menu opens. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	@Test
	public void feedbackIsSentAndInstructionsOpenTheirPage() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch(Start.account("secret1"), "secret1");
		UserInfoActivityTest.menu(home, "Feedback");
		FeedBackActivity feedback = Start.await(FeedBackActivity.class);
		// The nanoTime suffix makes the text unique, so the check on the mail file cannot pass on
		// text left there by an earlier run.
		String text = "Chime too quiet at night " + System.nanoTime();
		((TextView) feedback.findViewById(com.dortevex.life.R.id.feedBackEditText)).setText(text);
		feedback.getRightButton().performClick();
		Start.await(HomeActivity.class);
		// The mail file is read relative to the working directory, so the test must run from the
		// project root.
		assertTrue(new String(Files.readAllBytes(Paths.get("stubs/run/cloud/mail.txt")), "UTF-8").contains(text));

		UserInfoActivityTest.menu(home, "Instructions");
		final ListView list = (ListView) Start.await(InstructionActivity.class).findViewById(com.dortevex.life.R.id.listview);
		Start.until(() -> list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		InstructionWebviewActivity page = Start.await(InstructionWebviewActivity.class);
		// The first row's extra is the introduction page with index 0.
		assertEquals("http://localhost/jdsmart/introduction/page/0", page.getIntent().getStringExtra("url"));
		assertEquals(page.getIntent().getStringExtra("title"), page.getTitle().toString());

		// Both instruction screens are closed so the menu loop below starts again from
		// HomeActivity.
		page.finish();
		Start.await(InstructionActivity.class).finish();
		// The two arrays are paired by index: entries[i] must open screens[i], and they must stay
		// the same length.
		String[] entries = { "Message center", "Operation records", "Safety warnings" };
		Class<?>[] screens = { MessageCenterActivity.class, OperateRecordActivity.class, SafeWarningActivity.class };
		for (int i = 0; i < entries.length; i++) {
			UserInfoActivityTest.menu(Start.await(HomeActivity.class), entries[i]);
			// 100 ms are run before reading the top activity, so the entry's screen has time to
			// start. It is finished at once so the next round finds HomeActivity again.
			Start.run(100);
			assertEquals(screens[i], Start.top().getClass());
			Start.top().finish();
		}
	}
}
