package com.dortevex.life;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: process start, launcher, and what the first screen after it shows (the login
 * screen, or home for the account given with -Dlife.user and -Dlife.password).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Start.launch(System.getProperty("life.user"), System.getProperty("life.password"));
		// what the screen loads in the background
		Start.run(1500);
		System.out.println(Start.texts());
	}
}
