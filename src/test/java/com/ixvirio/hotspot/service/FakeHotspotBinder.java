package com.ixvirio.hotspot.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What EasyWiFiManager binds in tests: a ready IHotspotService holding providers and credentials
 * (by provider id) in memory. It names each call in calls.
 */
public class FakeHotspotBinder implements InvocationHandler
{
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public final Map<Integer, Map<String, Object>> providers = new LinkedHashMap<Integer, Map<String, Object>>();
	/** provider id to {username, password} */
	public final Map<Integer, String[]> credentials = new LinkedHashMap<Integer, String[]>();
	private final Binder mBinder = new Binder();

	public static FakeHotspotBinder install(Application app)
	{
		FakeHotspotBinder fake = new FakeHotspotBinder();
		IInterface service = (IInterface) Proxy.newProxyInstance(IHotspotService.class.getClassLoader(),
				new Class<?>[] { IHotspotService.class }, fake);
		fake.mBinder.attachInterface(service, IHotspotService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app.getPackageName(), "com.ixvirio.hotspot.service.HotspotService"), fake.mBinder);
		return fake;
	}

	public void addProvider(int provId, String name, String tncUrl)
	{
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("provId", provId);
		p.put("name", name);
		p.put("usernameLabel", "Member number");
		p.put("tncUrl", tncUrl);
		providers.put(provId, p);
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] a)
	{
		calls.add(m.getName());
		switch (m.getName())
		{
		case "asBinder": return mBinder;
		case "isReady": return true;
		case "uuid": return "uuid-1";
		case "version": return "5.1";
		case "providerList":
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> p : providers.values())
			{
				Map<String, Object> row = new HashMap<String, Object>(p);
				row.put("hasCredential", credentials.containsKey(p.get("provId")));
				found.add(row);
			}
			return found;
		case "credentialList":
			List<Map<String, Object>> creds = new ArrayList<Map<String, Object>>();
			for (Integer id : credentials.keySet())
				creds.add(providers.get(id));
			return creds;
		case "credentialAdd": return credentials.putIfAbsent((Integer) a[0], new String[] { (String) a[1], (String) a[2] }) == null;
		case "credentialEdit": return credentials.replace((Integer) a[0], new String[] { (String) a[1], (String) a[2] }) != null;
		case "credentialDelete": return credentials.remove(a[0]) != null;
		}
		Class<?> r = m.getReturnType();
		return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0)
				: r == float.class ? Float.valueOf(0) : null;
	}
}
