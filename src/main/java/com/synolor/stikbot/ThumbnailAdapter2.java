/*
 * Draws gallery cells for MovieItem entries: title, duration, a photo or movie icon, and a
 * thumbnail read from the _thumb.jpg file beside the entry's first clip. On every bind the
 * thumbnail is decoded, scaled to 210 by 150 pixels and given transparent rounded corners.
 * getCount is not overridden, so the cell count comes from the list passed to the constructor,
 * while getView reads the items field. setItems keeps the two in step only when given that same
 * list, as the gallery fragment does.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.stikbot.model.MovieItem;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter2 extends ArrayAdapter<MovieItem> {

	Context context;
	int layoutResId;
	ArrayList<MovieItem> items;

	
	public ThumbnailAdapter2(Context context, int layoutResourceId, ArrayList<MovieItem> photoItems){
		
		super(context, layoutResourceId, photoItems);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = photoItems;
	}

	/**
	 * Draws an opaque rounded rectangle, then draws the bitmap with SRC_IN so only pixels inside
	 * the rectangle survive, leaving the corners transparent. The radius is in pixels.
	 */
	public Bitmap roundCorners(Bitmap bitmap, float roundPixelSize) {
		int w=bitmap.getWidth();
		int h=bitmap.getHeight();
		Log.e("bitmap", w + " " + h);
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		canvas.drawARGB(0, 0, 0, 0);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(Color.parseColor("#000000"));
		Rect rect = new Rect(0, 0, w, h);
		RectF rect_f = new RectF(rect);

	
		canvas.drawRoundRect(rect_f, roundPixelSize, roundPixelSize, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * The argument order is height, then width: a 420 by 300 bitmap scaled to height 150 and width
	 * 210 gets factors 0.5 and 0.5.
	 */
	public Bitmap scaleBitmap(Bitmap bm, int desiredHeight, int desiredWidth) {

		int width = bm.getWidth();
		int height = bm.getHeight();
		
		Matrix matrix = new Matrix();
        matrix.postScale((float)desiredWidth / (float) width,	 (float)desiredHeight / (float) height);
		
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }
	
	public void setItems(ArrayList<MovieItem> itemData) {
		items = itemData;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(convertView == null){
		    
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(R.layout.gridview_item_cell, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.thumb_title);
			holder.timeView = (TextView) convertView.findViewById(R.id.thumb_time);
			holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb_img);
			holder.favoriteView = (ImageView) convertView.findViewById(R.id.thumb_isfav_img);
			holder.modeView = (ImageView) convertView.findViewById(R.id.thumb_actionmode_img);
		

			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// With an empty list nothing is bound and the cell is returned as inflated or recycled.
		if ( items.size() > 0) {
			MovieItem item = items.get(position);
			holder.titleView.setText(item.title);
			holder.modeView.setImageResource(item.type.equals(ActionModes.PHOTO) ? R.drawable.icon_photomode_v2 : R.drawable.icon_moviemode_v2);
			holder.timeView.setText(item.duration);

			// Example: /m/f1.jpg maps to /m/f1_thumb.jpg.
			String thumbPath = item.firstClipPath.replace(".jpg", "_thumb.jpg");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;  
			// Without a thumbnail file, the text and mode icon are still set and thumbView is
			// cleared, so a recycled cell shows no other movie's picture.
			if (!(new File(thumbPath)).exists()) {
				holder.thumbView.setImageDrawable(null);
			 	return convertView;
			}
			Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
			
			Bitmap scaledBitmap = scaleBitmap(bmp, 150, 210);
			bmp = roundCorners(scaledBitmap, 20);
			holder.thumbView.setImageBitmap(bmp);
		}


		
		return convertView;
	}

	/** Holder
	 */
	static class ViewHolder {
		TextView titleView;
		TextView timeView;
		ImageView thumbView;
		ImageView favoriteView;
		ImageView modeView;

	}
}
