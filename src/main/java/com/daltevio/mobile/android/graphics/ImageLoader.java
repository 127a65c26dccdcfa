package com.daltevio.mobile.android.graphics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.daltevio.mobile.android.helper.FileCache;
import com.daltevio.mobile.android.helper.FileCacheable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews, loading them in the background through a memory cache
 * and a file cache; the default icon shows until an image is loaded.
 */
public class ImageLoader {
  public static final String CLASS_NAME = "ImageLoader";

  private final Map<String, Bitmap> memoryCache =
      Collections.synchronizedMap(new HashMap<String, Bitmap>());
  /**
   * The URL that each view waits for; adapters reuse row views for other URLs.
   */
  private final Map<ImageView, String> imageViews =
      Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
  private final ExecutorService executor = Executors.newFixedThreadPool(5);
  private final FileCacheable fileCache;
  private final int defaultIcon;

  public ImageLoader(Context context, int defaultIcon) {
    this.fileCache = new FileCache(context);
    this.defaultIcon = defaultIcon;
  }

  public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
    imageViews.put(imageView, url);
    Bitmap bitmap = memoryCache.get(url);
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
      return;
    }
    imageView.setImageResource(defaultIcon);
    executor.submit(new Runnable() {
      public void run() {
        final Bitmap loaded = getBitmap(url);
        if (loaded == null) {
          return;
        }
        memoryCache.put(url, loaded);
        activity.runOnUiThread(new Runnable() {
          public void run() {
            if (url.equals(imageViews.get(imageView))) {
              imageView.setImageBitmap(loaded);
            }
          }
        });
      }
    });
  }

  /**
   * From the file cache when the URL's file is there, else downloaded into that file first.
   */
  private Bitmap getBitmap(String url) {
    File file = fileCache.getFile(url);
    try {
      if (!file.exists()) {
        InputStream in = new URL(url).openStream();
        try {
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
          in.close();
        }
      }
      return BitmapFactory.decodeFile(file.getPath());
    } catch (IOException ex) {
      file.delete();
      Log.e(CLASS_NAME, ex.getMessage(), ex);
      return null;
    }
  }

  public void clearCache() {
    memoryCache.clear();
    fileCache.clear();
  }
}
