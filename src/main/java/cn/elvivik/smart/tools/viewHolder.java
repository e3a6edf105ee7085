/*
 * Holds one row's image and title views, stored as the row tag by PicwithTitleAdapter.
 */
package cn.elvivik.smart.tools;

import android.widget.ImageView;
import android.widget.TextView;

class viewHolder 
{
	public ImageView  image;
	public TextView title;
}
