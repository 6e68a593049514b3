/*
 * Binds EasyWiFiManager to a proxy service registered with Robolectric, where only isReady and
 * uuid answer and every other method throws DeadObjectException. After the main looper runs the
 * bind, the connected callback fires once. Calls that fail remotely give defaults: an empty
 * version, false, null, or nothing for login. Closing unbinds and leaves the manager not ready.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasyWiFiManagerTest {

	@Test
	public void callsReachTheBoundServiceAndItsFailuresGiveDefaults() {
		Application app = RuntimeEnvironment.getApplication();
		// the service answers isReady and uuid; every other call fails across the binder
		IHotspotService api = (IHotspotService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IHotspotService.class }, (p, m, args) -> {
					switch (m.getName()) {
						case "isReady": return true;
						case "uuid": return "uuid-1";
						default: throw new DeadObjectException();
					}
				});
		Binder binder = new Binder();
		// attachInterface lets queryLocalInterface return the proxy for this descriptor, so the
		// AIDL stub can hand back the proxy itself without marshalling.
		binder.attachInterface(api, IHotspotService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app.getPackageName(), "com.ixvirio.hotspot.service.HotspotService"), binder);
		final int[] connected = { 0 };
		EasyWiFiManager manager = new EasyWiFiManager(app, new EasyWiFiManagerCallbacks() {
			@Override
			public void serviceConnected() {
				connected[0]++;
			}

			@Override
			public void serviceDisconnected() {
			}
		});
		// The bind completes only when the main looper runs, so the manager is not ready straight
		// after construction.
		assertFalse(manager.ready());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, connected[0]);
		assertTrue(manager.ready());
		assertEquals("uuid-1", manager.uuid());
		assertEquals("", manager.version());
		assertFalse(manager.acceptTC("Cafe", "00:11:22:aa:bb:cc"));
		assertNull(manager.providerList("cafe"));
		// login returns nothing; the test only requires that the remote failure does not escape as
		// an exception.
		manager.login();

		manager.close();
		// Exactly one connection is unbound by close.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(manager.ready());
	}
}
