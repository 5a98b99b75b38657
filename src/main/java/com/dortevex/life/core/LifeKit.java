package com.dortevex.life.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.iot.Firmwares;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Async;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.UUID;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smack.util.stringencoder.Base64UrlSafeEncoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64Encoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64UrlSafeEncoder;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.iqversion.provider.VersionProvider;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jxmpp.util.XmppStringUtils;

/**
 * Static entry point that owns the one shared XMPP connection. Call initialize before login so the
 * stanza providers are registered and a Context is stored for the keep-alive service.
 */
public final class LifeKit {
	/** 静态的版本 */
	private static final String VERSION = "0.6.0";
	private static final int FIXED_DELAY_TIME = 1;
	private static final int REPLY_TIMEOUT = 10000;
	private static String sHost = "203.0.113.10";
	private static int sPort = 5222;
	private static String sServiceName = "life.example";
	private static String sResource = "mobile";
	/**
	 * Non-null only after a login has fully succeeded. Cleared by disconnect and by a failed login
	 * or connection attempt.
	 */
	private static XMPPConnection sConnection;
	/**
	 * Chooses the login resource. When true, each session uses its own stream id; when false,
	 * every session uses sResource.
	 */
	private static boolean isMultable = true;
	private static boolean isInit = false;
	private static Context sContext;
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whatever thread calls
	 * these methods.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	private static SmackDebuggerFactory androidDebuggerFactory = new SmackDebuggerFactory() {

		@Override
		public SmackDebugger create(XMPPConnection conn, Writer writer, Reader reader) throws IllegalArgumentException {
			return new AndroidDebugger(conn, writer, reader);
		}
	};

