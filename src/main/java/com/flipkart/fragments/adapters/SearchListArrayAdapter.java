/*
 * An ArrayAdapter with a flag, true at first, that hasMoreResults and noMoreResults switch;
 * subclasses can read the protected field to know whether more results remain.
 */
package com.flipkart.fragments.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SearchListArrayAdapter<T> extends ArrayAdapter<T> {
  protected boolean hasMoreResults = true;

  public SearchListArrayAdapter(Context context, int resource, List<T> objects) {
    super(context, resource, objects);
  }
  
  public void hasMoreResults(){
    hasMoreResults = true;
  }
  
  public void noMoreResults(){
    hasMoreResults = false;
  }
}
