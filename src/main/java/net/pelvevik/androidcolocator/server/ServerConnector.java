/*
 * Keeps one secure WebSocket connection to a configured server on its own looper thread, batching
 * scan results and aliases into binary ClientMessages and applying the ServerMessages it receives.
 * Messages posted to the handler go through dispatch into the message queue. sendPending drains
 * that queue at one of several points: at once when radio silence is zero, on the resend timer, on
 * connect, or after a server frame. Ids of a sent batch stay pending until a frame arrives from
 * the server, which removes them from the queue. Server settings are persisted, replayed at
 * startup and passed to listeners as commands on their own handlers, while doze changes and socket
 * closes drive reconnects.
 */
package net.pelvevik.androidcolocator.server;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.neovisionaries.ws.client.HostnameUnverifiedException;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.sensors.MessageReceiver;
import net.pelvevik.androidcolocator.sensors.location.LocationScanner;
import net.pelvevik.androidcolocator.sensors.bluetooth.BluetoothAdvertiser;
import net.pelvevik.androidcolocator.sensors.bluetooth.BluetoothScanner;
import net.pelvevik.androidcolocator.wifi.WifiScanner;
import net.pelvevik.androidcolocator.constants.ActionType;
import net.pelvevik.androidcolocator.constants.Command;
import net.pelvevik.androidcolocator.constants.ConfigKey;
import net.pelvevik.androidcolocator.constants.DebugLog;
import net.pelvevik.androidcolocator.constants.MessageType;
import net.pelvevik.androidcolocator.constants.TimeUtil;
import net.pelvevik.androidcolocator.messaging.AliasMessage;
import net.pelvevik.androidcolocator.messaging.Battery;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.Capability;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.messaging.ServerMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;

import org.altbeacon.beacon.BeaconTransmitter;

/**
 * Works on its own looper, so start() must run before handler, the queue, the scanners or the
 * socket exist; all of them are built in onLooperPrepared.
 */
public final class ServerConnector extends HandlerThread {
	private final Context context;
	final PowerManager powerManager;

	/**
	 * Registered receivers; each gets server commands through its own handler, never by a direct
	 * call.
	 */
	final Set<MessageReceiver> listeners = new HashSet<>();

	/**
	 * Null until read from preferences or assigned by the server; when null, the connect URI
	 * carries no id parameter.
	 */
	public UUID deviceId;

	// Flag if the device was in idle mode at the last check
	private boolean wasDeviceIdle = false;

	// Debugging stats broadcast
	private int messagesSent = 0;

	// True when the connection to the server is in a connected state
	public volatile boolean connected = false;

	// Collect a map of aliases to send to server
	public final Map<String, String> aliases = new HashMap<>();

	/**
	 * One intent is reused for every stats broadcast, so its messagesSent and connected extras
	 * carry over between broadcasts.
	 */
	private final Intent statsIntent = new Intent(ActionType.BROADCAST_ACTION_STATS.toString());

	private Wire serializer;

	/**
	 * Reset to a one second delay after each successful connect and asked to retry after failures
	 * and disconnects.
	 */
	private Reconnector reconnector;
	/**
	 * Replaced on each connect; an older socket is disconnected first.
	 */
	private WebSocket socket;
	private Uri serverUri;
	private MessageQueue messageQueue;

	public Handler handler;

	private LocationScanner locationScanner;
	private BluetoothScanner bluetoothScanner;
	public BluetoothAdvertiser bluetoothAdvertiser;
	private WifiScanner wifiScanner;

	// Interval between batched sends to the server, 0 sends each message immediately
	private Long radioSilenceMillis = 120000L;

	/**
	 * Cached radio status changes, used to only send radio updates when the status has actually
	 * changed.
	 */
	private Boolean hasBle;
	private Boolean canAdvertise;
	private Boolean isBtOn;
	private Boolean hasLocationPermission;
	private Boolean isGpsOn;

