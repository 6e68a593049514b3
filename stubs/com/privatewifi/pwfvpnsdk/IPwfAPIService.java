// Stand-in for the Private WiFi VPN SDK (no registry serves it): the calls an app makes on the
// bound VPN API service. Results come back through IPwfStatusCallback.
package com.privatewifi.pwfvpnsdk;

import com.privatewifi.pwfvpnsdk.services.pojo.SetService;

import java.util.List;

public interface IPwfAPIService {
	void registerStatusCallback(IPwfStatusCallback callback);

	void unregisterStatusCallback(IPwfStatusCallback callback);

	/** The runtime permissions the VPN needs and the app does not hold. */
	List<String> getNonGrantedPermissions();

	/** Sets the account the VPN signs in with; the API is ready to activate once it has one. */
	void setupUserAccount(String username, String password);

	void vpnActivate();

	void vpnDeactivate();

	/** @throws SecurityException without READ_PHONE_STATE */
	String getDeviceId();

	void getServicesList();

	/** The listed services become the active ones. */
	void enableServices(List<SetService> services);

	void getUsageSessionsForLastNDays(int days);
}
