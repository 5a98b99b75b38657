/*
 * Runs tasks on one shared cached thread pool, which reuses idle threads and starts new ones when
 * all are busy.
 */
package com.dortevex.life.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Runs work on a pool of background threads. */
public class Async {
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Async");
			// Daemon threads do not keep the JVM from exiting.
			t.setDaemon(true);
			return t;
		}
	});

	public static void run(Runnable runnable) {
		sExecutor.execute(runnable);
	}
}
