/*
 * Links device presence on every XMPP connection to the hooks of one device-family provider.
 * onCreate hooks connection creation and watches the devices table; each new connection gets
 * lifecycle, roster and IoT message listeners. A device's model comes from its devices row or the
 * static setModel map: with no model it waits in mPending until the table changes, a model outside
 * getSupportModel is ignored, and for a supported one mOnline turns repeated available or
 * unavailable presences into single online and offline calls, while status changes are passed on
 * every time.
 */
package com.dortevex.life.core;

import android.database.ContentObserver;
import android.database.Cursor;

import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

/**
 * Base of the per-family providers. It calls the hooks for the devices whose model (devices.model,
 * else the setModel map) is in getSupportModel().
 */
public abstract class DeviceServiceProvider extends BaseContentProvider {
	/**
	 * Shared by all provider instances and keyed by bare jid; a model in the devices row wins over
	 * the one here.
	 */
	private static final Map<String, String> sModels = new ConcurrentHashMap<String, String>();
	/**
	 * Only message stanzas carrying an IoTService extension reach sendDeviceMessage.
	 */
	private static final StanzaFilter MESSAGE_FILTER = new AndFilter(StanzaTypeFilter.MESSAGE,
			new StanzaExtensionFilter(IoTService.ELEMENT_NAME, IoTService.NAMESPACE));
	/** vCards (vcard-temp) that devices answer with. */
	protected static final StanzaFilter VCARD_PACKET_FILTER = new StanzaTypeFilter(VCard.class);
	/** Supported devices reported online and not offline since. */
	private final Set<String> mOnline = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** Available devices whose row had no model yet; looked at again when the devices table changes. */
	private final Map<String, XMPPConnection> mPending = new ConcurrentHashMap<String, XMPPConnection>();
	/** Presences are handled one at a time, so a device's latest presence is the one handled last. */
	private static final Object PRESENCE_LOCK = new Object();

	/** Model of an RF child, which never announces one. */
	public static void setModel(String jid, String model) {
		sModels.put(XmppStringUtils.parseBareJid(jid), model);
	}

	public abstract List<String> getSupportModel();

	public String getString(int resId) {
		return getContext().getString(resId);
	}

	@Override
	public boolean onCreate() {
		super.onCreate();
		// Removing first means the registry holds this listener at most once.
		XMPPConnectionRegistry.removeConnectionCreationListener(mConnectionCreationListener);
		XMPPConnectionRegistry.addConnectionCreationListener(mConnectionCreationListener);
		// Descendants are included, so a write notified on any row Uri of the devices table also
		// wakes mDevicesObserver.
		getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
		return true;
	}

	protected void onConnectedServer(XMPPConnection connection) {
	}

	protected void onAuthedServer(XMPPConnection connection) {
	}

	protected void onDisconnectedServer(XMPPConnection connection) {
	}

	/** Roster items added, those of the roster's first load included. */
	protected void onEntriesAdded(XMPPConnection connection, Collection<String> addresses) {
	}

	protected void onDeviceOnline(XMPPConnection connection, String bareJid, String model, String version) {
	}

