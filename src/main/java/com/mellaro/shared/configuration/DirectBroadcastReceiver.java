/*
 * Sets up a Wi-Fi Direct connection to a device with help from a BLEClient. connectToWiFiDirect
 * shows a dialog and creates the client. When the client reports a connection, DiscoverTask calls
 * startWiFiDirect and begins peer discovery. Each peers-changed broadcast looks for a peer whose
 * name equals the client's p2p_ssid. Once one is found, ConnectTask requests a P2P connection with
 * the client's PIN, and a connected broadcast then drops the client and dismisses the dialog.
 */
package com.mellaro.shared.configuration;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.dialog.WiFiDirectDialog;

public class DirectBroadcastReceiver extends BroadcastReceiver implements WifiP2pManager.ChannelListener, OnBLEClientListener {
	/**
	 * Set by the constructor and never cleared here, so a second construction throws for the life
	 * of the process.
	 */
	static private DirectBroadcastReceiver _globalReceiver;
	private Context mContext;
	private WifiP2pManager mManager;
	private WifiP2pManager.Channel mChannel;
	/**
	 * True from a peer match until the connection succeeds, reset runs or a connect request fails.
	 * While true it blocks repeated connect attempts and enables the connection-changed handling.
	 */
	private boolean mConnecting = false;
	private String localMac = null;
	private String connectingBssid = null;
	private BLEClient client = null;

	public static DirectBroadcastReceiver DefaultBroadcastReceiver() {
		return _globalReceiver;
	}

	/**
	 * Throws a plain Exception if an instance already exists. Channel callbacks arrive on the main
	 * looper, and the initial connection info is only logged.
	 */
	public DirectBroadcastReceiver(Context context) throws Exception {
		super();
		if (_globalReceiver != null) {
			throw new Exception();
		}
		_globalReceiver = this;
		mContext = context;
		mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		mChannel = mManager.initialize(context, context.getMainLooper(), this);
		mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
			@Override
			public void onConnectionInfoAvailable(WifiP2pInfo info) {
				Log.d("", info.toString());
			}
		});
	}

	public IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		return filter;
	}

	@Override
	public void onChannelDisconnected() {

	}

	/**
	 * Detaches this receiver from the client before disconnecting it and ignores any exception.
	 * The finally block clears client even when disconnect throws. The dialog is left as it is.
	 */
	public void reset() {
		try {
			if (client != null) {
				client.removeListener(this);
				client.disconnect();
			}

		} catch (Exception e) {
		} finally {
			client = null;
		}
		mConnecting = false;
	}

	/**
	 * The state and this-device cases read their extras but act on neither. Only peer and
	 * connection changes drive the flow.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			return;
		}
		switch (action) {
			case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
				intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				break;
			case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
				WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				break;
			case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
				// Without fine location permission the peers broadcast is ignored; this is the
				// same check CheckPermissions makes.
				if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				mManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
					@Override
					public void onPeersAvailable(WifiP2pDeviceList peers) {
						WifiP2pDevice p = null;
						for (WifiP2pDevice device : peers.getDeviceList()) {
							// With no client the callback returns at the first peer. An empty list
							// skips the loop, so discovery restarts even then unless a connect is
							// already in progress.
							if (client == null) return;
							Log.d("WifiP2pDevice", device.deviceAddress + " - " + device.deviceName);
							if (TextUtils.equals(device.deviceName, client.p2p_ssid)) {
								p = device;
								break;
							}
						}
						// If no peer matches, discovery restarts with no listener, and the search
						// continues until a later peers broadcast finds the device.
						if (!mConnecting) {
							if (p != null) {
								connectingBssid = p.deviceAddress;
								connectP2PGo();
								mConnecting = true;
							} else {
								mManager.discoverPeers(mChannel, null);
							}
						}
					}
				});
				break;
			case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				// Handled only while connecting. A report that is not yet connected starts another
				// ConnectTask instead of giving up.
				if (mConnecting) {
					if (networkInfo.isConnected()) {
						mManager.stopPeerDiscovery(mChannel, null);
						client.disconnect();
						client = null;
						mConnecting = false;
						updateDialogSuccess();
					} else {
						connectP2PGo();
						mConnecting = true;
					}
				}
				break;
		}
	}

	/**
	 * doInBackground does nothing. The task only moves the dismissal into onPostExecute on the
	 * main thread, and errors while dismissing are ignored.
	 */
	private class UpdateWiFiDirectDialogAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			try {
				if (dlg != null) {
					dlg.dismiss();
					dlg = null;
				}
			} catch (Exception e) {
			}
		}
	}

	private void updateDialogSuccess() {
		if (dlg != null) {
			new UpdateWiFiDirectDialogAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
		// Taken on the main thread, where a connected broadcast may set client to null while this
		// task runs.
		private final BLEClient mClient = client;

		public ConnectTask() {
			super();

		}

		/**
		 * Runs the client's connectWiFiDirect off the main thread, then requests a WPS keypad
		 * connection to the matched peer using the client's PIN. groupOwnerIntent 15 is the top of
		 * the 0 to 15 range, the strongest request for this device to become group owner.
		 */
		@Override
		protected Boolean doInBackground(Void... voids) {
			mClient.connectWiFiDirect();

			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = connectingBssid;
			config.wps.setup = WpsInfo.KEYPAD;
			config.wps.pin = mClient.p2p_pin;
			config.groupOwnerIntent = 15;
			mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
					Log.d("connectP2PGo", "Success");
				}

				@Override
				public void onFailure(int reason) {
					Log.d("connectP2PGo", "" + reason);
					mConnecting = false;
				}
			});
			return null;
		}
	}

	private void connectP2PGo() {
		ConnectTask connectTask = new ConnectTask();
		connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Starts discovery only if startWiFiDirect returns true. Results arrive through the
	 * peers-changed broadcast, so this listener does nothing.
	 */
	private class DiscoverTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean result;
			result = client.startWiFiDirect();
			if (result) {
				mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(int reason) {
					}
				});
			}
			return null;
		}
	}

	WiFiDirectDialog dlg = null;

	/**
	 * The message formats the device title into R.string.connect_ssid, using Setting.getActivity()
	 * as the context. The new client reports back through onConnectionChanged, which starts
	 * discovery.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void connectToWiFiDirect(DeviceInfo dev, FragmentManager fm) {
		dlg = new WiFiDirectDialog();
		dlg.show(fm, "com.mellaro.wifidirect");
		dlg.setMessage(String.format(UiUtils.getString(Setting.getActivity(), R.string.connect_ssid), dev.title));
		client = new BLEClient(dev, mContext, this);
	}

	public boolean CheckPermissions() {
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	/**
	 * Only a report of a new connection does anything; a disconnect is ignored.
	 */
	@Override
	public void onConnectionChanged(boolean connected) {
		if (connected) {
			new DiscoverTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
