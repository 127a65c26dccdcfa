/*
 * Base list adapter that shows rows from a shared list and loads each row's picture through one
 * ImageLoader. Subclasses supply a URL for each row index through getImageUrl, build row views
 * with inflate, and read rows through getRowDataList; displayImage joins the URL to an ImageView.
 * The loader is built from the application context with a default icon, and clearCache empties its
 * cache.
 */
package com.daltevio.mobile.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daltevio.mobile.android.graphics.ImageLoader;

import java.util.ArrayList;

abstract public class AbstractAsycImageAdapter extends BaseAdapter {

  private Activity activity;
  private ArrayList rowDataList;
  /**
   * Each adapter keeps its own activity's inflater.
   */
  private LayoutInflater inflater = null;

  public ImageLoader imageLoader;

  public AbstractAsycImageAdapter(Activity activity, ArrayList aRowDataList, int aDefaultIcon) {
    this.activity = activity;
    this.rowDataList = aRowDataList;
    inflater = (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    imageLoader = new ImageLoader(activity.getApplicationContext(), aDefaultIcon);
  }

  public int getCount() {
    return rowDataList.size();
  }

  /**
   * Returns the position itself, not the row object; subclasses read the row data through
   * getRowDataList.
   */
  public Object getItem(int position) {
    return position;
  }

  public long getItemId(int position) {
    return position;
  }

  protected void displayImage(int aIndex, ImageView aImageView) {
    imageLoader.DisplayImage(getImageUrl(aIndex), activity, aImageView);
  }

  protected abstract String getImageUrl(int aIndex);

  protected View inflate(int aId) {
    return inflater.inflate(aId, null);
  }

  protected ArrayList getRowDataList() {
    return rowDataList;
  }

  public void clearCache() {
    imageLoader.clearCache();
  }

}
