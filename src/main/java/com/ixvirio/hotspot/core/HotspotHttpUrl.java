package com.ixvirio.hotspot.core;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *  This version of the HotspotHttp interface uses HttpURLConnection
 *  to perform the HTTP transactions.
 *  <p>
 *  Javadoc for the methods defined in IHotspotHttp apply.
 */

public class HotspotHttpUrl implements IHotspotHttp, Closeable {
    /** Short name for logging. */
    static final String TAG = "HotspotHttpUrl";

    public  HotspotHttpUrl()
    {
        super();
        if (sDefaultSocketFactory == null)
        {
            // remember the platform default so verifyCertificates() can apply it to
            // connections that are not in accept-all mode
            sDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            Hotspot.hotspotLog(TAG, "Caching default socket factory object: " + sDefaultSocketFactory);
        }
    }



    /**
     * Add a header to the HTTP request when running the alive check. If the
     * same header is added more than once, the later value is used.
     * 
     * @param name
     *            Name of the HTTP header.
     * @param value
     *            Value of the HTTP header.
     */
    @Override
    public void addAliveCheckHeader(String name, String value)
    {
        String[] s = new String[2];
        s[0] = name;
        s[1] = value;
        mAliveCheckHeaders.add(s);
    }

    /**
     * Remove all of the HTTP headers that were added earlier via {@link
     * #addAliveCheckHeader(String, String)}.
     */
    @Override
    public void clearAliveCheckHeaders()
    {
    	mAliveCheckHeaders.clear();
    }

    /***
     * Extra headers (name, value) sent with the alive check
     */
    private ArrayList<String[]> mAliveCheckHeaders = new ArrayList<String[]>();
    private final int default_http_response = 999;

    /**
     * Execute an HTTP transaction.
     */
    @Override
    public String[] httpTransaction(String urlString, boolean follow_redirects,
                                    boolean disconnect_after_transaction, boolean ignore_ssl_errors, String[] header_names,
                                    String[] header_values, String postdata)
    {
    	
        // make these function calls thread-safe
        synchronized (mOneTransactionAtATime) {
            this.mUrl = urlString;
            this.mRedirectCount = 0;
            this.mResCode = default_http_response;
            this.mRedirectLocation = null;
            this.mConnection = null;

            // no POST data means an HTTP GET
            final String[] response;
            if (postdata == null)
                response = httpGet(urlString, follow_redirects, disconnect_after_transaction,
                               ignore_ssl_errors, header_names, header_values);
            else {
                response = httpPost(urlString, follow_redirects, disconnect_after_transaction,
                                ignore_ssl_errors, header_names, header_values, postdata);
            }
            return (response);
        }
    }

