/*
 * Tests Facebooker against one GraphServer shared by the whole class, so the posts it keeps pile
 * up across test methods: test2 leaves two, test3 expects the third, and test4 expects the fourth
 * and fifth. Each test expires the session, which makes Facebooker sign in before posting, and
 * renews it afterwards. lastPost waits for a post and checks that it carries the token Facebooker
 * holds now.
 */
package com.daltevio.mobile.android.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.graph.GraphServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Facebooker is a singleton: the sign-in test runs first, while no session is held. Conscrypt is
 * off so that the Graph server stand-in and the client both use the JDK's TLS.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacebookerTest {
	/**
	 * Static so that the server and the singleton outlive each test instance JUnit creates.
	 */
	private static GraphServer graph;
	private static Facebooker facebooker;
	private Activity activity;

	@BeforeClass
	public static void startGraph() throws Exception {
		graph = GraphServer.start();
	}

	@AfterClass
	public static void stopGraph() {
		graph.stop();
	}

	@Before
	public void setUp() {
		// getInstance hands back the same object each time, so only the first test sees it without
		// a session.
		facebooker = Facebooker.getInstance("1234", 3600000);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Ends the session: the next post signs in first, and its callback posts. */
	private static void expire() {
		// The client's isSessionValid needs the current time to be below the expiry, so an expiry
		// of 0 fails it.
		facebooker.setAccessExpires(0);
	}

	private static void renew() {
		facebooker.setAccessExpires(System.currentTimeMillis() + 3600000);
	}

	/** Waits up to five seconds for the server to keep count posts, and returns the last. */
	private static GraphServer.Post lastPost(int count) throws InterruptedException {
		List<GraphServer.Post> posts = graph.posts();
		// posts() is the server's live list, so its size grows while this loop waits: at most 250
		// rounds of 20 ms.
		for (int i = 0; i < 250 && posts.size() < count; i++) {
			Thread.sleep(20);
		}
		assertEquals(count, posts.size());
		GraphServer.Post post = posts.get(count - 1);
		assertEquals(facebooker.getAccessToken(), post.fields.get("access_token"));
		return post;
	}

	@Test
	public void test1SignInCallsTheListenerOnlyWithoutASession() {
		final Bundle[] completed = new Bundle[1];
		DialogListener listener = new DialogListener() {
			public void onComplete(Bundle values) {
				// Fails if the listener runs a second time, which the final authorize call would
				// do if a valid session did not stop it.
				assertFalse("called twice", completed[0] != null);
				completed[0] = values;
			}

			public void onFacebookError(FacebookError e) {
			}

			public void onError(DialogError e) {
			}

			public void onCancel() {
			}
		};
		assertFalse(facebooker.isSessionValid());
		facebooker.authorize(activity, listener);
		assertNotNull(completed[0].getString("access_token"));
		assertTrue(facebooker.isSessionValid());
		facebooker.authorize(activity, listener);
	}

	@Test
	public void test2LinkPostReachesTheFeedWithOrWithoutASession() throws Exception {
		expire();
		// The first round posts after a sign-in, and the second with the session renewed at the
		// end of the first; both must send the same fields.
		for (int count = 1; count <= 2; count++) {
			facebooker.publishToWall(activity, "A link", "Look at this", "http://example.com/x", "About x");
			GraphServer.Post post = lastPost(count);
			assertEquals("me/feed", post.path);
			assertEquals("A link", post.fields.get("name"));
			assertEquals("Look at this", post.fields.get("message"));
			assertEquals("http://example.com/x", post.fields.get("link"));
			assertEquals("About x", post.fields.get("description"));
			renew();
		}
	}

	@Test
	public void test3BitmapPostReachesPhotosAsJpeg() throws Exception {
		expire();
		facebooker.publishToWall(activity, "A photo", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), 80);
		GraphServer.Post post = lastPost(3);
		renew();
		assertEquals("me/photos", post.path);
		assertEquals("A photo", post.fields.get("message"));
		byte[] jpeg = post.files.get("picture");
		// A JPEG stream begins with the bytes FF D8, so this shows the bitmap was compressed as
		// JPEG before the upload.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void test4FileUploadRunsAtOnceOrInTheBackground() throws Exception {
		File file = File.createTempFile("photo", ".png");
		// Not an image: the upload must pass the file's bytes through unchanged, since the server
		// never decodes them.
		byte[] bytes = "not really a png".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), bytes);

		expire();
		facebooker.publishToWall(activity, "上傳的照片", file, false);
		GraphServer.Post post = lastPost(4);
		renew();
		assertEquals("me/photos", post.path);
		assertEquals("上傳的照片", post.fields.get("message"));
		assertArrayEquals(bytes, post.files.get("picture"));

		final CountDownLatch followUps = new CountDownLatch(2);
		// Both threads are handed to publishToWall, and each counts the latch down when it runs,
		// so the await below proves that both were started.
		Thread[] threads = { new Thread(followUps::countDown), new Thread(followUps::countDown) };
		facebooker.publishToWall(activity, "背景上傳的照片", file, true, threads);
		// The toast is checked at once, before the background post is awaited.
		assertEquals("背景開始上傳至facebook.", ShadowToast.getTextOfLatestToast());
		assertTrue(followUps.await(5, TimeUnit.SECONDS));
		post = lastPost(5);
		assertEquals("背景上傳的照片", post.fields.get("message"));
		assertArrayEquals(bytes, post.files.get("picture"));
	}
}
