package cn.com.dortevex.www.baidumap;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

/**
 * Sets up the Baidu map SDK once for the process, with the application context.
 */
public class BaiduService {

	public static void initialize(Application application) {
		SDKInitializer.initialize(application);
	}
}
