/*
 * Static helpers that check connectivity and send HTTP POST requests as URL-encoded forms, as a
 * form holding one JSON field, or as multipart bodies with files. The form senders return the raw
 * response entity. executeHttp reads the body as text and turns it into an Accessible through
 * genAccessVO, which expects a JSON object with success and errmsg keys. Each request builds its
 * own DefaultHttpClient, and only the multipart path shuts its client down after reading the
 * reply.
 */
package com.daltevio.mobile.android.helper;

import android.content.Context;
import android.net.ConnectivityManager;

import com.daltevio.mobile.android.constant.Constant;
import com.daltevio.mobile.android.vo.impl.AccessVO;
import com.daltevio.mobile.android.vo.interfaces.Accessible;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkHelper {

	private static final String CHARSET = "UTF-8";
	private static final String TYPE_TEXT = "text/plain";

	/**
	 * True only when the connectivity service exists, an active network is reported, and that
	 * network says it is available.
	 */
	public static boolean hadNetWork(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		return conn != null
				&& conn.getActiveNetworkInfo() != null
				&& conn
						.getActiveNetworkInfo()
						.isAvailable();
	}

	/**
	 * Packs every map entry into one JSON object and sends it URL-encoded as the single form field
	 * named by Constant.JSON_STRING, so {id=7} goes out as that field holding {"id":"7"}. The
	 * entity is returned unread, so the caller must consume it.
	 */
	public static HttpEntity executedHttpEntityWithJson(
			Map<String, String> parameterMap, String urlString) throws Exception {
		HttpPost request = new HttpPost(urlString);
		JSONObject params = new JSONObject();
		for (String key : parameterMap.keySet()) {
			params.put(key, parameterMap.get(key));
		}
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair(Constant.JSON_STRING, params.toString()));

		request.setEntity(new UrlEncodedFormEntity(param, CHARSET));
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		return defaultHttpClient.execute(request).getEntity();
	}

	/**
	 * Builds one form pair per map entry, in the map's key iteration order.
	 */
	private static List<NameValuePair> getNameValuePairList(
			Map<String, String> parameterMap) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		for (String key : parameterMap.keySet()) {
			param.add(new BasicNameValuePair(key, parameterMap.get(key)));
		}
		return param;
	}

	/**
	 * Plain form POST encoded as UTF-8; like the JSON variant, errors throw and the caller still
	 * has to read the returned entity.
	 */
	public static HttpEntity executedHttpEntity(Map<String, String> parameterMap,
			String urlString) throws Exception {
		HttpPost request = new HttpPost(urlString);

		request.setEntity(new UrlEncodedFormEntity(getNameValuePairList(parameterMap),
				CHARSET));
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		return defaultHttpClient.execute(request).getEntity();
	}

	/**
	 * 非附件 post
	 * 
	 * @param parameterMap
	 * @param urlString
	 * @return {@link Accessible}
	 * @throws Exception
	 */
	public static Accessible executeHttp(Map<String, String> parameterMap,
			String urlString) throws Exception {
		// Decodes the body with the entity's declared charset, or ISO-8859-1 when none is given; a
		// reply that is not the expected JSON throws JSONException.
		return genAccessVO(EntityUtils.toString(executedHttpEntity(parameterMap,
				urlString)));
	}

	/**
	 * 有附件 post
	 * 
	 * @param parameterMap
	 * @param attachmentMap
	 * @param urlString
	 * @return {@link Accessible}
	 * @throws Exception
	 */
	public static Accessible executeHttp(Map<String, String> parameterMap,
			Map<String, File> attachmentMap, String urlString) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		Accessible accessVO = new AccessVO();
		// Failures are not thrown. Any exception, including a null parameterMap or a reply without
		// the expected keys, is caught and returned as success false with the exception message.
		try {
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost(urlString);

			MultipartEntity mpEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			// A null attachmentMap sends only text parts; file parts are added before text parts.
			if (attachmentMap != null) {
				for (String key : attachmentMap.keySet()) {
					mpEntity.addPart(key, new FileBody(attachmentMap.get(key)));
				}
			}

			for (String key : parameterMap.keySet()) {
				// Text parts carry an explicit text/plain UTF-8 content type so that non-ASCII
				// values keep their characters.
				mpEntity.addPart(key, new StringBody(parameterMap.get(key), TYPE_TEXT,
						Charset.forName(CHARSET)));
			}

			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			// UTF-8 is used when the response declares no charset.
			accessVO = genAccessVO(EntityUtils.toString(resEntity, CHARSET));

		} catch (Exception ex) {
			accessVO.setSuccess(false);
			accessVO.setErrmsg(ex.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return accessVO;
	}

	/**
	 * Both keys are required, and success must be a boolean, or JSONException is thrown. For
	 * example, {"success":true,"errmsg":"ok"} gives success true with message ok.
	 */
	public static Accessible genAccessVO(String jsonString) throws JSONException {
		AccessVO accessVO = new AccessVO();

		JSONObject result = new JSONObject(jsonString);

		accessVO.setSuccess(result.getBoolean(Constant.ACCESS_SUCCESS));
		accessVO.setErrmsg(result.getString(Constant.ACCESS_ERRMSG));

		return accessVO;
	}
}
