/*
 * Static helpers that turn millisecond timestamps into display strings in the default time zone:
 * two fixed date patterns and an elapsed-time label whose units come from string resources.
 */
package com.dortevex.life.customer;

import android.content.Context;

import com.dortevex.life.R;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class CustomerTimeUtil {

	public static String formatTime(long timeStamp) {
		Date nowTime = new Date(timeStamp);
		SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		return sdFormatter.format(nowTime);
	}

	public static String formatTimeMDHM(long timeStamp) {
		Date nowTime = new Date(timeStamp);
		SimpleDateFormat sdFormatter = new SimpleDateFormat("MM.dd HH:mm");
		return sdFormatter.format(nowTime);
	}

	/**
	 * Formats both times to whole seconds and parses them back, dropping milliseconds, then splits
	 * the difference into days, hours and minutes and reports total hours plus minutes. For
	 * example, 1 day 2 h 5 min gives 26 hours 5 minutes, and 1 day 0 h 30 min gives 24 hours 30
	 * minutes. Under one hour, or when dealedtime precedes claimtime, the result is "1" plus the
	 * minute unit. A parse error returns an empty string.
	 */
	public static String timeDifference(Context context, long claimtime, long dealedtime) {
		String time = "";
		SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			java.util.Date d1 = df.parse(sdFormatter.format(new Date(dealedtime)));
			java.util.Date d2 = df.parse(sdFormatter.format(new Date(claimtime)));
			long diff = d1.getTime() - d2.getTime();
			long days = diff / (1000 * 60 * 60 * 24);
			long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
			long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);

			if(hours>0){
				if(days>0){
					time =Long.toString(days*24+hours)+context.getString(R.string.customer_hour)+Long.toString(minutes)+context.getString(R.string.customer_minute);
				}else {
					time =Long.toString(hours)+context.getString(R.string.customer_hour)+Long.toString(minutes)+context.getString(R.string.customer_minute);

				}
			}else {
				if(days>0){
					time =Long.toString(days*24)+context.getString(R.string.customer_hour)+Long.toString(minutes)+context.getString(R.string.customer_minute);
				}else {
					time ="1"+context.getString(R.string.customer_minute);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
}
