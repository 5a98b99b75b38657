/*
 * Lists nearby Wi-Fi networks from a scan, leaving out those for which DeviceUtil.isNewDevice is
 * true. When a network is tapped, its SSID is saved to User and the screen goes back. Pulling down
 * rescans on a background thread and replaces the list contents.
 */
package com.dortevex.life.config;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.user.User;

import java.util.ArrayList;
import java.util.List;

public class WiFiListActivity extends NavigationBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_list);
		
		final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
		// The first list is built synchronously on the UI thread from getScanResult.
		final ArrayAdapter<ScanResult> adapter = new ArrayAdapter<ScanResult>(this, android.R.layout.simple_list_item_1, getScanResult()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row is inflated anew and shows only the network's SSID, in black.
				convertView = LayoutInflater.from(WiFiListActivity.this).inflate(android.R.layout.simple_list_item_1, null);
				TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
				textView1.setTextColor(Color.BLACK);
				ScanResult item = getItem(position);
				textView1.setText(item.SSID);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
				ScanResult item = (ScanResult) listView.getAdapter().getItem(position);
				User user = User.get(WiFiListActivity.this);
				// Saved under the key that ConfigWiFiActivity.ssid() reads in the access-point
				// case.
				user.setString("com.dortevex.EXTRA_SSID", item.SSID);
				onBackPressed();
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				AsyncTask<Void, Void, List<ScanResult>> task = new AsyncTask<Void, Void, List<ScanResult>>() {

					@Override
					protected List<ScanResult> doInBackground(Void... params) {
						return getScanResult();
					}
					
					protected void onPostExecute(List<ScanResult> result) {
						// Stops the refresh indicator. Then clear and addAll replace the rows and
						// notify the list.
						listView.onRefreshComplete();
						adapter.clear();
						adapter.addAll(result);
					};
				};
				
				task.execute();
			}
		});
	}
	
	private List<ScanResult> getScanResult() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// startScan only requests a scan, and getScanResults returns the latest results available,
		// so a refresh may still show the previous scan.
		wifiManager.startScan();
		List<ScanResult> list = wifiManager.getScanResults();
		List<ScanResult> wifiList = new ArrayList<ScanResult>();
		for(ScanResult result: list) {
			// Entries are filtered by SSID, so every network that isNewDevice flags is dropped
			// from the list.
			if(! DeviceUtil.isNewDevice(result.SSID)) {
				wifiList.add(result);
			}
		}
		
		return wifiList;
	}
}