	// Battery level is used to determine when to send battery updates
	private int batteryLevel = -1;

	// Ids of current pending messages, read and changed while holding this connector's lock
	private List<Integer> pendingIds = new ArrayList<>();

	/**
	 * Kept only so destroy can unregister it; it stays null below API 23.
	 */
	private BroadcastReceiver idleReceiver;

	/**
	 * Only the context and power manager are set here; everything else waits for the looper
	 * thread.
	 */
	public ServerConnector(final Context context) {
		super("Server_Connector");
		this.context = context;

		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Listed characters are stripped before encoding rather than escaped, so "Galaxy [5]" becomes
	 * "Galaxy5". Because spaces are removed, URLEncoder never turns them into "+". If UTF-8
	 * encoding fails, an empty string is returned.
	 */
	private static String encodeParam(String param) {
		// Rip out vulnerable characters
		char[] vulnerable = new char[]{'\"', '<', '>', '#', '%', '{', '}', '|', '^', '~', '[', ']', '`', ' '};
		for (char aVulnerable : vulnerable) {
			param = param.replace(String.valueOf(aVulnerable), "");
		}
		// Single quotes are dropped as well, beyond the listed characters.
		param = param.replace("'", "");
		String encoded = "";
		try {
			encoded = URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugLog.logError();
		}

		return encoded;
	}

	/**
	 * Builds the wss connection URI from the stored server's host, port and path, with device
	 * details as query parameters. Any scheme in the stored URI is ignored.
	 */
	private URI buildUri(Uri serverUri, UUID id) throws URISyntaxException {
		// Spaces in the model become hyphens before encodeParam runs, so "Pixel 3" is sent as
		// Pixel-3 rather than losing its separator.
		String model = Build.MODEL.replace(" ", "-");
		String version = Integer.toString(Build.VERSION.SDK_INT);
		String osName = "android";

		// Get the unique android device ID
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		StringBuilder parameters = new StringBuilder();
		parameters.append("model=").append(encodeParam(model))
				.append("&os=").append(encodeParam(osName))
				.append("&version=").append(encodeParam(version))
				.append("&androidid=").append(encodeParam(androidId));

		if (id != null) {
			// A UUID string holds only hex digits and hyphens, so it is appended without encoding.
			parameters.append("&id=").append(id);
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, the networkType parameter is left out.
		if (networkInfo != null) {
			parameters.append("&networkType=").append(encodeParam(networkInfo.getTypeName()));
		}

		parameters.append("&libVersion=").append(encodeParam("2.0.4"));

		// A port of -1 from Uri.getPort, meaning none was given, makes java.net.URI leave the port
		// out.
		URI uri = new URI("wss",
				null,
				serverUri.getHost(),
				serverUri.getPort(),
				serverUri.getPath(),
				null,
				null);
		// The seven-argument constructor quotes illegal characters of the path; the query, already
		// encoded, is appended to its string form as it is, so that it is not quoted a second time.
		uri = URI.create(uri.toString() + "?" + parameters);

		return uri;
	}

	/**
	 * Notify all listeners, executing each response from the corresponding handler thread
	 */
	private void notifyListeners(final int what, final Message obj) {
		// A listener whose looper thread has died, or whose handler is missing, is skipped and
		// only logged, so one stopped listener does not block the others.
		for (MessageReceiver listener : listeners) {

			Handler listenerHandler = listener.getHandler();

			android.os.Message callbackMessage = android.os.Message.obtain(listenerHandler, what, obj);

			// Only send messages when the handler thread is alive
			if (listenerHandler == null || (listenerHandler.getLooper() == null ||
					!listenerHandler.getLooper().getThread().isAlive()) ||
					callbackMessage == null) {
				DebugLog.log();
			} else {
				listenerHandler.sendMessage(callbackMessage);
			}
		}
	}

	/**
	 * Each message is queued first. With zero radio silence the queue is drained at once;
	 * otherwise it waits for the resend timer or a connection event.
	 */
	private void dispatch(final android.os.Message message) {
		if (messageQueue != null) {
			messageQueue.enqueue(message);
		} else {
			DebugLog.log();
		}
		if (radioSilenceMillis == 0) {
			sendPending();
		}
	}

	/**
	 * Persists the whole server message so onLooperPrepared can replay it after a restart, then
	 * applies the global and android settings.
	 */
	private void handleServerMessage(final ServerMessage message) {
		if (message != null) {

			SharedPreferences prefs = context.getSharedPreferences(ConfigKey.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			// The message is stored as Base64 text because SharedPreferences keeps strings, and
			// commit writes it before continuing.
			String encoded = Base64.encodeToString(message.toByteArray(), Base64.DEFAULT);
			editor.putString(ConfigKey.STORED_SETTINGS.toString(), encoded);
			editor.commit();

			DebugLog.log();
		}

		if (message.globalSettings != null || message.androidSettings != null) {
			DebugLog.log();
		}

		// An id and a radio silence value are handled as alternatives: radio silence is read only
		// when no id is present.
		if (null != message.globalSettings) {
			if (null != message.globalSettings.id) {
				// The id bytes are read as two big-endian longs, most significant half first,
				// which is the layout UUID(long, long) expects.
				ByteBuffer buffer = ByteBuffer.wrap(message.globalSettings.id.toByteArray());
				UUID newId = new UUID(buffer.getLong(), buffer.getLong());
				DebugLog.log();
				deviceId = newId;

				DebugLog.log();

				// Store the colocator id
				SharedPreferences prefs = context.getSharedPreferences(ConfigKey.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(ConfigKey.COLOCATOR_ID.toString(), newId.toString());
				// apply writes asynchronously, and deviceId is already set in memory for the next
				// buildUri.
				editor.apply();
				// Returning here means android settings in the same message are not applied.
				return;
			} else if (null != message.globalSettings.radioSilence) {
				radioSilenceMillis = message.globalSettings.radioSilence;
				// A zero value leaves the timer unscheduled, so dispatch sends each message as it
				// arrives instead.
				if (radioSilenceMillis != 0) {
					scheduleResend();
				}
			}
		}
		if (null != message.androidSettings) {
			// Each section present is forwarded as a settings command. Each absent one is sent as
			// the matching stop command, so a message without geo settings stops the geo scanner.
			if (null != message.androidSettings.geoSettings) {
				notifyListeners(Command.GEO_SETTINGS_MESSAGE.code, message.androidSettings.geoSettings);
			} else {
				notifyListeners(Command.STOP_GEO.code, null);
			}

			if (null != message.androidSettings.beaconSettings) {
				notifyListeners(Command.BT_SETTINGS_MESSAGE.code, message.androidSettings.beaconSettings);
			} else {
				notifyListeners(Command.STOP_BT.code, null);
			}

			if (null != message.androidSettings.wifiSettings) {
				notifyListeners(Command.WIFI_SETTINGS_MESSAGE.code, message.androidSettings.wifiSettings);
			} else {
				notifyListeners(Command.STOP_WIFI.code, null);
			}
		}
	}

	/**
	 * Clears every pending callback and message on this handler first, so only one resend chain
	 * runs; each run sends and then schedules the next. With 120000 ms, a send happens about every
	 * two minutes.
	 */
	private void scheduleResend() {
		handler.removeCallbacksAndMessages(null);
		if (radioSilenceMillis != 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendPending();
					scheduleResend();
				}
			}, radioSilenceMillis);
		}
	}

	/**
	 * Batches every pending queue entry into one ClientMessage. Battery and capability fields are
	 * added only when they changed since the last send. Ids stay in pendingIds until a frame or a
	 * send error arrives, or this batch does not go out.
	 */
	private synchronized void sendPending() {
		// Checking readiness may itself connect or schedule a reconnect, and it runs while holding
		// this connector's lock.
		if (isConnectionReady()) {
			List<LocationMessage> locationMessages = new ArrayList<>();
			List<Bluetooth> bluetoothMessages = new ArrayList<>();
			List<IBeacon> ibeaconMessages = new ArrayList<>();
			List<WifiMessage> wifiMessages = new ArrayList<>();
			List<AliasMessage> aliasMessages = new ArrayList<>();

			Map<Integer, android.os.Message> pendingMap = messageQueue.getPendingMessages();

			if (!pendingMap.isEmpty()) {
				for (Map.Entry<Integer, android.os.Message> message : pendingMap.entrySet()) {
					try {
						android.os.Message pendingMessage = message.getValue();
						if (pendingMessage != null) {
							// An unknown code throws IllegalArgumentException before the id is
							// added, so such an entry is logged and never marked pending. Types
							// that reach the default branch are still marked pending.
							MessageType type = MessageType.fromCode(pendingMessage.what);

							switch (type) {
								case LOCATION:
									locationMessages.add((LocationMessage) pendingMessage.obj);
									break;
								case BLUETOOTH:
									bluetoothMessages.add((Bluetooth) pendingMessage.obj);
									break;
								case IBEACON:
									ibeaconMessages.add((IBeacon) pendingMessage.obj);
									break;
								case WIFI:
									wifiMessages.add((WifiMessage) pendingMessage.obj);
									break;
								case ALIAS:
									aliasMessages.add((AliasMessage) pendingMessage.obj);
									break;
								default:
									break;
							}
							pendingIds.add(message.getKey());
						}
					} catch (IllegalArgumentException e) {
						DebugLog.logError();
					}
				}

				ClientMessage.Builder clientMessage = new ClientMessage.Builder();

				// Lists and sent time are set only when at least one entry was batched. A message
				// with only battery or capability changes still gets a sent time from the battery
				// branch.
				if (locationMessages.size() + bluetoothMessages.size() + ibeaconMessages.size() +
						wifiMessages.size() + aliasMessages.size() > 0) {
					clientMessage.locationMessage(locationMessages)
							.bluetoothMessage(bluetoothMessages)
							.ibeaconMessage(ibeaconMessages)
							.wifiMessage(wifiMessages)
							.alias(aliasMessages)
							.sentTime(TimeUtil.currentTime(context));
				}

				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// Registering a null receiver for battery changes returns the last sticky battery
				// intent without subscribing. A level equal to the previous one adds nothing, and
				// the -1 start value makes the first reading count as a change.
				Intent batteryStatus = context.registerReceiver(null, ifilter);
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				if (level != batteryLevel) {
					batteryLevel = level;
					clientMessage.battery(new Battery.Builder()
							.battery(batteryLevel)
							.build())
							.sentTime(TimeUtil.currentTime(context));
				}

				// Check for available bluetooth and Location functions
				boolean newHasBle = context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE);
				boolean newCanAdvertise = BeaconTransmitter.checkTransmissionSupported(context) == BeaconTransmitter.SUPPORTED;
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				boolean newIsBtOn = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

				boolean newHasLocationPermission =
						ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
								== PackageManager.PERMISSION_GRANTED &&
								ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
										== PackageManager.PERMISSION_GRANTED;

				LocationManager locationManager =
						(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				boolean newIsGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// The cached values start as null, so the first batch always carries a capability
				// message; later batches carry one only when any of the five checks differs.
				if (null == hasBle || hasBle != newHasBle ||
						null == canAdvertise || canAdvertise != newCanAdvertise ||
						null == isBtOn || isBtOn != newIsBtOn ||
						null == hasLocationPermission || hasLocationPermission != newHasLocationPermission ||
						null == isGpsOn || isGpsOn != newIsGpsOn) {

					hasBle = newHasBle;
					canAdvertise = newCanAdvertise;
					isBtOn = newIsBtOn;
					hasLocationPermission = newHasLocationPermission;
					isGpsOn = newIsGpsOn;

					Capability capabilityMessage = new Capability.Builder()
							.hasBle(hasBle)
							.canAdvertise(canAdvertise)
							.isBTOn(isBtOn)
							.hasLocationPermission(hasLocationPermission)
							.isGPSOn(isGpsOn)
							.build();

					clientMessage.capability(capabilityMessage);
				}

				Message sendMessage = clientMessage.build();

				// Readiness is checked again because the capability and battery checks above take
				// time and the socket may have closed meanwhile.
				if (isConnectionReady() && sendMessage != null) {
					try {
						if (CoLocator.isDebugging()) {
							messagesSent++;
							statsIntent.putExtra("messagesSent", messagesSent);
							context.sendBroadcast(statsIntent);
						}
						DebugLog.log();
						// The library queues the frame for its writing thread. The batch's ids
						// stay pending until onFrame or onSendError.
						socket.sendBinary(sendMessage.toByteArray());
					} catch (Exception e) {
						DebugLog.logError();
						// A failed send is queued again as a CLIENT entry, which is not sent; the
						// batch's ids are forgotten, so its entries go again with the next batch.
						messageQueue.enqueue(android.os.Message.obtain(handler, MessageType.CLIENT.code, sendMessage));
						pendingIds.clear();
					}
				} else if (sendMessage != null) {
					DebugLog.log();
					// The built message is queued as a CLIENT entry, and the batch's ids are
					// dropped so those entries stay queued for the next attempt.
					messageQueue.enqueue(android.os.Message.obtain(handler, MessageType.CLIENT.code, sendMessage));
					pendingIds.clear();
				}
			}
		}
	}

	/**
	 * Tracks doze changes from API 23. Entering idle marks the connection down, and leaving it
	 * reconnects at once. A missing socket triggers a connect. Whenever the result is false, a
	 * reconnect is scheduled unless one already is.
	 */
	private boolean isConnectionReady() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean isDeviceIdleMode = powerManager.isDeviceIdleMode();
			if (wasDeviceIdle != isDeviceIdleMode) {
				wasDeviceIdle = isDeviceIdleMode;
				if (wasDeviceIdle) {
					connected = false;
				} else {
					connect();
				}
			}
		}

