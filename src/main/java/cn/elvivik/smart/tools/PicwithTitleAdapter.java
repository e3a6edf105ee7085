/*
 * Feeds an adapter view with titled images whose drawables are given directly as resource ids. The
 * constructor pairs titles with ids into Picture entries. getView inflates a gvitem row or
 * recycles one, caches its views in a viewHolder tag and resizes the image by the scale factor.
 */
package cn.elvivik.smart.tools;

import android.content.Context;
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

public class PicwithTitleAdapter extends BaseAdapter
{
	private List<Picture> pictures;
	private LayoutInflater inflater;
	private int imagew,imageh;
	private double pwidth,pheight;
	public PicwithTitleAdapter(String[] titles,int[] imageids,Context context,double pwidth,int w,int h)
	{
		imageh=h;
		imagew=w;
		this.pwidth=pwidth;
		Picture picture;
		pictures=new ArrayList<Picture>();
		inflater=LayoutInflater.from(context);
		// The count follows imageids.length, so titles must be at least as long.
		for(int i=0;i<imageids.length;i++)
		{
			picture=new Picture(titles[i],imageids[i]);
			pictures.add(picture);
		}
	}
	@Override
	public int getCount()
	{
		return pictures!=null?pictures.size():0;
	}

	@Override
	public Object getItem(int position)
	{
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		viewHolder holder=null;
		if(convertView==null)
		{
			holder=new viewHolder();
			convertView=inflater.inflate(R.layout.gvitem, null);
			holder=new viewHolder();
			holder.title=(TextView)convertView.findViewById(R.id.gvtext);
			holder.image=(ImageView)convertView.findViewById(R.id.gvitemimage);
			// The image size is imagew and imageh times pwidth, truncated to int, e.g. 64 by 64 at
			// 1.5 gives 96 by 96; it is set only once per inflated row because recycled rows keep
			// it.
			LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams((int)(imagew*pwidth), (int) (imageh*pwidth));
			lp1.gravity=Gravity.CENTER;
			holder.image.setLayoutParams(lp1);
			holder.title.setTextSize(18);
			convertView.setTag(holder);
		}
		else 
		{
			holder=(viewHolder)convertView.getTag();
		}
		// Title and image are both rewritten on every call, so a recycled row does not keep the
		// content of the position it showed before.
		holder.title.setText(pictures.get(position).GetTitle());
		holder.image.setImageResource(pictures.get(position).GetImageid());
		return convertView;
	}

}
