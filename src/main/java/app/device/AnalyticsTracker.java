/*
 * Keeps one shared tracker that logs each tracking call and then forwards it to an SDK object kept
 * in a static field. The constructor configures the SDK and tries to create it. Every tracking
 * method tries again before forwarding, and creation only happens once the boolean
 * "toolbox_permission" in the "toolbox_shared_prefs" preferences is true. Until that flag is set,
 * calls are only logged and nothing reaches the SDK.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meizu.flyme.toolbox.AppApplication;

import config.Config;

import java.util.HashMap;
import java.util.Map;

import l3.c;
import l3.d_2;
import l3.e_2;
import n2.b;

public final class AnalyticsTracker {
	private static final String logTag = "z";
	private Context context;
	/**
	 * Static and shared by every caller. It stays null until the permission flag allows creation,
	 * and after that it is never created again.
	 */
	private static e_2 sdk;
	private static AnalyticsTracker instance;

	private AnalyticsTracker(Context context) {
		this.context = context;
		configureSdk();
		initSdk();
	}

	/**
	 * Keeps the application context rather than the caller's, because the instance lives in a
	 * static field for the life of the process.
	 */
	public static AnalyticsTracker getInstance(Context context) {
		if(instance == null) {
			instance = new AnalyticsTracker(context.getApplicationContext());
		}
		return instance;
	}

	private void initSdk() {
		// Checks the flag through AppApplication.instance, not the stored context, so the
		// application object must exist before any tracking call.
		if (sdk == null && isPermissionGranted(AppApplication.instance)) {
			try {
				sdk = e_2.a();
			} catch (Exception e) {
				// 重新设置sdk，初始化sdk
				configureSdk();
				// If the first creation throws, the SDK is configured again and creation is
				// retried once. A second failure propagates to the caller of the tracking method.
				sdk = e_2.a();
			}
		}
	}

	private void configureSdk() {
		c config = new c();
		config.a(true);
		// Registers provideDeviceId as a callback on Config, so the stored context is used
		// whenever Config asks for a value.
		Config.setSource(this::provideDeviceId);
		e_2.b(AppApplication.instance, d_2.APP, "YOUR_APP_KEY", config);
	}

	private static boolean isPermissionGranted(Context context) {
		SharedPreferences shared = context.getSharedPreferences("toolbox_shared_prefs", Context.MODE_PRIVATE);
		return shared.getBoolean("toolbox_permission", false);
	}

	private Object provideDeviceId(int id) {
		// Only id 2 produces a value; every other id yields null.
		if(id != 2) {
			return null;
		} else {
			return b.a(context);
		}
	}

	public void trackEvent(String event, String page, String value) {
		Logger.log(logTag, " EVENT : " + event + ", PAGE : " + page + ", PROPERTIES : " + value);
		initSdk();
		if (sdk != null) {
			Map<String, String> properties = null;
			// A null or empty value sends a null map. For example, value "x" sends {"value"="x"}.
			if (!TextUtils.isEmpty(value)) {
				properties = new HashMap<>();
				properties.put("value", value);
			}
			sdk.d(event, page, properties);
		}
	}

	public void trackEventWithMap(String event, String page, Map<String, String> properties, boolean filter) {
		Logger.log(logTag, " EVENT : " + event + ", PAGE : " + page + ", PROPERTIES : " + properties);
		initSdk();
		if (sdk != null) {
			// The map is passed exactly as received and may be null.
			sdk.d(event, page, properties);
		}
	}

	public void onPageStart(String page) {
		Logger.log(logTag, "onPageStart PAGE : " + page);
		// An empty or null page is still logged but skips both SDK creation and forwarding.
		if(!TextUtils.isEmpty(page)) {
			initSdk();
			if (sdk != null) {
				sdk.f(page);
			}
		}
	}

	public void onPageStop(String page) {
		Logger.log(logTag, "onPageStop PAGE : " + page);
		if(!TextUtils.isEmpty(page)) {
			initSdk();
			if (sdk != null) {
				sdk.g(page);
			}
		}
	}

}
