package com.ixvirio.hotspot.core;

/**
 * The HTTP transport of the engine. HotspotHttpUrl implements it with HttpURLConnection.
 */
public interface IHotspotHttp
{
	/**
	 * Add a header to the HTTP request when running the alive check (a GET that carries a
	 * non-empty X-DS-ALIVE header). If the same header is added more than once, the later value
	 * is used.
	 */
	void addAliveCheckHeader(String name, String value);

	/**
	 * Remove all of the headers added by {@link #addAliveCheckHeader(String, String)}.
	 */
	void clearAliveCheckHeaders();

	/**
	 * Execute an HTTP transaction: a GET when postData is null, a POST of postData otherwise.
	 *
	 * @return [0] the HTTP response code ("999" when no answer came), [1] the response text
	 *         (empty unless the code is 200 or a redirect not followed), [2] the URL connected
	 *         to, [3] the Location header if present
	 */
	String[] httpTransaction(String url, boolean followRedirects, boolean disconnectAfter,
			boolean ignoreSslErrors, String[] headerNames, String[] headerValues, String postData);
}