		if (null == socket) {
			DebugLog.log();
			connected = false;
			connect();
		} else if (!socket.isOpen()) {
			DebugLog.log();
			connected = false;
		}

		if (!connected) {
			if (!reconnector.scheduled) {
				reconnector.scheduleReconnect();
			}
		}

		return connected;
	}

	final void connect() {
		boolean success = true;
		try {

			try {
				// Asks Google Play services to update the security provider before TLS is used. If
				// that fails, it is only logged and the connect goes on with the existing
				// provider.
				ProviderInstaller.installIfNeeded(context);

			} catch (GooglePlayServicesRepairableException e) {
				DebugLog.log();

			} catch (GooglePlayServicesNotAvailableException e) {
				DebugLog.log();
			}

			DebugLog.log();
			URI uri = buildUri(serverUri, deviceId);

			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			// Null managers and random source make the context use the platform's default key
			// managers, trust managers and SecureRandom.
			sslContext.init(null, null, null);

			WebSocketFactory factory = new WebSocketFactory();
			factory.setSSLContext(sslContext);
			factory.setVerifyHostname(true);
			// An earlier socket, still open after doze, is closed without its listener, so that
			// its close does not mark the new connection down.
			if (socket != null) {
				socket.clearListeners();
				socket.disconnect();
			}
			socket = factory.createSocket(uri);

			SocketListener listener = new SocketListener();
			socket.addListener(listener);
			try {

				// This blocks until the handshake ends; onConnected runs from the listener.
				socket.connect();

				// A success resets the backoff state, so the next failure starts again from a one
				// second delay.
				reconnector.cancel();
				reconnector.delayMillis = 1000;
				reconnector.retryTask = null;
				reconnector.backingOff = false;
			} catch (OpeningHandshakeException e) {
				// A violation against the WebSocket protocol was detected
				// during the opening handshake.
				success = false;

				DebugLog.logError();
			} catch (HostnameUnverifiedException e) {
				// The certificate of the peer does not match the expected hostname.
				success = false;

				DebugLog.logError();
			} catch (WebSocketException e) {
				// Failed to establish a WebSocket connection.
				success = false;

				DebugLog.logError();
			}

			// Only handshake and connection failures schedule a retry here. URI, TLS-setup and IO
			// errors below are logged, and retry is left to isConnectionReady or the reconnector.
			if (!success) {
				reconnector.scheduleReconnect();
			}
		} catch (URISyntaxException e) {
			DebugLog.logError();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			DebugLog.logError();
		} catch (IOException e) {
			DebugLog.logError();
		}
	}

	/**
	 * Entries with a null key or value are skipped. Each remaining alias is dispatched as its own
	 * queue entry, so it is sent with the next batch.
	 */
	public final void sendAliases(final Map<String, String> aliases) {
		for (Map.Entry<String, String> alias : aliases.entrySet()) {
			if (alias.getKey() == null || alias.getValue() == null) {
				continue;
			}
			AliasMessage message = new AliasMessage.Builder().key(alias.getKey())
					.value(alias.getValue()).build();

			dispatch(android.os.Message.obtain(handler, MessageType.ALIAS.code, message));
		}
	}

	public final void addListener(final MessageReceiver listener) {
		listeners.add(listener);
	}

	/**
	 * Stops reconnecting, closes the socket, quits this looper and drops the doze receiver, then
	 * stops the scanners. The wifi scanner's receiver is dropped and its own looper is also quit.
	 */
	public final void destroy() {
		// Reconnects are cancelled before the socket is closed, so the close does not start a new
		// connect.
		if (reconnector != null) {
			reconnector.cancel();
		}

		if (socket != null) {
			socket.disconnect();
		}

		if (handler != null && handler.getLooper() != null) {
			handler.getLooper().quit();
		}

		if (idleReceiver != null) {
			context.unregisterReceiver(idleReceiver);
		}

		if (locationScanner != null) {
			locationScanner.stop();
		}

		if (bluetoothScanner != null) {
			bluetoothScanner.stop();
		}

		if (null != bluetoothAdvertiser) {
			DebugLog.log();
			bluetoothAdvertiser.stop();
		}

		if (null != wifiScanner) {
			DebugLog.log();
			wifiScanner.stop();
			// The wifi scanner is unregistered as a broadcast receiver, and its looper is quit so
			// its thread can end.
			context.unregisterReceiver(wifiScanner);
			if (wifiScanner.handler != null && wifiScanner.handler.getLooper() != null) {
				wifiScanner.handler.getLooper().quit();
			}
		}
	}

	@Override
	protected final void onLooperPrepared() {
		DebugLog.log();
		locationScanner = new LocationScanner(context, this);
		bluetoothScanner = new BluetoothScanner(context, this);
		wifiScanner = new WifiScanner(context, this);

		// The wifi scanner runs on its own thread, apart from this looper.
		Thread wifiScannerThread = new Thread(wifiScanner);
		wifiScannerThread.setName("Colocator_WIFI");
		wifiScannerThread.start();

		// Every message posted to this handler goes through dispatch into the queue, including
		// those from the scanners.
		handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(android.os.Message message) {
				dispatch(message);
			}
		};

		SharedPreferences prefs = context.getSharedPreferences(ConfigKey.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
		String colocatorId = prefs.getString(ConfigKey.COLOCATOR_ID.toString(), "");
		String storedSettings = prefs.getString(ConfigKey.STORED_SETTINGS.toString(), null);

		serializer = new Wire();
		if (storedSettings != null) {
			try {
				byte[] newMessage = Base64.decode(storedSettings, Base64.DEFAULT);
				ServerMessage decoded = serializer.parseFrom(newMessage, ServerMessage.class);
				handleServerMessage(decoded);
			} catch (Exception e) {
				DebugLog.logError();
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			IntentFilter deviceFilter = new IntentFilter();
			deviceFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
			// The receiver may be called on the main thread; it posts its work to this looper so
			// connected and the queue are read on the connector's thread.
			context.registerReceiver(idleReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!powerManager.isDeviceIdleMode()) {
							DebugLog.log();
							handler.post(
									new Runnable() {
										public void run() {
											if (!connected) {
												DebugLog.log();
												// A CONNECT entry is queued only when leaving idle
												// while disconnected.
												messageQueue.enqueue(android.os.Message.obtain(handler,
														MessageType.CONNECT.code));
											}
										}
									}
							);
						}
					}
				}
			}, deviceFilter);
		}

		// An empty stored id means none is known, so deviceId stays null.
		deviceId = colocatorId.isEmpty() ? null : UUID.fromString(colocatorId);
		DebugLog.log();
		serverUri = Uri.parse(prefs.getString(ConfigKey.URI.toString(), ""));

		messageQueue = new MessageQueue(context, handler);

		reconnector = new Reconnector(this, context);

		connect();
	}

	private final class SocketListener extends WebSocketAdapter {

		@Override
		public final void onBinaryMessage(final WebSocket websocket, final byte[] binary) {
			try {
				// An unreadable frame is only logged, and the current settings remain.
				ServerMessage message = serializer.parseFrom(binary, ServerMessage.class);
				handleServerMessage(message);
			} catch (IOException e) {
				DebugLog.logError();
			}
		}

		@Override
		public final void onConnected(final WebSocket websocket, Map<String, List<String>> headers) {
			DebugLog.log();
			if (CoLocator.isDebugging()) {
				DebugLog.log();
				statsIntent.putExtra("connected", "true");
				context.sendBroadcast(statsIntent);
			}

			// Listeners hear ONLINE only on a change from disconnected, not on every reconnect
			// callback. The backlog is then sent and the resend timer restarted.
			if (!connected) {
				notifyListeners(Command.ONLINE_MESSAGE.code, null);
			}
			connected = true;
			sendPending();
			scheduleResend();

			// Send stored aliases
			if (!aliases.isEmpty()) {
				sendAliases(aliases);
			}
		}

		@Override
		public final void onDisconnected(WebSocket websocket,
										 WebSocketFrame serverCloseFrame,
										 WebSocketFrame clientCloseFrame,
										 boolean closedByServer) {
			DebugLog.log();
			if (CoLocator.isDebugging()) {
				statsIntent.putExtra("connected", "false");
				context.sendBroadcast(statsIntent);
			}
			// Reconnect logic
			if (connected) {
				notifyListeners(Command.OFFLINE_MESSAGE.code, null);
			}
			connected = false;
			reconnector.scheduleReconnect();
		}

		@Override
		public final void onFrame(final WebSocket websocket, WebSocketFrame frame) {
			DebugLog.log();
			// Any server frame counts as an acknowledgement: the ids of the last batch leave the
			// queue, and the next batch is sent. Holding the connector's lock keeps this from
			// interleaving with a batch being built in sendPending.
			synchronized (ServerConnector.this) {
				messageQueue.remove(pendingIds);
				pendingIds.clear();
			}
			sendPending();
		}

		@Override
		public final void onError(WebSocket websocket, WebSocketException cause) {
			DebugLog.logError();
		}

		@Override
		public final void onSendError(final WebSocket websocket, final WebSocketException cause, final WebSocketFrame frame) {
			DebugLog.logError();
			// Dropping the ids keeps the failed entries queued, and the following sendPending
			// sends them again.
			synchronized (ServerConnector.this) {
				pendingIds.clear();
			}
			sendPending();
		}
	}
}
