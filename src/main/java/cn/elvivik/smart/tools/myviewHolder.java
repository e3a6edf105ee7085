/*
 * Holds one row's image and title views, stored as the row tag by PictureAdapter.
 */
package cn.elvivik.smart.tools;

import android.widget.ImageView;
import android.widget.TextView;

class myviewHolder
{
	public ImageView  image;
	public TextView title;
}
