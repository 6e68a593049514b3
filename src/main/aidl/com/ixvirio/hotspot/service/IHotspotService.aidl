package com.ixvirio.hotspot.service;

import android.location.Location;

/**
 * The API HotspotService returns from onBind.
 */
interface IHotspotService {
	boolean isReady();
	String uuid();
	String version();
	boolean canLogout();
	void login();
	void testNetwork();
	void logout();
	int accountExists(String username, String password);
	boolean accountAddDevice();
	int accountCreate(String username, String password, boolean eula);
	int accountEdit(int account_flags);
	boolean credentialAdd(int provider, String username, String password);
	boolean credentialDelete(int id);
	boolean credentialEdit(int id, String username, String password);
	List locationSearch(String query, double latitude, double longitude, double minLatitude,
			double minLongitude, double maxLatitude, double maxLongitude, int score_floor,
			int results_max, int page, boolean details, int screen_width, int screen_height,
			int cluster_dist);
	Map metaData(String bssid, int options);
	float metaDataUpload(String bssid, int options, String market_text, String market_telephone,
			int rating, in List<String> tags, String log_message, String reason, String contact,
			int sync);
	String hotspotMessage();
	boolean getEasyWiFiNetworkEnabled();
	boolean setEasyWiFiNetworkEnabled(boolean on_state, boolean account_destruction_complete);
	boolean isRadioControlEnabled();
	void setRadioControlEnabled(boolean on);
	boolean getCommunityMessageEnabled();
	boolean setCommunityMessageEnabled(boolean on_state);
	boolean registrationIsComplete();
	boolean mapIsBroken();
	List history();
	List credentialList();
	List providerList(String threeG);
	void hideServiceNotification();
	void showServiceNotification();
	void postServiceNotification(String text, int icon, int flags);
	void setLocationFix(in Location l);
	void clearLocationFix();
	boolean isBlacklisted(String ssid_string, String bssid);
	void setRegistration(int state);
	void register(int mode);
	void connectTo(String ssid_string, String bssid, boolean bypassBlacklist);
	void disableNetwork(String ssid_string, String bssid);
	String getTC(String ssid_string, String bssid);
	boolean acceptTC(String ssid_string, String bssid);
	boolean isInProfileDB(String ssidString, String bssid);
	void emptyPreferredList(int maxEntries, boolean includingCurrentNetwork);
}
