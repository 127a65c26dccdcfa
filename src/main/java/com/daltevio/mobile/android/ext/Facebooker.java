/*
 * Wraps the Facebook SDK client as one shared instance that logs in with a fixed permission list
 * and posts to the signed-in user's wall. Text posts and JPEG-compressed bitmap photos go through
 * the SDK's request call, while file photos go out as hand-built multipart POSTs to the Graph
 * photos endpoint. Each publishToWall overload first stores its arguments in instance fields. It
 * then either publishes at once when the session is valid, or asks for authorization and publishes
 * from the listener's onComplete, which reads those fields back through the private getters.
 * Because the fields are shared, a new call made before an earlier authorization or background
 * upload finishes replaces the values that earlier call will post.
 */
package com.daltevio.mobile.android.ext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class Facebooker extends Facebook {
	public static final String CLASS_NAME = "Facebooker";

	/**
	 * Created lazily by getInstance; the authorize and publish methods route SDK calls through it
	 * rather than through this.
	 */
	private static Facebooker instance = null;

	/**
	 * Permissions requested on every authorization prompt started from this class.
	 */
	private static final String[] PERMISSION = new String[] { "email",
			"read_stream", "publish_stream", "offline_access", "user_photos" };

	private static final String FB_FEED_GRAPH_PATH = "me/feed";
	private static final String FB_PHOTOS_GRAPH_PATH = "me/photos";
	private static final String FB_ACTION_TYPE = "POST";

	/**
	 * Target of the direct multipart uploads, which bypass the SDK request call and send the
	 * access token as a form part.
	 */
	private static final String PHOTO_UPLOAD_URL = "https://graph.facebook.com/me/photos";
	private static final String CONTENTBODY_PHOTO = "image/png";
	private static final String PARAMETER_NAME_PHOTO = "picture";
	private static final String PARAMETER_NAME_NAME = "name";
	private static final String PARAMETER_NAME_MESSAGE = "message";
	private static final String PARAMETER_NAME_LINK = "link";
	private static final String PARAMETER_NAME_DESCRIPTION = "description";

	/**
	 * These fields carry the arguments of the latest publishToWall call to the deferred publish in
	 * an authorization callback or background thread; each call overwrites them.
	 */
	private String name;
	private String message;
	private String link;
	private String description;
	private File imageFile;
	private Bitmap bitmap;
	/**
	 * JPEG quality handed to Bitmap.compress, on its 0 to 100 scale.
	 */
	private int quality;

	/**
	 * Options of the file overload: whether to upload on a new thread, the Activity used for the
	 * toast, and the threads started after the upload step.
	 */
	private boolean async;
	private Activity activity;
	private Thread[] followUp;

	private boolean isAsync() {
		return this.async;
	}

	private Thread[] getFollowUp() {
		return this.followUp;
	}

	private Activity getActivity() {
		return this.activity;
	}

	private String getName() {
		return this.name;
	}

	private String getMessage() {
		return this.message;
	}

	private String getLink() {
		return this.link;
	}

	private String getDescription() {
		return this.description;
	}

	private File getImageFile() {
		return this.imageFile;
	}

	private Bitmap getBitmap() {
		return this.bitmap;
	}

	private int getQuality() {
		return this.quality;
	}

	/**
	 * Expiry is stored as an absolute time: accessExpires is a duration in milliseconds added to
	 * now, so 3600000 means one hour after construction.
	 */
	private Facebooker(String fbAppId, long accessExpires) {
		super(fbAppId);
		super.setAccessExpires(System.currentTimeMillis() + accessExpires);
	}

	/**
	 * Double-checked lazy creation; only the first call's app id and expiry are used, and later
	 * calls return the existing object and ignore their arguments.
	 */
	public static Facebooker getInstance(String fbAppId, long accessExpires) {
		if (instance == null) {
			synchronized (Facebooker.class) {
				if (instance == null) {
					instance = new Facebooker(fbAppId, accessExpires);
				}
			}
		}
		return instance;
	}

	/**
	 * Prompts only when the session is not valid, so with a valid session the listener is never
	 * called; any exception is logged and swallowed.
	 */
	public void authorize(Activity activity, DialogListener dl) {
		try {
			if (!instance.isSessionValid()) {
				instance.authorize(activity, PERMISSION, dl);
			}
		} catch (Exception ex) {
			Log.e(CLASS_NAME, ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}

	public void publishToWall(Activity activity, String name, String message,
	String link, String description) {
		try {
			this.name = name;
			this.message = message;
			this.link = link;
			this.description = description;

			// Without a valid session the post waits for onComplete; cancel and both error
			// callbacks do nothing, so in those cases the post is dropped silently.
			if (!instance.isSessionValid()) {
				instance.authorize(activity, PERMISSION, -1, new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						try {
							publish(getName(), getMessage(), getLink(),
							getDescription());
						} catch (MalformedURLException e) {
							Log.e(CLASS_NAME, e.getMessage(), e);
							e.printStackTrace();
						} catch (IOException e) {
							Log.e(CLASS_NAME, e.getMessage(), e);
							e.printStackTrace();
						}
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(DialogError e) {
					}

					@Override
					public void onFacebookError(FacebookError e) {
					}
				});
			} else {
				publish(name, message, link, description);
			}
		} catch (Exception ex) {
			Log.e(CLASS_NAME, ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as the text overload, but the deferred post compresses the stored bitmap, and
	 * authorization cancel or failure is only logged.
	 */
	public void publishToWall(Activity activity, String message, final Bitmap bitmap,
			final int quality) {
		try {
			this.bitmap = bitmap;
			this.quality = quality;
			Log.v(CLASS_NAME, "in");

			this.message = message;
			Log.v(CLASS_NAME, "isSessionValid:" + instance.isSessionValid());
			if (!instance.isSessionValid()) {
				Log.v(CLASS_NAME, "authorize");
				instance.authorize(activity, PERMISSION, -1, new DialogListener() {

					@Override
					public void onComplete(Bundle values) {
						try {
							Log.v(CLASS_NAME, "publishing");
							publish(getMessage(), getBitmap(), getQuality());
						} catch (MalformedURLException e) {
							Log.e(CLASS_NAME, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(CLASS_NAME, e.getMessage(), e);
						}
					}

					@Override
					public void onCancel() {
						Log.v(CLASS_NAME, "onCancel");
					}

					@Override
					public void onError(DialogError e) {
						Log.e(CLASS_NAME, e.getMessage(), e);
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Log.e(CLASS_NAME, e.getMessage(), e);
					}
				});
			} else {
				publish(message, getBitmap(), quality);
			}
		} catch (Exception ex) {
			Log.e(CLASS_NAME, ex.getMessage(), ex);
		}
	}

	/**
	 * After authorization or with a valid session, this hands off to publishToWallWithMulti,
	 * passing the token from the onComplete bundle or from the current session.
	 */
	public void publishToWall(Activity activity, String message, // 發表訊息
	File imageFile, // 照片
	final boolean async, // 是否非同步
	final Thread[] followUp) {
		try {
			this.async = async;
			this.activity = activity;
			this.followUp = followUp;
			this.imageFile = imageFile;

			Log.v(CLASS_NAME, "in");
			this.message = message;
			Log.v(CLASS_NAME, "isSessionValid:" + instance.isSessionValid());
			if (!instance.isSessionValid()) {
				Log.v(CLASS_NAME, "authorize");
				instance.authorize(activity, PERMISSION, -1, new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						publishToWallWithMulti(getActivity(), values.getString("access_token"));
					}

					@Override
					public void onCancel() {
						Log.v(CLASS_NAME, "onCancel");
					}

					@Override
					public void onError(DialogError e) {
						Log.e(CLASS_NAME, e.getMessage(), e);
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Log.e(CLASS_NAME, e.getMessage(), e);
					}
				});
			} else {
				publishToWallWithMulti(activity, instance.getAccessToken());
			}
		} catch (Exception ex) {
			Log.e(CLASS_NAME, ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Either starts a background upload and shows a toast right away, or uploads on the calling
	 * thread and logs any failure. The follow-up threads are started next in both cases, so in
	 * async mode they can run before the upload is done. A Thread can be started only once, so
	 * each call needs fresh Thread objects.
	 */
	private void publishToWallWithMulti(Activity activity, String accessToken) {
		Log.v(CLASS_NAME, "publish");
		if (isAsync()) {
			// The background thread reads the token from the instance session, not from the
			// accessToken argument.
			asyncUploadPicture();
			Toast.makeText(activity, "背景開始上傳至facebook.",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				uploadPicture(accessToken, getMessage(), getImageFile());
			} catch (Exception ex) {
				Log.e(CLASS_NAME, ex.getMessage(), ex);
			}
		}
		if (getFollowUp() != null) {
			for (Thread followUp : getFollowUp()) {
				Log.v(CLASS_NAME, "followUp.start()");
				followUp.start();
			}
		}
	}

	/**
	 * Convenience form with no follow-up threads.
	 */
	public void publishToWall(Activity activity, String message,
	File imageFile, boolean async) {
		publishToWall(activity, message, imageFile, async, null);
	}

	/**
	 * Posts name, message, link and description as one feed entry through the SDK request; the raw
	 * response is only logged.
	 */
	private void publish(String name, String message, String link,
			String description) throws MalformedURLException, IOException {
		Bundle parameters = new Bundle();

		parameters.putString(PARAMETER_NAME_MESSAGE, message);
		parameters.putString(PARAMETER_NAME_NAME, name);
		parameters.putString(PARAMETER_NAME_LINK, link);
		parameters.putString(PARAMETER_NAME_DESCRIPTION, description);

		String response = instance.request(FB_FEED_GRAPH_PATH, parameters,
				FB_ACTION_TYPE);

		Log.v(CLASS_NAME, response);
	}

	/**
	 * Compresses the bitmap to JPEG bytes in memory and sends them under the picture parameter
	 * with the message to the photos path. The buffer is closed in finally even when compress or
	 * request throws.
	 */
	public void publish(String message, Bitmap bitmap, int quality)
	throws MalformedURLException, IOException {
		ByteArrayOutputStream out = null;
		try {
			Bundle parameters = new Bundle();
			parameters.putString(PARAMETER_NAME_MESSAGE, message);
			out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			parameters.putByteArray(PARAMETER_NAME_PHOTO, out.toByteArray());
			Log.v(CLASS_NAME, "publishing " + FB_PHOTOS_GRAPH_PATH);
			String response = request(FB_PHOTOS_GRAPH_PATH, parameters,
			FB_ACTION_TYPE);
			Log.v(CLASS_NAME, response);
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * Blocking multipart upload of an image file with the given token and a UTF-8 message, run on
	 * the calling thread. The client's connection manager is shut down in finally whether the
	 * request succeeds or throws, and network and IO errors propagate to the caller.
	 */
	public void uploadPicture(String token, String message, File imageFile)
			throws ParseException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
		HttpVersion.HTTP_1_1);
		HttpPost httppost = new HttpPost(PHOTO_UPLOAD_URL);
		MultipartEntity mpEntity = new MultipartEntity();

		mpEntity.addPart("access_token", new StringBody(token));
		ContentBody cbPicture = new FileBody(imageFile, CONTENTBODY_PHOTO);
		mpEntity.addPart(PARAMETER_NAME_PHOTO, cbPicture);
		mpEntity.addPart(PARAMETER_NAME_MESSAGE, new StringBody(message, Charset.forName("UTF-8")));

		httppost.setEntity(mpEntity);
		Log.v(CLASS_NAME, "executing request " + httppost.getRequestLine());
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			Log.v(CLASS_NAME, "getStatusLine " + response.getStatusLine());
			// The response body is read only for logging; the status is not checked, so an error
			// reply from the server does not throw.
			if (resEntity != null) {
				Log.v(CLASS_NAME, EntityUtils.toString(resEntity));
			}
			if (resEntity != null) {
				resEntity.consumeContent();
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends the same request as uploadPicture on a new thread, but reads imageFile and message
	 * from the fields when it runs, so a later call can change what it sends. Exceptions only
	 * print a stack trace.
	 */
	private void asyncUploadPicture() {
		new Thread() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					httpclient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

					HttpPost httppost = new HttpPost(PHOTO_UPLOAD_URL);

					MultipartEntity mpEntity = new MultipartEntity();
					mpEntity.addPart("access_token", new StringBody(instance
							.getAccessToken()));
					ContentBody cbPicture = new FileBody(imageFile,
					CONTENTBODY_PHOTO);
					mpEntity.addPart(PARAMETER_NAME_PHOTO, cbPicture);
					mpEntity.addPart(PARAMETER_NAME_MESSAGE, new StringBody(message,
							Charset.forName("UTF-8")));

					httppost.setEntity(mpEntity);
					Log.v(CLASS_NAME, "executing request "
							+ httppost.getRequestLine());
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity resEntity = response.getEntity();

					Log.v(CLASS_NAME, "getStatusLine " + response.getStatusLine());
					if (resEntity != null) {
						Log.v(CLASS_NAME, EntityUtils.toString(resEntity));
					}
					if (resEntity != null) {
						resEntity.consumeContent();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
}
