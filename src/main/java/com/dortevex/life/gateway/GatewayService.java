/*
 * Gives a "Gateway"-named IoTService that the provider loads for a jid over a connection to read
 * its "items" list. delete sends a single item marked crud "delete" through update(). Item pairs
 * an id with a type, and equality uses both fields.
 */
package com.dortevex.life.gateway;

import android.os.Bundle;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class GatewayService extends IoTService {
	public static final String NAME = "Gateway";
	private int id;
	private int type;
	private boolean open;
	private boolean fire;
	
	public GatewayService(){
		super(NAME);
	}
	
	public GatewayService(String jid){
		super(NAME,jid);
	}
	
	public GatewayService(String jid,XMPPConnection connection){
		super(NAME,jid,connection);
	}

	public GatewayService(IoTService service) {
		super(NAME);
		
	}
	
	/**
	 * The id and type are sent as strings, the same form the provider parses from "items". The
	 * item must be put before update() so that it is included in what is sent.
	 */
	public void delete(Item item){
		Bundle accessory = new Bundle();
		accessory.putString("id", String.valueOf(item.id));
		accessory.putString("type", String.valueOf(item.type));
		accessory.putString("crud", "delete");
		put("item", accessory);
		update();
	}
	
	public static class Item {
		private int id;
		private int type;

		public long getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * Two items are equal only when both id and type match.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof Item))
				return false;
			Item item = (Item) o;
			if (!(item.id != id || item.type != type))
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			int result = id ^ (id >>> 32);
			result = result + (type ^ (type >>> 32));
			return result;
		}
	}
}
