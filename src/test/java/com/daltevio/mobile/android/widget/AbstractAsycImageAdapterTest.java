/*
 * Tests the image adapter against a local server that answers a 7x5 PNG for /a.png, an 11x13 PNG
 * for /b.png and 404 for any other path, counting requests per path. Loads run on worker threads
 * and post their results to the main looper, so await sleeps and idles the looper until a row
 * shows the wanted size. The one test goes through first loads, a failed load, row reuse, a second
 * adapter and cache clearing, in that order, because later steps rely on what earlier steps
 * cached.
 */
package com.daltevio.mobile.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractAsycImageAdapterTest {
	private static final int DEFAULT_ICON = android.R.drawable.ic_menu_gallery;

	/** A host app's adapter: one row per image URL. */
	static class RowAdapter extends AbstractAsycImageAdapter {
		RowAdapter(Activity activity, ArrayList<String> urls) {
			super(activity, urls, DEFAULT_ICON);
		}

		@Override
		protected String getImageUrl(int aIndex) {
			return (String) getRowDataList().get(aIndex);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : inflate(android.R.layout.activity_list_item);
			displayImage(position, (ImageView) row.findViewById(android.R.id.icon));
			return row;
		}
	}

	/**
	 * Concurrent because the server's handler threads update it while the test thread reads it.
	 */
	private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.merge(path, 1, Integer::sum);
			byte[] body = path.equals("/a.png") ? png(7, 5) : path.equals("/b.png") ? png(11, 13) : null;
			// A length of -1 sends no body. For the 404, ImageLoader's openStream throws an
			// IOException, and the cache file is deleted.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] png(int width, int height) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static String size(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
	}

	/** Idles the main looper until the row shows the size, or the tries run out. */
	private static ImageView await(View row, String size, int tries) throws InterruptedException {
		ImageView view = row.findViewById(android.R.id.icon);
		// Each try sleeps 20 ms and then idles; the loop stops early once the size matches, so a
		// size that never matches runs every try.
		for (int i = 0; i < tries && !size(view).equals(size); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view;
	}

	@Test
	public void rowsShowTheirOwnImagesThroughTheCaches() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The default icon's intrinsic size, measured the same way, for comparing rows that are
		// still waiting.
		String defaultSize = size(new ImageView(activity) {{ setImageResource(DEFAULT_ICON); }});
		ArrayList<String> urls = new ArrayList<String>(Arrays.asList(
				base + "/a.png", base + "/b.png", base + "/missing.png"));
		RowAdapter adapter = new RowAdapter(activity, urls);
		assertEquals(3, adapter.getCount());
		// Another activity's adapter leaves this adapter's rows in this activity.
		new RowAdapter(Robolectric.buildActivity(Activity.class).setup().get(), urls);
		assertSame(activity, adapter.getView(2, null, null).getContext());

		View missing = adapter.getView(2, null, null);
		View a = adapter.getView(0, null, null);
		View b = adapter.getView(1, null, null);
		// Right after getView, the row shows the default icon, since nothing is in memory yet.
		assertEquals(defaultSize, size((ImageView) a.findViewById(android.R.id.icon)));
		ImageView aView = await(a, "7x5", 250);
		assertTrue(aView.getDrawable() instanceof BitmapDrawable);
		assertEquals("7x5", size(aView));
		assertEquals("11x13", size(await(b, "11x13", 250)));
		// Waits until the server has at least seen the request for the missing image.
		for (int i = 0; i < 250 && !requests.containsKey("/missing.png"); i++) {
			Thread.sleep(20);
		}
		// "none" never matches, so this idles all 15 tries, about 300 ms, before checking that the
		// failed load left the default icon.
		assertEquals(defaultSize, size(await(missing, "none", 15)));

		// A reused row takes its new URL, from memory at once; a new adapter reads the file cache.
		adapter.getView(0, b, null);
		// No idling is needed: the bitmap for a is already in memory, so it is set during getView.
		assertEquals("7x5", size((ImageView) b.findViewById(android.R.id.icon)));
		assertEquals("7x5", size(await(new RowAdapter(activity, urls).getView(0, null, null), "7x5", 250)));
		// Still one request: neither the reuse nor the second adapter downloaded a.png again.
		assertEquals(Integer.valueOf(1), requests.get("/a.png"));

		File cacheDir = activity.getApplicationContext().getCacheDir();
		// Two files, for a and b; the missing image's file was deleted when its download failed.
		assertEquals(2, cacheDir.listFiles().length);
		adapter.clearCache();
		// clearCache removes only the digest-named files, and here those were all the folder held.
		assertEquals(0, cacheDir.listFiles().length);
	}
}
