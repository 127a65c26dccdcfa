/*
 * Declares a lookup from a URL string to a File, plus clearing.
 */
package com.daltevio.mobile.android.helper;

import java.io.File;

public interface FileCacheable {

    File getFile(String url);

    void clear();
}