	protected void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
	}

	protected void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
	}

	protected void sendDeviceMessage(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
	}

	/** {model, version} of a device, or null while its model is unknown. */
	private String[] info(String bareJid) {
		// Starts from the setModel value; the version comes only from the row.
		String[] info = { sModels.get(bareJid), null };
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, new String[] { DeviceMetaData.MODEL, DeviceMetaData.VERSION },
				DeviceMetaData.JID + "=?", new String[] { bareJid }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// A null model column keeps the setModel value, so a device whose row has no model
				// can still resolve.
				info[0] = c.isNull(0) ? info[0] : c.getString(0);
				info[1] = c.getString(1);
			}
			c.close();
		}
		// A device with no model in either place is unknown rather than unsupported;
		// handlePresence parks it.
		return info[0] == null ? null : info;
	}

	private boolean isSupport(String model) {
		for (String supported : getSupportModel()) {
			if (supported.equalsIgnoreCase(model)) {
				return true;
			}
		}
		return false;
	}

	private void onPresence(XMPPConnection connection, Presence presence) {
		synchronized (PRESENCE_LOCK) {
			handlePresence(connection, presence);
		}
	}

	private void handlePresence(XMPPConnection connection, Presence presence) {
		String bareJid = XmppStringUtils.parseBareJid(presence.getFrom());
		String[] info = info(bareJid);
		// Only available presences are parked; an unavailable presence for an unknown device is
		// dropped, and a later available one replaces the parked connection.
		if (info == null) {
			if (presence.isAvailable()) {
				mPending.put(bareJid, connection);
			}
			return;
		}
		if (!isSupport(info[0])) {
			return;
		}
		if (!presence.isAvailable()) {
			// The offline hook fires only when the device was online, so repeated unavailable
			// presences call it once.
			if (mOnline.remove(bareJid)) {
				onDeviceOffline(connection, bareJid, info[0], info[1]);
			}
			return;
		}
		// Set.add returns false for a device already online, so onDeviceOnline runs once per
		// online period while the status hook below runs on each available presence.
		if (mOnline.add(bareJid)) {
			onDeviceOnline(connection, bareJid, info[0], info[1]);
		}
		IoTService service = presence.getExtension(IoTService.ELEMENT_NAME, IoTService.NAMESPACE);
		if (service != null) {
			onDeviceStatusChange(connection, bareJid, service, info[0], info[1]);
		}
	}

	private final ContentObserver mDevicesObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			// Same lock as onPresence, so a parked device is never handled at the same time as a
			// new presence for it.
			synchronized (PRESENCE_LOCK) {
				// A ConcurrentHashMap key set may be changed while it is iterated; devices still
				// without a model stay parked.
				for (String bareJid : mPending.keySet()) {
					// The entry is removed only once the model is known; if another thread took it
					// first, remove gives null and the device is skipped here.
					XMPPConnection connection = info(bareJid) == null ? null : mPending.remove(bareJid);
					if (connection != null) {
						// The roster's current presence is used rather than the parked one, so the
						// device is handled in its latest state.
						handlePresence(connection, Roster.getInstanceFor(connection).getPresence(bareJid));
					}
				}
			}
		}
	};

	private final ConnectionCreationListener mConnectionCreationListener = new ConnectionCreationListener() {
		@Override
		public void connectionCreated(final XMPPConnection connection) {
			// Only connections created after onCreate get these listeners.
			connection.addConnectionListener(new AbstractConnectionListener() {
				@Override
				public void connected(XMPPConnection connection) {
					onConnectedServer(connection);
				}

				@Override
				public void authenticated(XMPPConnection connection, boolean resumed) {
					onAuthedServer(connection);
				}

				@Override
				public void connectionClosed() {
					// After a close every device counts as offline without onDeviceOffline calls;
					// after a reconnect its next available presence calls onDeviceOnline again.
					mOnline.clear();
					onDisconnectedServer(connection);
				}

				@Override
				public void connectionClosedOnError(Exception e) {
					// A close on error is handled like a normal close.
					connectionClosed();
				}
			});
			Roster.getInstanceFor(connection).addRosterListener(new RosterListener() {
				@Override
				public void entriesAdded(Collection<String> addresses) {
					// Only additions reach the subclass; updates and deletions are dropped.
					onEntriesAdded(connection, addresses);
				}

				@Override
				public void entriesUpdated(Collection<String> addresses) {
				}

				@Override
				public void entriesDeleted(Collection<String> addresses) {
				}

				@Override
				public void presenceChanged(Presence presence) {
					onPresence(connection, presence);
				}
			});
			connection.addAsyncStanzaListener(new StanzaListener() {
				@Override
				public void processPacket(Stanza packet) {
					String bareJid = XmppStringUtils.parseBareJid(packet.getFrom());
					String[] info = info(bareJid);
					if (info != null && isSupport(info[0])) {
						// MESSAGE_FILTER lets only messages with this extension through, so the
						// cast gets an IoTService; unlike presences, this runs without
						// PRESENCE_LOCK.
						sendDeviceMessage(connection, bareJid, (IoTService) packet.getExtension(IoTService.ELEMENT_NAME, IoTService.NAMESPACE), info[0], info[1]);
					}
				}
			}, MESSAGE_FILTER);
		}
	};
}
