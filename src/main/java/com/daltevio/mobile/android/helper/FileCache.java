package com.daltevio.mobile.android.helper;

import android.content.Context;

import com.daltevio.mobile.android.constant.Constant;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps one file per URL in the app's cache folder, named by the hex digest of the URL.
 */
public class FileCache implements FileCacheable {

  private final File cacheDir;

  public FileCache(Context context) {
    cacheDir = context.getCacheDir();
  }

  public File getFile(String url) {
    try {
      byte[] digest = MessageDigest.getInstance(Constant.MESSAGE_DIGEST_ALGORITHM_STRING)
          .digest(url.getBytes());
      return new File(cacheDir, String.format("%0" + digest.length * 2 + "x",
          new BigInteger(1, digest)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Deletes the files that getFile names, and no other file of the cache folder.
   */
  public void clear() {
    // Every name that getFile gives has the same length: that of the digest in hex.
    String names = "[0-9a-f]{" + getFile("").getName().length() + "}";
    File[] files = cacheDir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isFile() && file.getName().matches(names)) {
          file.delete();
        }
      }
    }
  }
}
