// Stand-in for the Facebook Android SDK's client (sign-in service; not the real SDK). authorize
// grants a new token at once in place of the sign-in dialog; request posts to the Graph API at
// https://graph.facebook.com, which tests serve with stubs/com/facebook/graph/GraphServer.java.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Facebook {
	private static final String GRAPH_URL = "https://graph.facebook.com/";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessExpires(long time) {
		this.accessExpires = time;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * An expiry of 0 fails this check here, while the SDK's isSessionValid takes 0 to mean a token
	 * that never expires.
	 */
	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, -1, listener);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String request(String graphPath, Bundle parameters, final String httpMethod)
			throws MalformedURLException, IOException {
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return httpMethod;
			}
		};
		request.setURI(URI.create(GRAPH_URL + graphPath));
		MultipartEntity entity = new MultipartEntity();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value instanceof byte[]) {
				entity.addPart(key, new InputStreamBody(
						new ByteArrayInputStream((byte[]) value), key));
			} else if (value instanceof String) {
				entity.addPart(key, new StringBody((String) value, UTF_8));
			}
		}
		entity.addPart("access_token", new StringBody(accessToken, UTF_8));
		request.setEntity(entity);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			return EntityUtils.toString(client.execute(request).getEntity());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
