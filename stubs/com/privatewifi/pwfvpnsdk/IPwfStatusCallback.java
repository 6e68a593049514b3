// Stand-in for the Private WiFi VPN SDK (no registry serves it): the status callbacks the VPN API
// service calls on the main thread.
package com.privatewifi.pwfvpnsdk;

import com.privatewifi.pwfvpnsdk.services.pojo.GetServicesResponse;
import com.privatewifi.pwfvpnsdk.services.pojo.UsageResponse;

import java.util.List;

public interface IPwfStatusCallback {
	void onVpnErrorCallback(PwfAPIService.VpnMgrErrorType type, String additionalInfo);

	void onVpnNetworkStateCallback(PwfAPIService.VpnNetworkState state);

	void onVpnAPIStatusCallback(PwfAPIService.VpnApiStatus status);

	void onUsageSessionsReceivedCallback(PwfAPIService.VpnUsageStatus status,
			List<UsageResponse.Session> currentDeviceSessions, List<UsageResponse.Session> allDevicesSessions);

	void onServicesReceivedCallback(PwfAPIService.VpnServicesStatus status, List<GetServicesResponse.Service> services);

	void onServicesEnabledCallback(PwfAPIService.VpnServicesStatus status);
}