    /**
     * Given an InputStream that points to a HTTP response, returns a string representation of the response text.
     * 
     * @param rstr The InputStream that will be decoded into a return string.
     * @return The text body of the HTTP response or an exception message is decoding failed.
     */
    protected String httpGetResponseText(InputStream rstr)
    {
    	final String m = "Exception #1 ";

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(rstr));
            StringBuilder sb = new StringBuilder();

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } catch (Exception e) {
        		Hotspot.hotspotLog(TAG, "Exception in httpGetResponseText (inner): " + e.toString());
        		Hotspot.hotspotLogStackTrace(TAG, e);
                return m + e.toString();
            }
            return sb.toString();

        } catch (Exception e) {
        	String r = "httpGetResponseText failed: " + e.toString();
    		Hotspot.hotspotLog(TAG, "Exception in httpGetResponseText (outer): " + e.toString());
    		Hotspot.hotspotLogStackTrace(TAG, e);
            return r;
        }
    }
    
    /**
     * Sanitize a URL, replacing spaces, hashes (#) and backslashes with the proper URL-encoded characters.
     * Switch out bad hex-encoding sequences.
     * 
     * @param url2sanitize URL to be sanitized
     * @return sanitized URL
     */
    protected String sanitize(String url2sanitize)
    {
        String sanitized = url2sanitize.replace(" ", "%20");
        sanitized = sanitized.replace("\\", "/");
        sanitized = sanitized.replace("#", "%23");
        sanitized = sanitized.replaceAll("%([^0-9A-Fa-f][^0-9A-Fa-f])", "%25$1");
        sanitized = sanitized.replaceAll("%[^0-9A-Fa-f]", "%25");
        sanitized = sanitized.replaceAll("%([0-9a-fA-F][^0-9a-fA-F])", "%25$1");
        Hotspot.hotspotLog(TAG, "Sanitized URL: " + sanitized);
        return sanitized;
    }
    
    /**
     * Get the actual URL string that we connected with. The value we sent could have been modified by an
     * intermediate HTTP proxy or by the Java network stack.
     * 
     * @return URL string the Java libraries used to open our connection.
     */
    private String getUrlString()
    {
    	String u;
    	try {
	    	u = mConnection.getURL().toString();
    	} catch (Throwable t) {
    		u = mUrl;
    	}

    	if (u == null || u.length() < 1) {
    		u = mUrl;
    	}

    	return u;
    }
    
    /**
     * Given an input stream, decode the bytes into a byte array of characters that represents
     * the HTTP response.
     * 
     * @param is Input stream for the HTTP transaction
     * @return the response text decoded from the stream
     */
    private String getResponseText(InputStream is)
    {
        String s;
        
    	s = "";
    	
        try {
        	s = httpGetResponseText(is);
        } catch (Throwable t) {
            // on failure the response text stays empty
        }
        
    	return s;
    }
    
    /**
     * Given an InputStream that points to a HTTP response and a string representing the URL,
     * return a String array representing the response.
     *
     *	retval[0] = http response code (eg "200", "404", etc)
     *	retval[1] = response text (empty or an error message on failure)
     *	retval[2] = post-redirect (eg Location) URL
     *	retval[3] = Location header, if present
     *
     * @param is An InputStream for the HTTP connection
     * @return String that represents the HTTP response
     */
    protected String[] readStream(InputStream is)
    {
        String[] retval = new String[4];
        
        retval[0] = Integer.toString(this.mResCode);
        retval[1] = getResponseText(is);
        retval[2] = getUrlString();

        if( this.mRedirectLocation != null ) {
        	retval[3] = this.mRedirectLocation;
        }
        
        return retval;
    }

    /**
     * Used when attempts to connect or send data have failed with an exception or other error. The
     * array that is returned denotes the failure when passed back to the engine.
     * 
     * @return a reference to a String array that indicates the failure mode.
     */
    protected String[] failedStream()
    {
        String[] retval = new String[4];
        
        retval[0] = Integer.toString(this.mResCode);
        retval[1] = "";
        retval[2] = getUrlString();
        
        if( this.mRedirectLocation != null ) {
        	retval[3] = this.mRedirectLocation;
        }

        return retval;
    }

    /**
     * Add data fields to the HTTP header. We always include the User-Agent and if this is not a POST
     * and the X-DS-ALIVE header is set, we are doing an alive check and we add in the alive check
     * headers.
     *
     * @param requestMethodIsPost true if this is an HTTP POST
     * @param headerNames Array of the header field names
     * @param headerValues Corresponding array of the header field values
     */
    void addHeaders(boolean requestMethodIsPost, String[] headerNames, String[] headerValues)
    {
        // add headers first so the User-Agent below overrides theirs
        if (headerNames != null) {
            for (int i = 0; i < headerNames.length; i++) {
                mConnection.setRequestProperty(headerNames[i], headerValues[i]);
            }
        }
        mConnection.setRequestProperty("User-Agent", Hotspot.userAgent());
        
        /*
         * At this point, we check the value of X-DS-ALIVE and if it is non-empty
         * and if it's the alive check, add the alive check headers.
         */

        String xs_ds_alive = mConnection.getRequestProperty("X-DS-ALIVE");
        
        // POST data => not an alive check
        if (!requestMethodIsPost && xs_ds_alive != null && xs_ds_alive.length() > 0 ) {
        	// this is an alive check

        	if (mAliveCheckHeaders.size() > 0) {
        		// we have headers 
        		for (String[] s : mAliveCheckHeaders) {
        			mConnection.setRequestProperty(s[0], s[1]);
        		}
        	}
        	
        	Map<String,List<String>> properties = mConnection.getRequestProperties();

        	for( String s : properties.keySet() ) {
        		StringBuilder sb = new StringBuilder(s);
        		char sep = ':';
        		for( String s2 : properties.get(s) ) {
        			sb.append(sep).append(s2);
        			sep = ',';
        		}
        	}
        
        }
    }
    
    /**
     * Initialize the current connection with trustAllCerts, which still checks server certificates
     * against the system's trusted ones.
     */
    protected void ignoreAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            if (mConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) mConnection).setSSLSocketFactory(sc.getSocketFactory());
            }

        } catch (KeyManagementException e) {
            // explicitly fall through, nothing we can do about it now
            Hotspot.hotspotLog(TAG, "Key Management Exception in ignoreAllCertificates");
        } catch (NoSuchAlgorithmException e) {
            // as above, oh well
            Hotspot.hotspotLog(TAG, "No Such Algorithm Exception in ignoreAllCertificates");
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in ignoreAllCertificates: " + e.toString());
        }
    }
    
    /**
     * Initialize the current connection to validate SSL certificates.
     */
    protected void verifyCertificates() {
    	if (sDefaultSocketFactory != null)
    	{
            Hotspot.hotspotLog(TAG, "Switching to default SSL socket factory");
            if (mConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) mConnection).setSSLSocketFactory(sDefaultSocketFactory);
            }
    	}
    	else
    	{
            Hotspot.hotspotLog(TAG, "Default SSL socket factory is NULL");
    	}
    }
    
    /**
     * Initialize and configure the HTTP connection.
     * 
     * @param requestMethodIsPost true if this is an HTTP POST
     * @param ignoreCertificates true causes the code to ignore certificates
     * @param headerNames the names of the headers to send in the HTTP request
     * @param headerValues the values of the headers to send in the HTTP request
     * @param data the content of the POST request or NULL if this is an HTTP GET
     */
    protected void connect(boolean requestMethodIsPost, boolean ignoreCertificates, String[] headerNames, String[] headerValues, String data) throws IOException
    {
        mConnection.setReadTimeout(15000 /* milliseconds */);
        mConnection.setConnectTimeout(10000 /* milliseconds */);
        mConnection.setInstanceFollowRedirects(false);
        mConnection.setRequestMethod(requestMethodIsPost ? "POST" : "GET");
        
        addHeaders(requestMethodIsPost, headerNames, headerValues);

        if( this.mConnection instanceof HttpsURLConnection ) {
        	if( ignoreCertificates ) {
        		ignoreAllCertificates();
        	} else {
        		verifyCertificates();
        	}
        }

        mConnection.setDoInput(true);
        mConnection.setDoOutput(requestMethodIsPost);

        // send POST data to page if it's POST
        if (requestMethodIsPost) {
        	addPostData(data);
        }

        mConnection.connect();

        // get HTTP response 
        mResCode = mConnection.getResponseCode();
    }

    /**
     * Open connection using the settings passed in. This function will also retry when it receives
     * a redirect response (301/302/303/307), limited by REDIRECT_MAX_COUNT, depending on the
     * follow_redirects setting. If follow_redirects is true, then any value of the Location header
     * will be used for the HTTP GET method.
     *
     * @param urlStr URL in string format.
     * @param requestMethodIsPost true if this is an HTTP POST, false for an HTTP GET
     * @param followRedirects true if HTTP redirection is allowed
     * @param ignoreCertificates true indicates the certificates supplied by the server are to be ignored
     * @param headerNames Array of the header field names
     * @param headerValues Corresponding array of the header field values
     * @param data POST data that will be sent, if this is an HTTP POST, otherwise NULL
     * @return the HTTP response stream
     */

    protected InputStream openHttpConnection(String urlStr, boolean requestMethodIsPost, boolean followRedirects,
                                                boolean ignoreCertificates, String[] headerNames, String[] headerValues, String data)
    {
        InputStream in = null;
        try {
            if (openConnection(urlStr)) {
                connect(requestMethodIsPost, ignoreCertificates, headerNames, headerValues, data);
                this.mRedirectLocation = mConnection.getHeaderField("Location");

                // process response
                
                switch (this.mResCode) {
                    case HttpURLConnection.HTTP_OK:
                        in = mConnection.getInputStream();
                        break;
                        
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case 307: // HttpURLConnection has no constant for this
                        if (followRedirects) {
                            if (this.mRedirectLocation != null && this.mRedirectCount <= REDIRECT_MAX_COUNT) {
                                Hotspot.hotspotLog(TAG, Log.DEBUG,
                                    "Redirecting to " + this.mRedirectLocation + " count " + this.mRedirectCount);
                                this.mRedirectCount++;
                                String next = new URL(mConnection.getURL(), this.mRedirectLocation).toString();
                                mConnection.disconnect();
                                in = openHttpConnection(next, false, true, ignoreCertificates,
                                        headerNames, headerValues, null);
                            }
                            break;
                        }
                        in = mConnection.getInputStream();
                        break;
                    default:
                    	Hotspot.hotspotLog(TAG, Log.ERROR, "failed to get input stream - mResCode:" + this.mResCode);
                    	break;
                }
            }
        } catch (Throwable t) {
        	Hotspot.hotspotLog(TAG, "Throwable in openHttpConnection: " + t.toString());
        	Hotspot.hotspotLogStackTrace(TAG, t);
        }
        return in;
    }

    protected void addPostData(String data)
    {
    	OutputStream os = null;
    	try {
    		os = mConnection.getOutputStream();
    		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8")); 
    		writer.write(data);
    		writer.flush();
    		writer.close();
    	} catch (Exception e) {
    		Hotspot.hotspotLog(TAG, "Exception in addPostData: " + e.toString());
    	} finally {
    		if (os != null)
    		{
    			try {
    				os.close();
    			} catch (Exception e) {
    	    		Hotspot.hotspotLog(TAG, "Exception in addPostData (finally): " + e.toString());
    			}
    		}
		}
    }
    
    /**
     * Execute an HTTP GET transaction.
     */
    @Nullable
    protected String[] httpGet(String urlString, boolean follow_redirects,
                                  boolean disconnect_after_transaction, boolean ignore_ssl_errors, String[] header_names,
                                  String[] header_values)
    {
    	// The InputStream is only kept here so it can be closed
    	// in the finally block.
    	InputStream is = null;
        String[] response;

        try {
        	is = openHttpConnection(urlString, false, follow_redirects, ignore_ssl_errors, header_names, header_values, null);
        	if (is != null) {
        		response = readStream(is);
        	} else {
    	    	Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
        		response = failedStream();
        	}
        } catch (Exception e) {
        	Hotspot.hotspotLog(TAG, "Exception in httpGet: " + e.toString());
        	response = failedStream();
        } finally {
        	try {
            disconnect(disconnect_after_transaction);
            if( is != null )
                is.close();
            } catch (IOException e) {
            	Hotspot.hotspotLog(TAG, "Exception in httpGet (finally): " + e.toString());
            }
        }
        return response;
    }

	protected void disconnect(boolean disconnect_after_transaction) {
		// no connection exists if opening it failed
		if (disconnect_after_transaction && mConnection != null) {
    		mConnection.disconnect();
        }
	}

    /**
     * Execute an HTTP POST transaction.
     */  
    @Nullable
    protected String[] httpPost(String urlString, boolean follow_redirects,
                                   boolean disconnect_after_transaction, boolean ignore_ssl_errors, String[] header_names,
                                   String[] header_values, String postdata)
    {
    	InputStream is = null;
    	String[] response;

    	try {
            is = openHttpConnection(urlString, true, follow_redirects,
                ignore_ssl_errors, header_names, header_values, postdata);
            if (is != null) {
            	response = readStream(is);
            } else {
            	Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
                response = failedStream();
            }
        } catch (Exception e) {
        	Hotspot.hotspotLog(TAG, "Exception in httpPost: " + e.toString());
            response = failedStream();
        } finally {
        	try {
        		disconnect(disconnect_after_transaction);
            	if( is != null )
            		is.close();
            } catch (IOException e) {
            	// I/O errors while closing are ignored
            }
        }
        return response;
    }
    
    private static SSLSocketFactory sDefaultSocketFactory = null;

    /**
     * Initialize trust manager.
     */
    private static TrustManager[] trustAllCerts = new TrustManager[] { 
        new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

        	private void displayCert(String s, X509Certificate[] certs, String authType)
        	{
                for (X509Certificate c : certs) {
                	Hotspot.hotspotLog(TAG, s + c.toString());
                }
                Hotspot.hotspotLog(TAG, s + authType);
        	}
        	
            public void checkClientTrusted(
                X509Certificate[] certs, String authType)
                throws CertificateException
            {
            	Hotspot.hotspotLog(TAG, "checkClientTrusted: accepting all (ignore SSL errors mode)");
            }

            public void checkServerTrusted(
                X509Certificate[] certs, String authType)
                throws CertificateException
            {
            	Hotspot.hotspotLog(TAG, "checkServerTrusted: checking against the system's trusted certificates");
            	try {
            		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            		tmf.init((KeyStore) null);
            		((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(certs, authType);
            	} catch (KeyStoreException | NoSuchAlgorithmException e) {
            		throw new CertificateException(e);
            	}
            }
        }
    };

    protected boolean openConnection(String urlStr) {
    	boolean success = false;
    	
    	// shorter strings cannot be a usable URL
    	if (urlStr != null && urlStr.length() >= 7) {
    		try {
    			try
    			{
	    			URL url = new URL(urlStr);
	    			mConnection = (HttpURLConnection) url.openConnection();
    			}
    			catch (IOException e)
    			{
    				Hotspot.hotspotLog(TAG, "I/O Exception opening connection to " + urlStr);

    				// retry with a sanitized URL
    				try
    				{
    					URL url = new URL(sanitize(urlStr));
    					mConnection = (HttpURLConnection) url.openConnection();
    				}
    				catch (IOException e2)
    				{
        				Hotspot.hotspotLog(TAG, "I/O Exception opening connection to sanitized URL: " + sanitize(urlStr));
        				return false;
    				}
    			}

                // no user interaction for these requests
                mConnection.setAllowUserInteraction(false);
                
    			success = true;
    		}
    		catch (Exception e)
    		{
    			Hotspot.hotspotLog(TAG, "Exception in openConnection for " + urlStr + " => " + e.toString());
    		}
    	}
    	
    	return success;
    }
    
    private static final int REDIRECT_MAX_COUNT = 10;	
    
    private HttpURLConnection mConnection = null;
    private int mResCode = default_http_response;
    private String mRedirectLocation = null;
    private String mUrl = null;
    // number of redirects to avoid infinite recursion
    private int mRedirectCount = 0;
    
    protected final Object mOneTransactionAtATime = new Object();

	@Override
	public void close() throws IOException {
		disconnect(true);
	}

}
