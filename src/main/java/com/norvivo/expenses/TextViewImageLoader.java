/*
 * Supplies two icons, named "folder" and "plus", as drawables for inline images in Html-formatted
 * text. Each is scaled to a square of the given size, and any other source name yields null.
 */
package com.norvivo.expenses;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.HashMap;

public class TextViewImageLoader implements Html.ImageGetter
{
  private HashMap<String, Drawable> imageMap;
  
  public TextViewImageLoader(Context context, int iconSize)
  {
    init(context, iconSize);
  }
  
  private void init(Context context, int iconSize)
  {
    imageMap = new HashMap<String, Drawable>();
    Resources r = context.getResources();
    addContextImage("folder", R.drawable.ic_action_collection, r, iconSize);
    addContextImage("plus", R.drawable.ic_content_new, r, iconSize);
  }
  
  private void addContextImage(String imageName, int resourceID, Resources r, int iconSize)
  {
    Drawable i = r.getDrawable(resourceID);
    // The bounds must be set here because Html text lays out the drawable using them; the result
    // is an iconSize by iconSize square.
    i.setBounds(0, 0, iconSize, iconSize);
    imageMap.put(imageName, i);
  }

  @Override
  public Drawable getDrawable(String source)
  {
    return imageMap.get(source);
  }
  
}