	/**
	 * 初始化
	 * 
	 * @param context 上下文
	 * @param host the host 连接IP地址
	 * @param port the port 连接端口
	 * @param serviceName the serviceName 服务器名称
	 * @param multable the multable 是否支持多地登录
	 */
	public static void initialize(Context context, String host, int port, String serviceName, boolean multable) {
		// startKeepAlive and logout need this context. Without initialize they throw inside their
		// own try blocks, and logout then falls back to disconnect.
		sContext = context;
		sHost = host;
		sPort = port;
		sServiceName = serviceName;
		isMultable = multable;
		initialize(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context the context 上下文
	 */
	private static void initialize(Context context) {
		// Reply timeout in milliseconds (10000 = 10 s). It also bounds the wait in
		// nextResultOrThrow in resetUser.
		SmackConfiguration.setDefaultPacketReplyTimeout(REPLY_TIMEOUT);
		SmackConfiguration.setDebuggerFactory(androidDebuggerFactory);
		SmackConfiguration.setDefaultHostnameVerifier(new StrictHostnameVerifier());
		Base64.setEncoder(AndroidBase64Encoder.getInstance());
		Base64UrlSafeEncoder.setEncoder(AndroidBase64UrlSafeEncoder.getInstance());
		// Fixed delay in seconds between automatic reconnection attempts.
		ReconnectionManager.setDefaultFixedDelay(FIXED_DELAY_TIME);
		// Must run before getInstanceFor(...).setEnabled in login and disconnect.
		ServerPingWithAlarmManager.onCreate(context);

		// Providers must be registered before a connection receives these IQs, which is why
		// initialize has to come before login.
		ProviderManager.addIQProvider("query", "jabber:iq:version", new VersionProvider());

		// The same element and namespace are registered both as an IQ and as a stanza extension.
		ProviderManager.addIQProvider("set", "urn:xmpp:iot:control", new IoTService.Provider());
		ProviderManager.addExtensionProvider("set", "urn:xmpp:iot:control", new IoTService.ExtensionProvider());

		ProviderManager.addIQProvider("query", "urn:xmpp:client:version:1", new ClientVersion.Provider());
		ProviderManager.addIQProvider("query", "urn:xmpp:device:relationship", new DeviceFriend.Provider());
		ProviderManager.addIQProvider("query", "urn:xmpp:device:allow", new DeviceAllow.Provider());
		ProviderManager.addIQProvider("query", "urn:xmpp:iot:tigger", new DeviceTigger.Provider());
		ProviderManager.addIQProvider("query", "urn:xmpp:iot:firmware", new Firmwares.Provider());
		ProviderManager.addIQProvider("token", "urn:xmpp:iot:videogo", new com.dortevex.life.videogo.VideogoToken.Provider());
		isInit = true;
	}

	/**
	 * Sets the debug.
	 * 
	 * @param debug the new debug
	 */
	public static void setDebug(boolean debug) {
		SmackConfiguration.DEBUG = debug;
	}

	/**
	 * Checks if is debug.
	 * 
	 * @return true, if is debug
	 */
	public static boolean isDebug() {
		return SmackConfiguration.DEBUG;
	}

	/**
	 * Checks if is inits the.
	 * 
	 * @return true, if is inits the
	 */
	public static boolean isInit() {
		return isInit;
	}

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Gets the connection.
	 * 
	 * @return the connection
	 */
	public static XMPPConnection getConnection() {
		return sConnection;
	}

	/**
	 * Gets the host.
	 * 
	 * @return the host
	 */
	public static String getHost() {
		return sHost;
	}

	/**
	 * Gets the port.
	 * 
	 * @return the port
	 */
	public static int getPort() {
		return sPort;
	}

	/**
	 * Gets the service name.
	 * 
	 * @return the service name
	 */
	public static String getServiceName() {
		return sServiceName;
	}

	/**
	 * Checks if is alive.
	 * 
	 * @return true, if is alive
	 */
	public static boolean isAlive() {
		return sConnection != null;
	}

	/**
	 * Start keep alive.
	 */
	private static void startKeepAlive() {
		try {
			Intent intent = new Intent("com.dortevex.life.intent.KEEP_ALIVE");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setPackage(sContext.getPackageName());
			sContext.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logout.
	 */
	public static void logout() {
		try {
			Intent intent = new Intent("com.dortevex.life.intent.KEEP_ALIVE");
			intent.setPackage(sContext.getPackageName());
			// stopService returns true only if a running service was stopped. Its onDestroy then
			// calls disconnect, so this method calls it directly only otherwise.
			if (!sContext.stopService(intent)) {
				disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			disconnect();
		}
	}

	/**
	 * 登录
	 * 
	 * @param context 上下文
	 * @param username the username 用户名
	 * @param password the password 密码
	 * @param listener the listener 监听
	 */
	public static void login(final Context context, String username, String password, final OnLoginListener listener) {
		login(context, username, password, sHost, sPort, sServiceName, listener);
	}

	/**
	 * 登录
	 * 
	 * @param context 上下文
	 * @param username the username 用户名
	 * @param password the password 密码
	 * @param host the host 连接IP地址
	 * @param port the port 连接端口
	 * @param serviceName the serviceName 服务器名称
	 * @param listener the listener 监听
	 */
	public static void login(final Context context, final String username, final String password, String host, int port,
			String serviceName, final OnLoginListener listener) {
		// These overwrite the stored server, so later register and resetUser calls without a host
		// use the server of the last login.
		sHost = host;
		sPort = port;
		sServiceName = serviceName;
		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
		builder.setHost(host);
		builder.setPort(port);
		builder.setServiceName(serviceName);
		builder.setResource(sResource);
		builder.setSendPresence(true);
		// The username is escaped so characters not allowed in a JID local part can be used. The
		// login call below must apply the same escaping.
		builder.setUsernameAndPassword(XmppStringUtils.escapeLocalpart(username), password);
		builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		// This unregisters DIGEST-MD5 globally, so it applies to every connection made afterwards,
		// not only this one.
		SASLAuthentication.unregisterSASLMechanism(SASLDigestMD5Mechanism.class.getName());
		final XMPPTCPConnection connection = new XMPPTCPConnection(builder.build());
		Async.run(new Runnable() {
			public void run() {
				try {
					connection.connect();
					// With multable off, every session logs in with the same resource and
					// therefore the same full JID.
					connection.login(XmppStringUtils.escapeLocalpart(username), password, isMultable ? connection.getStreamId() : sResource );

					ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
					ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(true);
					User user = User.get(context);
					user.setUsername(username);
					user.setPassword(password);
					// Published only after connect, login and storing the credentials, so isAlive
					// stays false while the login is in progress.
					sConnection = connection;
					// Must follow the assignment above, because LifeService.onCreate stops itself
					// when LifeKit.getConnection() is null.
					startKeepAlive();
					mHandler.post(new Runnable() {
						public void run() {
							listener.logined();
						}
					});

				} catch (final Exception e) {
					// Clears sConnection even if it held a connection from an earlier successful
					// login.
					connection.disconnect();
					sConnection = null;
					mHandler.post(new Runnable() {
						public void run() {
							listener.failure(e);
						}
					});
				}
			}
		});

	}

	/**
	 * Connection.
	 * 
	 * @param username the username
	 * @param password the password
	 * @param listener the listener
	 */
	private static void connection(final String username, final String password, final OnLoginListener listener) {
		// Reuses the stored connection instead of building a new one. It reports success only once
		// the roster has loaded, not right after login.
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}

		final AbstractXMPPConnection connection = (AbstractXMPPConnection) sConnection;
		if (connection == null) {
			throw new IllegalArgumentException("connection cannot be null");
		}
		Async.run(new Runnable() {
			public void run() {
				try {
					connection.connect();
					connection.login(XmppStringUtils.escapeLocalpart(username), password, isMultable ? connection.getStreamId() : sResource);

					ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
					ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(true);
					Roster roster = Roster.getInstanceFor(connection);
					roster.addRosterLoadedListener(new RosterLoadedListener() {
						public void onRosterLoaded(Roster roster) {
							// Removes itself so one call produces at most one logined callback.
							roster.removeRosterLoadedListener(this);
							mHandler.post(new Runnable() {
								public void run() {
									listener.logined();
								}
							});

						}
					});

				} catch (final Exception e) {
					connection.disconnect();
					sConnection = null;
					mHandler.post(new Runnable() {
						public void run() {
							listener.failure(e);
						}
					});
				}
			}
		});
	}

	/**
	 * Reconnect.
	 */
	public static void reconnect() {
		final AbstractXMPPConnection connection = (AbstractXMPPConnection) sConnection;
		if (connection != null) {
			Async.run(new Runnable() {
				public void run() {
					// Acts only on a connection that has lost either the socket or its
					// authentication. login() with no arguments reuses the credentials given to
					// the builder. Errors are printed and no caller is told.
					if (!connection.isConnected() || !connection.isAuthenticated()) {
						try {
							if (!connection.isConnected()) {
								connection.connect();
							}
							if (!connection.isAuthenticated()) {
								connection.login();
							}
						} catch (SmackException e) {
							e.printStackTrace(System.err);
						} catch (IOException e) {
							e.printStackTrace(System.err);
						} catch (XMPPException e) {
							e.printStackTrace(System.err);
						}
					}
				}
			});
		}
	}

	/**
	 * Disconnect.
	 */
	public static void disconnect() {
		AbstractXMPPConnection connection = (AbstractXMPPConnection) sConnection;
		if (connection != null) {
			// Cleared first so isAlive turns false before teardown. Reconnection is disabled
			// before disconnect so the manager does not bring the connection back up.
			sConnection = null;
			ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
			ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(false);
			connection.disconnect();
		}
	}

	/**
	 * 注册
	 * 
	 * @param username the username 用户名
	 * @param password the password 密码
	 * @param registerListener the register listener 监听
	 */
	public static void register(final String username, final String password,
			final OnRegisterListener registerListener) {
		register(username, password, sHost, sPort, sServiceName, registerListener);
	}

	/**
	 * 注册
	 * 
	 * @param username the username 用户名
	 * @param password the password 密码
	 * @param host the host 连接IP地址
	 * @param port the port 连接端口
	 * @param serviceName the serviceName 服务器名称
	 * @param listener the listener 监听
	 */
	public static void register(final String username, final String password, String host, int port,
			String serviceName, final OnRegisterListener listener) {

		// A throwaway connection with no credentials. It is never stored in sConnection and does
		// not affect the logged-in session.
		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
		builder.setHost(host);
		builder.setPort(port);
		builder.setServiceName(serviceName);
		builder.setResource(sResource);
		builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

		final XMPPTCPConnection connection = new XMPPTCPConnection(builder.build());
		Async.run(new Runnable() {
			public void run() {
				try {
					connection.connect();
					AccountManager accountManager = AccountManager.getInstance(connection);
					accountManager.createAccount(username, password);
					// Disconnection used for registration
					connection.disconnect();
					mHandler.post(new Runnable() {
						public void run() {
							listener.registed();
						}
					});
				} catch (final Exception e) {
					connection.disconnect();
					mHandler.post(new Runnable() {
						public void run() {
							listener.registedFail(e);
						}
					});
				}
			}
		});

	}

	/**
	 * 重置用户
	 * 
	 * @param username the username 用户名
	 * @param password the password 密码
	 * @param registerListener the register listener 监听
	 */
	public static void resetUser(final String username, final String password,
			final OnResetUserListener registerListener) {

		resetUser(username, password, sHost, sPort, sServiceName, registerListener);
	}

	/**
	 * 重置用户
	 * 
	 * @param username the username 用户名
	 * @param password the password 密码
	 * @param host the host 连接IP地址
	 * @param port the port 连接端口
	 * @param serviceName the serviceName 服务器名称
	 * @param listener the listener 监听
	 */
	public static void resetUser(final String username, final String password, String host, int port,
			String serviceName, final OnResetUserListener listener) {

		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
		builder.setHost(host);
		builder.setPort(port);
		builder.setServiceName(serviceName);
		builder.setResource(sResource);
		builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

		final XMPPTCPConnection connection = new XMPPTCPConnection(builder.build());
		Async.run(new Runnable() {
			public void run() {
				try {
					connection.connect();
					AccountReset accountReset = new AccountReset(username, password, "phoneNumber");
					// A random stanza id lets StanzaIdFilter match only the reply to this request.
					accountReset.setStanzaId(UUID.randomUUID().toString());
					PacketCollector packetCollector = connection.createPacketCollectorAndSend(new StanzaIdFilter(
							accountReset.getStanzaId()), accountReset);
					// Throws if the server returns an error or nothing arrives within the reply
					// timeout, so reseted is called only on a result reply.
					packetCollector.nextResultOrThrow();
					connection.disconnect();
					mHandler.post(new Runnable() {
						public void run() {
							listener.reseted();
						}
					});
				} catch (final Exception e) {
					connection.disconnect();
					mHandler.post(new Runnable() {
						public void run() {
							listener.resetedFail(e);
						}
					});
				}

			}
		});
	}

	/**
	 * 移除设备
	 * 
	 * @param jid the jid
	 * @param callback the callback
	 */
	public static void removeDevice(final String jid, final Callback callback) {
		// With no connection, neither callback is invoked.
		Async.run(new Runnable() {
			public void run() {

				if (LifeKit.getConnection() != null) {
					Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
					try {
						roster.removeEntry(roster.getEntry(jid));
						post(callback, null);
					} catch (Exception e) {
						post(callback, e);
					}
				}
			}
		});
	}

	/** Runs the callback on the main thread: onSuccess when e is null, else onFailure. */
	private static void post(final Callback callback, final Exception e) {
		mHandler.post(new Runnable() {
			public void run() {
				if (e == null) {
					callback.onSuccess();
				} else {
					callback.onFailure(e);
				}
			}
		});
	}

	/**
	 * 添加设备（未实现，不做任何操作）
	 * 
	 * @param jid the jid
	 * @param callback the callback
	 */
	public static void addDevice(String jid, Callback callback) {
	}

	/**
	 * 设备变更分组
	 * 
	 * @param jid the jid
	 * @param group the group
	 * @param callback the callback
	 */
	public static void changeGroup(final String jid, final String group, final Callback callback) {
		Async.run(new Runnable() {
			public void run() {
				try {
					Roster roster = Roster.getInstanceFor(sConnection);
					// getEntry returns null for an unknown jid. The resulting NullPointerException
					// is caught and reported as failure.
					RosterEntry entry = roster.getEntry(jid);
					// Re-sends the item with only this one group, so it ends up in no other group.
					roster.createEntry(jid, entry.getName(), new String[] { group });
					post(callback, null);
				} catch (Exception e) {
					post(callback, e);
				}
			}
		});
	}

	/**
	 * 设备命名
	 * 
	 * @param jid the jid
	 * @param name the name
	 * @param callback the callback
	 */
	public static void changeDeviceName(final String jid, final String name, final Callback callback) {
		Async.run(new Runnable() {
			public void run() {
				try {
					Roster roster = Roster.getInstanceFor(sConnection);
					// An unknown jid yields null here; the exception is caught and reported
					// through failure.
					roster.getEntry(jid).setName(name);
					post(callback, null);
				} catch (Exception e) {
					post(callback, e);
				}
			}
		});
	}

	/**
	 * OnLoginListener 登录监听器
	 * 
	 */
	public interface OnLoginListener {

		/**
		 * Logined.
		 */
		void logined();

		/**
		 * Failure.
		 * 
		 * @param e the e
		 */
		void failure(Exception e);
	}

	/**
	 * OnRegisterListener 注册监听器
	 * 
	 */
	public interface OnRegisterListener {

		/**
		 * Registed.
		 */
		void registed();

		/**
		 * Registed fail.
		 * 
		 * @param e the e
		 */
		void registedFail(Exception e);
	}

	/**
	 * OnResetUserListener 重置用户监听器
	 * 
	 */
	public interface OnResetUserListener {

		/**
		 * Reseted.
		 */
		void reseted();

		/**
		 * Reseted fail.
		 * 
		 * @param e the e
		 */
		void resetedFail(Exception e);
	}
}
