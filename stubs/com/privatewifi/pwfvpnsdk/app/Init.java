// Stand-in for the Private WiFi VPN SDK (no registry serves it): keeps the client token the app
// initialises the SDK with. The API service is not ready to activate without a token.
package com.privatewifi.pwfvpnsdk.app;

import android.content.Context;

public final class Init {
	private static volatile String sClientToken;

	private Init() {
	}

	public static void initSDK(Context context, String clientToken) {
		sClientToken = clientToken;
	}

	/** True once initSDK was given a non-empty client token. */
	public static boolean isInitialized() {
		String token = sClientToken;
		return (token != null) && !token.isEmpty();
	}
}
