/*
 * Builds and sends every HTTP request the app makes to one backend, as a set of static methods
 * that share state. initialize stores the application context and host, getHttpClient lazily
 * creates one shared asynchronous client, and each request method builds a URL from BASE_HOST,
 * adds either form fields or path segments, and POSTs through that client. Results arrive only
 * through the caller's JsonHttpResponseHandler, so no request method returns data.
 * getSyncHttpClient offers a blocking client with the same Authorization handling.
 * getDefaultSchemeRegistry builds a socket scheme registry that trusts a certificate bundled in
 * the app's assets.
 */
package com.dortevex.life.api;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.AllowAllHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * All state is static, so every caller in the process shares one host, one context, one set of
 * credentials and one pair of clients.
 */
public class WebService {
	/**
	 * Not final so that initialize can replace it; requests made before initialize use this
	 * default.
	 */
	private static String BASE_HOST = "http://api.vendor.example";
	/**
	 * The registry uses this one port for both the http and the https scheme.
	 */
	private static final int BASE_PORT = 8080;
	/**
	 * A static final initializer runs once at class load, so this keeps the default host even
	 * after initialize changes BASE_HOST.
	 */
	private static final String BASE_URL = BASE_HOST + "/afterservice";

	/**
	 * Application context, set only by initialize; it is passed to every post call and used to
	 * open the certificate asset.
	 */
	private static Context mContext;
	private static AsyncHttpClient mHttpClient;
	private static SyncHttpClient mSyncHttpClient;
	private static String mUsername, mPassword;
	/**
	 * Sent verbatim as the Authorization header value; while it is null the getters leave the
	 * client's headers alone.
	 */
	private static String mAccessToken;

	/**
	 * Must be called before any request method, because the first getHttpClient call reads assets
	 * through mContext and would throw a NullPointerException if it were unset.
	 */
	public static void initialize(Application context, String host) {
		mContext = context;
		// The scheme is always prefixed here, so host should be a bare host name; the RF device
		// methods append ":9090", which would give a malformed URL if host already carried a port.
		BASE_HOST = "http://" + host;
	}

	
	
