/*
 * Feeds a list view with one row per room picture, each row showing a title and an image. The
 * constructor zips three parallel arrays into Myimage entries. getView inflates a roomitem row or
 * recycles one, and keeps the row's views in a myviewHolder tag. It then loads the image either
 * from a file in the external storage ltsmart folder or from a bundled drawable found by name.
 */
package cn.elvivik.smart.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvivik.smart3.R;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends BaseAdapter
{
	private List<Myimage> myimages;
	private LayoutInflater inflater;
	private Context context;
	private int imagew,imageh;
	/**
	 * pwidth scales both imagew and imageh when a row is sized, e.g. w=100, h=80 with pwidth 1.5
	 * gives a 150 by 120 pixel image.
	 */
	private double pwidth,pheight;
	public PictureAdapter(String[] titles,String[] images,String[] diys,Context context,double pwidth,int w,int h)
	{
		this.context=context;
		imageh=h;
		imagew=w;
		this.pwidth=pwidth;
		Myimage myimage;
		myimages=new ArrayList<Myimage>();
		inflater=LayoutInflater.from(context);
		// The entry count follows images.length, so titles and diys must hold at least as many
		// elements or this loop throws ArrayIndexOutOfBoundsException.
		for(int i=0;i<images.length;i++)
		{
			myimage=new Myimage(titles[i],images[i],diys[i]);
			myimages.add(myimage);
		}
	}
	@Override
	public int getCount()
	{
		return myimages!=null?myimages.size():0;
	}

	@Override
	public Object getItem(int position)
	{
		return myimages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		myviewHolder holder=null;
		if(convertView==null)
		{
			holder=new myviewHolder();
			convertView=inflater.inflate(R.layout.roomitem, null);
			holder=new myviewHolder();
			holder.title=(TextView)convertView.findViewById(R.id.roomtext);
			holder.image=(ImageView)convertView.findViewById(R.id.roomimage);
			// Size and gravity are set only on a freshly inflated row, since a recycled
			// convertView keeps the params it got here.
			LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams((int)(imagew*pwidth), (int) (imageh*pwidth));
			lp1.gravity=Gravity.CENTER;
			holder.image.setLayoutParams(lp1);
			holder.title.setTextSize(18);
			convertView.setTag(holder);
		}
		else 
		{
			holder=(myviewHolder)convertView.getTag();
		}
		holder.title.setText(myimages.get(position).GetTitle());
		String name=myimages.get(position).GetImagestr();
		String diy=myimages.get(position).GetDiy();
		// The literal N marks a row without a custom picture; any other value is treated as a file
		// name inside the ltsmart folder.
		if(!diy.equals("N"))
		{
			Log.v("share", diy);
			Bitmap  map=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/ltsmart/"+diy);
			BitmapDrawable bd=new BitmapDrawable(map);
			holder.image.setImageDrawable(bd);
		}
		else {
			// Strips the extension, e.g. room1.png becomes room1, because getIdentifier looks
			// drawables up by bare name and returns 0 when nothing matches.
			String[] sp=name.split("\\.");
			int resid=context.getResources().getIdentifier(sp[0], "drawable", context.getString(R.string.pagename));
			holder.image.setImageResource(resid);
		}
		
		return convertView;
	}

}
