// Stand-in for the Private WiFi VPN SDK (no registry serves it): one entry of an enableServices
// request, naming a service to be active.
package com.privatewifi.pwfvpnsdk.services.pojo;

public class SetService {
	private String mId;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	@Override
	public String toString() {
		return "SetService{id=" + mId + "}";
	}
}