	/**
	 * Only holds the values in memory for later reads through the two getters; none of the request
	 * methods in this class read them.
	 */
	public static void setUser(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	public static String getUserName() {
		return mUsername;
	}
	
	public static String getPassword() {
		return mPassword;
	}
	
	public static AsyncHttpClient getHttpClient() {
		// The client is created on the first call and reused afterwards, so logging and headers
		// set on it apply to every later request.
		if (mHttpClient == null) {
			// The registry build opens an asset through mContext, which is why initialize has to
			// run first.
			getDefaultSchemeRegistry();
			mHttpClient = new AsyncHttpClient();
			mHttpClient.setLoggingEnabled(true);
		}
		if (mAccessToken != null) {
			// Removing before adding leaves exactly one Authorization header even when the token
			// changes between calls, because addHeader alone would stack duplicates.
			mHttpClient.removeHeader("Authorization");
			mHttpClient.addHeader("Authorization", mAccessToken);
		}
		return mHttpClient;
	}

	/**
	 * This is a separate instance from the asynchronous client, so a token change reaches it only
	 * when this getter is called again.
	 */
	public static SyncHttpClient getSyncHttpClient() {
		if (mSyncHttpClient == null) {
			getDefaultSchemeRegistry();
			mSyncHttpClient = new SyncHttpClient();
			mSyncHttpClient.setLoggingEnabled(true);
		}

		if (mAccessToken != null) {
			mSyncHttpClient.removeHeader("Authorization");
			mSyncHttpClient.addHeader("Authorization", mAccessToken);
		}
		return mSyncHttpClient;
	}
	
	@SuppressWarnings("deprecation")
	public static SchemeRegistry getDefaultSchemeRegistry() {
		// Every step below can fail with a checked exception, and each one is caught at the end of
		// the method.
		AssetManager assets = mContext.getAssets();
		try {
			InputStream ins = assets.open("kingsun.cer");
			CertificateFactory cerFactory = CertificateFactory
					.getInstance("X.509");
			// Parses one X.509 certificate from the asset stream; a file holding anything else
			// throws CertificateException.
			Certificate cer = cerFactory.generateCertificate(ins);
			// Asks the BC provider by name for a PKCS12 store, so NoSuchProviderException is
			// thrown when that provider is not installed.
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			// Loading with a null stream creates an empty store, and the store must be loaded
			// before setCertificateEntry, which otherwise throws KeyStoreException.
			keyStore.load(null, null);
			// The store holds this single trusted entry, so the socket factory built from it
			// accepts server chains that lead to this certificate.
			keyStore.setCertificateEntry("trust", cer);
			ins.close();
			// The SSLSocketFactory(KeyStore) constructor treats the store as its truststore, and
			// it can throw the key-management exceptions caught below.
			SSLSocketFactory socketFactory = new SSLSocketFactory(keyStore);
			socketFactory.setHostnameVerifier(new AllowAllHostnameVerifier());
			SchemeRegistry mSchemeRegistry = new SchemeRegistry();
			// Both schemes are registered on BASE_PORT, so a URL naming either scheme without a
			// port goes to 8080.
			mSchemeRegistry
					.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), BASE_PORT));
			mSchemeRegistry.register(new Scheme("https", socketFactory,
					BASE_PORT));
			return mSchemeRegistry;

		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught exceptions has been printed, so callers get null
		// rather than a registry and must check for it.
		return null;
	}

	/**
	 * Makes a value fit for a URL path segment rather than a form field; String.valueOf turns a
	 * null argument into the text "null" before encoding.
	 */
	private static String encodeSegment(String value) {
		try {
			// URLEncoder writes spaces as '+' (form style), so they are rewritten as %20; a
			// literal '+' has already become %2B and is left alone, so "a+b c" becomes
			// "a%2Bb%20c".
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this raw-value fallback is
			// not reached in practice.
			return value;
		}
	}
	

	/**
	 * 		
	 获取验证码
	 * @param userName 手机号码
	 * @param callback
	 */
	public static void getCode(String userName, JsonHttpResponseHandler callback){
		AsyncHttpClient httpClient = getHttpClient();
		// The user name goes into the path unencoded, and the request carries no body.
		String url = BASE_HOST+"/core/verify/jdsmart/"+ userName;
		httpClient.post(mContext, url, null, callback);
	}
	
	
	public static void register(String userName, String password,
			String usertype, JsonHttpResponseHandler callback) {
		AsyncHttpClient httpClient = getHttpClient();
		// Sent as form fields, so the library encodes the values and the URL stays fixed.
		RequestParams params = new RequestParams();
		params.add("username", userName);
		params.add("password", password);
		params.add("type", usertype);
		String url = BASE_HOST+"/jdsmart/user/register";
		httpClient.post(mContext, url, params, callback);
	}

	public static void getUserType(String userName, JsonHttpResponseHandler callback) {
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		String url = BASE_HOST+"/jdsmart/user/type";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 		查询用户信息
	 * @param userName 用户名
	 * @param callback 回调
	 */
	public static void getUsetInfo(String userName, JsonHttpResponseHandler callback){
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		// Uses the /afterservice prefix, while register and getUserType use /jdsmart on the same
		// host.
		String url = BASE_HOST+"/afterservice/userbaseinfo/load";
		httpClient.post(mContext, url, params, callback);
	}

	/**
	 * 	修改用户信息
	 * @param userName 用户名
	 * @param name 名稱
	 * @param cellphone 手機
	 * @param province 省
	 * @param city 市
	 * @param district 縣區
	 * @param town 鎮
	 * @param village 村
	 * @param street 街道
	 * @param no 門牌
	 * @param community 小区
	 * @param building 楼号
	 * @param unit 單元
	 * @param room 房間號
	 * @param address 地址
	 * @param type 用戶類型
	 * @param longitude 經度
	 * @param latitude 緯度
	 * @param idCard 身份證
	 * @param callback 回调
	 */
	public static void upDataUserInfo(String userName, String name, String cellphone, String province, String city, String district, String town, String village, String street, String no, String community, String building, String unit, String room, String housenumber, String address, String type, String longitude, String latitude, String idCard, JsonHttpResponseHandler callback){
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		params.add("name", name);
		// The cellphone argument is sent under the key "mobile", and idCard is sent as "idcard"
		// further down.
		params.add("mobile", cellphone);
		params.add("province", province);
		params.add("city", city);
		params.add("district", district);
		params.add("town", town);
		params.add("village", village);
		params.add("street", street);
		params.add("no", no);
		params.add("community", community);
		params.add("building", building);
		params.add("unit", unit);
		params.add("room", room);
		// housenumber is a separate field sent next to room, even though the doc comment above
		// does not list it.
		params.add("housenumber", housenumber);
		params.add("address", address);
		params.add("type", type);
		params.add("longitude", longitude);
		params.add("latitude", latitude);
		params.add("idcard", idCard);
		
		String url = BASE_HOST+"/afterservice/userbaseinfo/supply";
		httpClient.post(mContext, url, params, callback);
	}
	
	
	/**
	 * 		提交服务申请
	 * @param cellphone
	 * @param type
	 * @param mobile
	 * @param name
	 * @param addr
	 * @param question
	 * @param callback
	 */
	public static void aggleCustomer(String cellphone,String type, String mobile, String name, String addr,String question, JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		// The cellphone argument is what the server receives as "username"; the separate mobile
		// argument goes under "mobile".
		params.add("username", cellphone);
		params.add("type", type);
		params.add("name", name);
		params.add("address", addr);
		params.add("question", question);
		params.add("mobile", mobile);
		String url = BASE_HOST+"/afterservice/normal/apply";
		httpClient.post(mContext, url, params, callback);
	}
	
	
	public static void queryApplyInfo(String userName ,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		// Same form as queryHistory; only the endpoint differs, and it returns open applications
		// rather than past ones.
		String url = BASE_HOST+"/afterservice/normal/applying";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 服务历史
	 * @param userName
	 * @param callback
	 */
	public static void queryHistory(String userName ,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		String url = BASE_HOST+"/afterservice/normal/history";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 	
	 取消申请
	 * @param userName
	 * @param callback
	 */
	public static void cancelApply(String userName,String processinstanceId ,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		// The key is spelled "processInstanceId" with a capital I, whatever the casing of the Java
		// argument.
		params.add("processInstanceId", processinstanceId);
		String url = BASE_HOST+"/afterservice/normal/cancel";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 	
	 查询申请工单
	 * @param callback
	 */
	public static void queryAggly(String setterName,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		// Technician endpoints under /setter identify the user through "setterUsername", while
		// customer endpoints under /normal use "username".
		params.add("setterUsername", setterName);
		String url = BASE_HOST+"/afterservice/setter/canclaim";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 	登记工单
	 * @param setterName
	 * @param processinstanceid
	 * @param callback
	 */
	public static void signAggly(String setterName,String processinstanceid,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("setterUsername", setterName);
		params.add("processInstanceId", processinstanceid);
		// Claims the process instance for the named technician; querySignAggly then lists the
		// instances that technician has claimed.
		String url = BASE_HOST+"/afterservice/setter/claim";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 	
	 查询维修员登记的工单
	 * @param setterName
	 * @param callback
	 */
	public static void querySignAggly(String setterName,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("setterUsername", setterName);
		String url = BASE_HOST+"/afterservice/setter/claimed";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 		
	 维修员上报处理结果
	 * @param callback
	 */
	public static void submitTask(String processinstanceid,String dealprocess,String cost,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		// Only the process instance is sent, with no user field; dealprocess and cost are passed
		// through as given text.
		params.add("processInstanceId", processinstanceid);
		params.add("dealprocess",dealprocess);
		params.add("cost",cost);
		String url = BASE_HOST+"/afterservice/setter/deal";
		httpClient.post(mContext, url, params, callback);
	}
	
	public static void pay(String userName,String processinstanceid ,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		params.add("processInstanceId", processinstanceid);
		// Sends only the user and the process instance; no amount is included in this call.
		String url = BASE_HOST+"/afterservice/normal/pay";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 	维修員历史服务
	 * @param userName
	 * @param callback
	 */
	public static void querySetterHistory(String userName ,JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("setterUsername", userName);
		String url = BASE_HOST+"/afterservice/setter/dealed";
		httpClient.post(mContext, url, params, callback);
	}
	
	
	
	
	
	
	public static void comment(String userName,String processinstanceid, String comment,String star, JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		params.add("processInstanceId", processinstanceid);
		params.add("comment", comment);
		// The star rating travels as a string under "commentstar"; any numeric range is left to
		// the server.
		params.add("commentstar", star);
		String url = BASE_HOST+"/afterservice/normal/comment";
		httpClient.post(mContext, url, params, callback);
	}
	
	
	public static void getAlipayInfo(String userid, String orname, String des,
			String total_fee, JsonHttpResponseHandler callback) {
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userid);
		// A fixed prefix is joined to orname, so the order name the server receives always starts
		// with that prefix.
		params.add("name", "jdsmartAfterService-"+orname);
		params.add("desc", des);
		// total_fee is sent as "price" here, while getWeixinPayInfo sends its amount as
		// "totalfee".
		params.add("price", total_fee);
		String url = BASE_HOST+"/jdsmart/alipay/getorder";
		httpClient.post(mContext, url, params, callback);
	}
	
	
	public static void getWeixinPayInfo(String userid, String total_fee, String orderName,
			JsonHttpResponseHandler callback) {
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userid);
		params.add("totalfee", total_fee);
		// The order name gets the same fixed prefix as in getAlipayInfo, but it is sent under
		// "subject".
		params.add("subject", "jdsmartAfterService-"+orderName);
		String url = BASE_HOST+"/jdsmart/tenpay/getorder";
		httpClient.post(mContext, url, params, callback);
	}
	
	/**
	 * 更新头像
	 * @param userid 用户名
	 * @param file 头像
	 * @param type 要修改的信息类型
	 * @param handler 回调
	 */
	public static void upDataPhone(String userid, File file, String type, JsonHttpResponseHandler handler) {
		try {
			AsyncHttpClient httpClient = getHttpClient();
			RequestParams params = new RequestParams();
			params.add("username", userid);
			// type serves as both the multipart field name and the URL segment below, so both must
			// agree with what the server expects; put throws FileNotFoundException when the file
			// does not exist.
			params.put(type, file);
			String url = BASE_HOST+"/jdsmart/userbaseinfo/"+ type +"/modify";
			httpClient.post(mContext, url, params, handler);
		} catch (Exception e) {
			e.printStackTrace();
			// Routes any exception into the handler's normal failure path, with status 0, no
			// headers and an empty body, so callers only ever see outcomes through their callback.
			handler.sendFailureMessage(0, null, new byte[0], e);
		}
		
		
	}
	
	
	/**
	 * 鉴权
	 * @param userid 用户
	 * @param idcard 身份证
	 * @param realname 真实姓名
	 * @param callback 回调
	 */
	public static void authIdCard(String userid, String idcard, String realname,
			JsonHttpResponseHandler callback) {
		AsyncHttpClient httpClient = getHttpClient();
		// The user id stays raw while the two free-text values are encoded, because they can hold
		// spaces or non-ASCII characters that cannot appear bare in a path.
		String url = BASE_HOST+"/appuser/useridcard/auth/" + userid + "/"
				+ encodeSegment(idcard) + "/" + encodeSegment(realname);
		httpClient.post(mContext, url, null, callback);

	}
	
	
	public static void queryRFDevice(String cmodel, String cmac, JsonHttpResponseHandler callback){
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("cmodel", cmodel);
		params.add("cmac", cmac);
		// This group of gateway calls goes to port 9090 on the same host, rather than to the
		// host's default port.
		String url = BASE_HOST+":9090/plugins/thirdparty/service/gateway/child/load";
		httpClient.post(mContext, url, params, callback);
	}
	public static void addRFDevice(String userName, String udid, String alias, JsonHttpResponseHandler callback){
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		params.add("cudid", udid);
		params.add("nickname", alias);
		String url = BASE_HOST+":9090/plugins/thirdparty/service/gateway/child/bind";
		httpClient.post(mContext, url, params, callback);
	}
	
	public static void sendControl(String userName, String udid, String status, JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		params.add("cudid", udid);
		// The status string is sent unchanged under "cstatuses"; its format is whatever the server
		// expects.
		params.add("cstatuses", status);
		String url = BASE_HOST+":9090/plugins/thirdparty/service/gateway/child/control";
		httpClient.post(mContext, url, params, callback);
	}
	public static void removeRFDevice(String userName, String udid, JsonHttpResponseHandler callback){
		
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		params.add("cudid", udid);
		String url = BASE_HOST+":9090/plugins/thirdparty/service/gateway/child/unbind";
		httpClient.post(mContext, url, params, callback);
	}
	
	public static void queryGatewayRFDevice(String gudid, String userName,JsonHttpResponseHandler callback){
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		params.add("username", userName);
		params.add("gudid", gudid);
		String url = BASE_HOST+":9090/plugins/thirdparty/service/gateway/child/list";
		httpClient.post(mContext, url, params, callback);
	}
	
	public static void getRFChildStatus(String childUdid, JsonHttpResponseHandler callback){
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		// The key is plural but receives a single string, so several ids would have to be joined
		// by the caller.
		params.add("cudids", childUdid);
		String url = BASE_HOST+":9090/plugins/thirdparty/service/gateway/child/status";
		httpClient.post(mContext, url, params, callback);
	}
	
	public static void getChildStatus(String udid, JsonHttpResponseHandler callback){
		AsyncHttpClient httpClient = getHttpClient();
		RequestParams params = new RequestParams();
		// Uses the device status endpoint and "udids", rather than the child endpoint and "cudids"
		// used by getRFChildStatus.
		params.add("udids", udid);
		String url = BASE_HOST+":9090/plugins/thirdparty/service/device/status";
		httpClient.post(mContext, url, params, callback);
	}
	
	
	public static void getParkinglockCode(String pudid, String userId, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		// Each parking-lock call carries all of its arguments as path segments and sends no body,
		// so an argument holding '/' would shift the segments that follow it.
		String url = BASE_HOST+"/jdsmart/parkinglock/vercode/send/" + pudid
				+ "/" + userId;

		httpClient.post(mContext, url, null, handler);
	}

	public static void getParkinglockPassword(String pudid, String vcode,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		// getParkinglockCode has the server send a code, and this call sends that code back with
		// the lock id to obtain the password.
		String url = BASE_HOST+"/jdsmart/parkinglock/password/get/" + pudid
				+ "/" + vcode;
		httpClient.post(mContext, url, null, handler);
	}

	public static void updataOpenParkinglockSuccess(String sid,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/share/use/" + sid;
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void updataParkinglockAddress(String sid, String username, String lockname, String longitude, String latitude, String address,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		// Only lockname and address are encoded; the coordinates go in as given, so a value such
		// as "116.4" keeps its dot.
		String url = BASE_HOST+"/jdsmart/parkinglock/bind/" + sid + "/" + username + "/" 
				+ encodeSegment(lockname) + "/" + longitude + "/" + latitude + "/"+ encodeSegment(address);
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void removeParkinglock(String sid, String username,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/unbind/" + sid+"/"+username;
		httpClient.post(mContext, url, null, handler);
	}

	public static void addParkinglockShare(String sid, String useridMaster,
			String useridVisitor, String stime, String etime,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		// The times are inserted without encoding, so they must not contain spaces or slashes.
		String url = BASE_HOST+"/jdsmart/parkinglock/share/add/" + sid + "/"
				+ useridMaster + "/" + useridVisitor + "/" + stime + "/"
				+ etime;
		httpClient.post(mContext, url, null, handler);
	}

	public static void changeParkinglockShareStatus(String sid, String status,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/share/status/" + sid + "/"
				+ status;
		httpClient.post(mContext, url, null, handler);
	}

	public static void changeParkinglockNumber(String sid, String phone,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/share/num/" + sid + "/" + phone;
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void changeParkinglockShare(String sid, String stime, String etime, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/share/set/"+sid+"/"+stime+"/"+etime;
		httpClient.post(mContext, url, null, handler);
	}

	public static void removeParkinglockShare(String sid,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/share/remove/" + sid;
		httpClient.post(mContext, url, null, handler);
	}

	public static void getFromShare(String username,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/share/list/formaster/" + username;
		httpClient.post(mContext, url, null, handler);
	}

	public static void getToShare(String username,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/share/list/forguest/" + username;
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void addSOS(String pudid, String sosname, String sosnumber, String cellphone, String useName,
			String address,JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		// The path order differs from the parameter order: lock id, cellphone, address, SOS name,
		// SOS number, then user name, with the last four encoded.
		String url = BASE_HOST+"/jdsmart/parkinglock/sos/add/" + pudid + "/" + cellphone + "/" + encodeSegment(address) + "/" + encodeSegment(sosname) + "/" + encodeSegment(sosnumber) + "/" + encodeSegment(useName);
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void deleteSOS(String sosid, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/sos/remove/" + sosid;
		httpClient.post(mContext, url, null, handler);
	}

	public static void querySOS(String pudid,JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/sos/list/" + pudid;
		httpClient.post(mContext, url, null, handler);
	}
	
	
	public static void sendSOS(String userid, String path, String pudid, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		// path is inserted raw between two slashes, and the URL ends with a trailing slash.
		String url = BASE_HOST+"/jdsmart/parkinglock/sos/send/" + userid + "/" + path
				+ "/" + pudid +"/";
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void queryShare(String userid, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/mix/list/" + userid ;
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void updataPhoneholderUser(String pudid, String userid, String rolename, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/relationship/add/" + pudid + "/" + userid + "/" + rolename ;
		// Writes the full request URL to the error log before the request is sent.
		Log.e("上报地址", "上报地址="+ url);
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void queryPhoneholderUser(String pudid, String useridMaster, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/relationship/list/" + pudid + "/" + useridMaster ;
		httpClient.post(mContext, url, null, handler);
	}
	public static void removePhoneholderUser(String rsid, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/relationship/remove/" + rsid ;
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void queryRelationPhoneholder(String rsid, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/jdsmart/parkinglock/relationship/load/" + rsid ;
		httpClient.post(mContext, url, null, handler);
	}
	
	//语音
	public static void bindVoice(String userid, String vsn, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		// The voice endpoints sit under /core, like getCode, rather than under the parking-lock or
		// after-service prefixes.
		String url = BASE_HOST+"/core/uservoice/set/" + userid + "/" + vsn ;
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void removeVoice(String userid, String vsn, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/core/uservoice/remove/" + userid + "/" + vsn ;
		httpClient.post(mContext, url, null, handler);
	}
	
	public static void queryVoice(String userid, JsonHttpResponseHandler handler) {
		AsyncHttpClient httpClient = getHttpClient();
		String url = BASE_HOST+"/core/uservoice/load/" + userid ;
		httpClient.post(mContext, url, null, handler);
	}
}
