/*
 * Sends the app's HTTP requests with Apache HttpClient: JSON POSTs (optionally marked as PATCH
 * through an override header), multipart uploads of an image with its delivery fields, and GETs.
 * Each request carries a device-id header and, where asked, a Bearer token read from
 * Splash.getUserSettings() at call time. The POST and GET methods hand back the raw response body
 * stream, or null when a caught exception stops them, and the caller must read and close it, for
 * example with getStringFromInputStream. getNewHttpClient builds a new client on every call, so no
 * connection state is shared between requests.
 */
package com.ixtatro.mobile.android.io;

import android.app.Activity;

import com.ixtatro.mobile.android.ui.activities.Splash;
import com.ixtatro.mobile.android.utils.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The Class NetworkConnection.
 *
 */
public class NetworkConnection {

	/**
	 * Open http post connection.
	 *
	 * @param mContext the m context
	 * @param urlStr the url str
	 * @param postData the post data
	 * @param isAuthHeader the is auth header
	 * @param isPatch the is patch
	 * @return the input stream
	 */
	public InputStream openHttpPostConnection(Activity mContext, String urlStr, String postData, boolean isAuthHeader, boolean isPatch) {
		HttpClient httpclient = getNewHttpClient();
		try {
			HttpPost httppost = new HttpPost(urlStr);
			httppost.setHeader("Content-Type", "application/json");
			httppost.setHeader("device-id", Helper.getDeviceId(mContext));
			if (isAuthHeader) {
				// The token is read from the shared settings on every call, so a newer stored
				// token is used on the next request.
				httppost.setHeader("Authorization", "Bearer " + Splash.getUserSettings().getString("access_token", ""));
				if (isPatch) {
					// The method stays POST; this header asks the server to treat it as PATCH, and
					// is only sent when the Authorization header is also sent.
					httppost.setHeader("X-HTTP-Method-Override", "PATCH");
				}
			}
			StringEntity postEntity = new StringEntity(postData, "UTF-8");
			// Sets the entity's content type to plain "application/json" after the UTF-8
			// StringEntity is built, so the request body is labelled the same way as the request
			// header.
			postEntity.setContentType("application/json");
			httppost.setEntity(postEntity);
			HttpResponse httpresponse = httpclient.execute(httppost);
			int code = httpresponse.getStatusLine().getStatusCode();
			// A 204 usually carries no body, so the entity is null or has length 0 and is replaced
			// with "1", and callers read "1" as success. A length of -1 (unknown) is not 0, so
			// such a body is returned as is.
			if (code == 200 || code == 204) {
				HttpEntity entity = httpresponse.getEntity();
				if (entity == null || entity.getContentLength() == 0) {
					entity = new StringEntity("1", "UTF-8");
					httpresponse.setEntity(entity);
				}
				return entity.getContent();
			} else {
				// Any other status code returns the server's body unchanged for the caller to
				// parse as an error.
				return httpresponse.getEntity().getContent();
			}
		} catch (ClientProtocolException e) {
			Helper.printStackTrace(e);
		} catch (IOException e) {
			Helper.printStackTrace(e);
		}
		// Reached only after a caught ClientProtocolException or IOException; other runtime
		// exceptions pass to the caller.
		return null;
	}

	/**
	 * Upload image for package.
	 *
	 * @param mContext the m context
	 * @param barCodeImage the bar code image
	 * @param url the url
	 * @param notes the notes
	 * @param signature the signature
	 * @param date the date
	 * @param packageNo the package no
	 * @return the string
	 */
	public String uploadImage(Activity mContext, String barCodeImage, String url, String notes, String signature, String date, String packageNo) {
		// Uses a plain DefaultHttpClient rather than getNewHttpClient, and shuts it down in the
		// finally block.
		final HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Authorization", "Bearer " + Splash.getUserSettings().getString("access_token", ""));
		httpPost.setHeader("device-id", Helper.getDeviceId(mContext));
		String result = null;
		try {
			MultipartEntity multipartContent = new MultipartEntity();
			multipartContent.addPart("recipientName", new StringBody(notes));
			multipartContent.addPart("signature", new StringBody(signature));
			// All text parts are built before the file check, so they are evaluated even when
			// nothing is sent.
			multipartContent.addPart("capturedAt", new StringBody(Helper.ConvertMilliSecondsToFormattedDate(date)));
			multipartContent.addPart("trackingCode", new StringBody(packageNo));
			File imageFile = new File(barCodeImage);
			// When the image file is missing, no request is made and the caller gets "1-No data to
			// sync." instead of an error. The possible results are: "1" on 200 or 204, that string
			// when the file is missing, the server body on other codes, and null on any exception.
			if (!imageFile.exists()) {
				result = "1-No data to sync.";
			} else {
				multipartContent.addPart("tempImageContent", new FileBody(imageFile));
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200 || code == 204) {
					result = "1";
				} else {
					// The error body is read here, before the finally block shuts the connection
					// manager down; reading it afterwards would fail.
					result = getStringFromInputStream(response.getEntity().getContent());
				}
			}
		} catch (Exception e) {
			Helper.printStackTrace(e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Open http get connection.
	 *
	 * @param mContext the m context
	 * @param urlStr the url str
	 * @param isAuthHeader the is auth header
	 * @return the input stream
	 */
	public InputStream openHttpGetConnection(Activity mContext, String urlStr, boolean isAuthHeader) {
		// Unlike the POST, device-id is sent only together with the Authorization header. The
		// status code is not checked, so an error body comes back the same way as a success body.
		InputStream in = null;
		try {
			HttpGet httpGet = new HttpGet(urlStr);
			HttpClient client = getNewHttpClient();
			Helper.printLogV("URL:" + urlStr);
			if (isAuthHeader) {
				httpGet.setHeader("Authorization", "Bearer " + Splash.getUserSettings().getString("access_token", ""));
				httpGet.setHeader("device-id", Helper.getDeviceId(mContext));
			}
			HttpResponse httpResponse = client.execute(httpGet);
			in = httpResponse.getEntity().getContent();
		} catch (IllegalArgumentException e) {
			Helper.printStackTrace(e);
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return in;
	}

	/**
	 * Gets the new http client.
	 *
	 * @return the new http client
	 */
	public HttpClient getNewHttpClient() {
		// Registers http on port 80 and https on port 443, using the default SSL socket factory
		// with the browser-compatible hostname verifier. It uses HTTP/1.1 with a UTF-8 content
		// charset, and a ThreadSafeClientConnManager so that one client can serve several threads.
		// If any setup step throws, it falls back to a default DefaultHttpClient.
		DefaultHttpClient client;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * Gets the string from input stream.
	 *
	 * @param is the is
	 * @return the string from input stream
	 */
	public String getStringFromInputStream(InputStream is) {
		// Reads line by line, adds "\n" after each line and trims the result. For example "ok\r\n"
		// becomes "ok". The reader uses the platform default charset. The stream is always closed.
		// A null stream throws inside the try and is caught, so null goes in and null comes out.
		String resp = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String str;
			while ((str = br.readLine()) != null) {
				sb.append(str + "\n");
			}
			resp = sb.toString();
			resp = resp.trim();
		} catch (Exception e) {
			Helper.printStackTrace(e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return resp;
	}
}
