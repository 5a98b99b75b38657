/*
 * Describes the device-side "timer" service and the timer entry it carries. update(Item) copies an
 * Item's fields into a Bundle stored under "item" and then calls the inherited update() to push
 * it. Item holds a time of day in seconds, a repeat bit mask, a timestamp, an action string and an
 * enable flag. It also formats that time for 24-hour and 12-hour display.
 */
package com.dortevex.life.timer;

import android.os.Bundle;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class TimerService extends IoTService {
	public static final String NAME = "timer";

	public TimerService() {
		super(NAME);
	}

	public TimerService(String jid) {
		super(NAME, jid);
	}

	public TimerService(String jid, XMPPConnection connection) {
		super(NAME, jid, connection);
	}

	public void update(Item item) {
		Bundle b = new Bundle();
		b.putLong("timestamp", item.getTimestamp());
		b.putInt("time", item.getTime());
		b.putInt("repeat", item.getRepeat());
		b.putString("action", item.getAction());
		b.putBoolean("enable", item.isEnable());
		// The "type" key is left out entirely when no type is set, so receivers see it only for
		// typed updates such as remove.
		if (item.getType() != null) {
			b.putString("type", item.getType().toString());
		}
		// The bundle is put before update() runs, so the pushed state includes this entry.
		put("item", b);
		update();
	}

	public static enum ItemType {
		remove
	}

	public static class Item {
		private long id;
		private int time;
		private int repeat;
		private long timestamp;
		private String action;
		private boolean enable;
		private ItemType type;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public int getRepeat() {
			return repeat;
		}

		public void setRepeat(int repeat) {
			this.repeat = repeat;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public ItemType getType() {
			return type;
		}

		public void setType(ItemType type) {
			this.type = type;
		}

		public int getTime() {
			return time;
		}

		public String get24TimeString() {
			// time counts seconds, so 45300 gives h = 12 and m = 35, formatted "12:35"; single
			// digits get a leading zero, so 3900 gives "01:05".
			int h = time / 60 / 60;
			int m = time / 60 % 60;
			StringBuffer buffer = new StringBuffer();
			if (h > 9) {
				buffer.append(h);
			} else {
				buffer.append("0" + h);
			}
			buffer.append(":");
			if (m > 9) {
				buffer.append(m);
			} else {
				buffer.append("0" + m);
			}
			return buffer.toString();
		}

		/**
		 * Noon or later counts as PM, so 43200 seconds gives h = 12 and returns true.
		 */
		public boolean isPM() {
			int h = time / 60 / 60;
			return h >= 12;
		}

		public String get12TimeString() {
			int h = time / 60 / 60;
			int m = time / 60 % 60;
			StringBuffer buffer = new StringBuffer();
			// Only hours above 12 are shifted, so 50400 (14 h) gives "2:00" while 43200 stays
			// "12:00"; the hour is never zero-padded here.
			if (h > 12) {
				buffer.append(h - 12);
			} else {
				buffer.append(h);
			}
			buffer.append(":");
			if (m > 9) {
				buffer.append(m);
			} else {
				buffer.append("0" + m);
			}
			return buffer.toString();
		}

		public void setTime(int time) {
			this.time = time;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Item)) {
				return false;
			}
			Item item = (Item) o;
			if (timestamp != item.timestamp) {
				return false;
			}
			if (!action.equals(item.action)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Folds the 64-bit timestamp into 32 bits by xoring its high and low halves, then
			// mixes in the action, matching the fields equals compares.
			int result = (int) (timestamp ^ (timestamp >>> 32));
			result = 31 * result + action.hashCode();
			return result;
		}
	}
}
