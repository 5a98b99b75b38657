package com.dortevex.smart.config;

/**
 * One smart-config engine; start() blocks until the run ends or stop() is called.
 */
public interface ISmartConfig {
	void start();

	void stop();

	boolean isRunning();
}
