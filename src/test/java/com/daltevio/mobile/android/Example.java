/*
 * Drives the library end to end under Robolectric and prints what each part produced instead of
 * asserting it. A local image server on a free port answers 40x30 PNGs for /wide.png and 20x30
 * PNGs for any other path, so the two list rows can be told apart by size. Image loads finish on
 * worker threads and reach the views only when the test idles the main looper. GraphServer binds
 * port 443, and both servers are stopped in finally so that a failed step still frees their ports.
 */
package com.daltevio.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.daltevio.mobile.android.ext.Facebooker;
import com.daltevio.mobile.android.helper.NetWorkHelper;
import com.daltevio.mobile.android.widget.AbstractAsycImageAdapter;
import com.facebook.graph.GraphServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * What a host app does with the library, with Robolectric as the host: a list of images from
 * URLs, a network check, and a photo upload to the Graph server stand-in of stubs/.
 * Run: mvn -B test -Dtest=Example
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class Example {

	static class PhotoAdapter extends AbstractAsycImageAdapter {
		PhotoAdapter(Activity activity, ArrayList<String> urls) {
			super(activity, urls, android.R.drawable.ic_menu_gallery);
		}

		@Override
		protected String getImageUrl(int aIndex) {
			return (String) getRowDataList().get(aIndex);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a row the list hands back, as a real adapter would; displayImage then points
			// the same ImageView at the new URL.
			View row = convertView != null ? convertView : inflate(android.R.layout.activity_list_item);
			displayImage(position, (ImageView) row.findViewById(android.R.id.icon));
			return row;
		}
	}

	@Test
	public void run() throws Exception {
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", exchange -> {
			int width = exchange.getRequestURI().getPath().equals("/wide.png") ? 40 : 20;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", body);
			exchange.sendResponseHeaders(200, body.size());
			try (OutputStream out = exchange.getResponseBody()) {
				body.writeTo(out);
			}
		});
		images.start();
		GraphServer graph = GraphServer.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			String base = "http://127.0.0.1:" + images.getAddress().getPort();
			ListView list = new ListView(activity);
			list.setAdapter(new PhotoAdapter(activity,
					new ArrayList<String>(Arrays.asList(base + "/wide.png", base + "/narrow.png"))));
			activity.setContentView(list);
			// Gives the downloads about five seconds, 100 rounds of 50 ms. Each round idles the
			// main looper so that results posted from the loader threads get applied.
			for (int i = 0; i < 100; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (int i = 0; i < list.getChildCount(); i++) {
				Drawable image = ((ImageView) list.getChildAt(i).findViewById(android.R.id.icon)).getDrawable();
				// A row that is still waiting shows the default icon's size here, not 40x30 or
				// 20x30.
				System.out.println("row " + i + " shows an image of " + image.getIntrinsicWidth() + "x"
						+ image.getIntrinsicHeight());
			}

			System.out.println("network up: " + NetWorkHelper.hadNetWork(activity));

			File photo = File.createTempFile("photo", ".png");
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
			// If Facebooker holds no valid session, it signs in first, and the client grants a
			// token at once. It then posts the file. false picks the upload that FacebookerTest
			// shows running at once, not in the background.
			Facebooker.getInstance("example-app", 3600000).publishToWall(activity, "From the example", photo, false);
			for (GraphServer.Post post : graph.posts()) {
				System.out.println("Graph server kept a post to " + post.path + ": message=" + post.fields.get("message")
						+ ", picture of " + post.files.get("picture").length + " bytes");
			}
		} finally {
			graph.stop();
			images.stop(0);
		}
	}
}
