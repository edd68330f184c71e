/*
 * Supplies an adapter-backed view with a fixed set of 20 drawable thumbnails, one per position,
 * and returns the string at the same position of a parallel id array as each item. Each row is
 * inflated once and then reused through a ViewHolder kept in the view's tag.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ThumbnailAdapter extends BaseAdapter {

    /**
     * Its length sets getCount, so videoIds needs at least as many entries; both arrays hold 20.
     */
    public Integer[] thumbnailIds = {
            R.drawable.thumbnail_1, R.drawable.thumbnail_2, R.drawable.thumbnail_3,
            R.drawable.thumbnail_4, R.drawable.thumbnail_5, R.drawable.thumbnail_6,
            R.drawable.thumbnail_7, R.drawable.thumbnail_8, R.drawable.thumbnail_9,
            R.drawable.thumbnail_10, R.drawable.thumbnail_11, R.drawable.thumbnail_12,
            R.drawable.thumbnail_13, R.drawable.thumbnail_14, R.drawable.thumbnail_15,
            R.drawable.thumbnail_16, R.drawable.thumbnail_17, R.drawable.thumbnail_18,
            R.drawable.thumbnail_19, R.drawable.thumbnail_20
    };

    public String[] videoIds = {
            "k1P4Zn9G33Q", "mJBDr4c53ww", "ebmPbW8CU78", "nVaThapyEpk", "s-N7K3_QakU", "mQTkWqnEHpg",
            "Xh9DkwrqqCg", "dCwA6VFyUJg", "WyIj1qzfeZI", "NcMBpfN4GwE", "bXVz5FcR25I", "rQmfDVWEjfY",
            "8SWc2m2riY0", "cBBnJD0VHJY", "pvg2iiup2DA", "DDpruRIBBSA", "CWK8rdiC3NA", "x_A-bz-STTc",
            "-01aIabfuzI", "S947Pj2fCOk"
    };

    private Context context;
    public ThumbnailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return thumbnailIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the id string, not the drawable.
        return videoIds[position];
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot tell positions apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // recycle view
        if (convertView == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.image_adapter, parent, false);

            holder = new ViewHolder();

            holder.thumbnail = (ImageView) view.findViewById(R.id.image_thumb);

            // tag view to object
            view.setTag(holder);
        } else {
            // fetch view
            holder = (ViewHolder) view.getTag();
        }
        // The image is set on every call, fresh or reused, so a recycled row never keeps the
        // previous position's image.
        holder.thumbnail.setImageResource(thumbnailIds[position]);

        return view;
    }

    class ViewHolder {
        ImageView thumbnail;
    }
}
