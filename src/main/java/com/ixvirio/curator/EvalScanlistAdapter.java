/*
 * Adapts an EvalScanlistModel to a list, with one row per scanned network. getView inflates or
 * reuses a row and fills its title, status and detail text. It then colours the detail label and
 * the icon background by connected, blacklisted and isInCVN state, in that priority. A click on
 * the row opens EvalScanlistDialog for the row's title. Every getter reads the model live, so its
 * size and order at bind time decide what each row shows.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.curator.standardDialogs.eval.EvalScanlistDialog;
import com.ixvirio.hotspot.core.Hotspot;

public class EvalScanlistAdapter extends BaseAdapter {
	private static final transient String TAG = "EvalScanlistAdapter";
	/**
	 * The adapter holds this reference and reads through it on every call, so each row reflects
	 * the model's contents at the moment it is bound.
	 */
	final EvalScanlistModel mModel;

	private transient Context mContext;
	/**
	 * Per instance, so each adapter inflates with its own context.
	 */
	private transient LayoutInflater inflater = null;
	private static final transient int LEVEL = 3;

	public EvalScanlistAdapter(Context ctx, EvalScanlistModel mdl) {
		mModel = mdl;
		mContext = ctx;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
    public int getCount() {
        return mModel.size();
    }

    @Override
    public Object getItem(int position) {
        EvalScanlistData obj = mModel.get(position);
        return obj;
    }

    public EvalScanlistData get(int position) {
        return mModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever the model reorders.
        return position;
    }

    public int size() {
        return mModel.size();
    }

    /**
     * Connected wins over blacklisted, which wins over isInCVN. Each test calls mModel.get again,
     * and isConnected queries the wifi manager each time.
     */
    private void addBackgroundToImage(View v, int position) {
        v.setBackgroundResource(R.drawable.icon_background);
        GradientDrawable drawable = (GradientDrawable) v.getBackground();
        if (mModel.get(position).isConnected()) {
            drawable.setColor(v.getResources().getColor(R.color.eval_green));
        } else if (mModel.get(position).blacklisted) {
            drawable.setColor(v.getResources().getColor(
                    R.color.eval_light_grey));
        } else if (mModel.get(position).isInCVN) {
            drawable.setColor(v.getResources().getColor(R.color.eval_wifi));
        } else {
            drawable.setColor(v.getResources().getColor(R.color.eval_orange));
        }
    }

    /**
     * Uses the same priority and colours as addBackgroundToImage, so a row's label and icon
     * background match for the same state.
     */
    private void colouriseLabel(View v, int position, final int labelID) {
        TextView label = (TextView) v.findViewById(labelID);
        if (mModel.get(position).isConnected()) {
            label.setTextColor(v.getResources().getColor(R.color.eval_green));
        } else if (mModel.get(position).blacklisted) {
            label.setTextColor(v.getResources().getColor(
                    R.color.eval_light_grey));
        } else if (mModel.get(position).isInCVN) {
            label.setTextColor(v.getResources().getColor(R.color.eval_wifi));
        } else {
            label.setTextColor(v.getResources().getColor(R.color.eval_orange));
        }
    }

    /**
     * Bars outside 0..4 give 0. Resources.getDrawable cannot resolve 0, so the call in getView
     * throws, the inner catch logs it, and the image and its background are left unchanged.
     */
    protected int getIcon(int bars) {
        switch (bars) {
            case 0:
                return (R.drawable.wifi_0);
            case 1:
                return (R.drawable.wifi_1);
            case 2:
                return (R.drawable.wifi_2);
            case 3:
                return (R.drawable.wifi_3);
            case 4:
                return (R.drawable.wifi_4);
        }
        return (0);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // Inflated with a null parent, so layout parameters from the element's root in XML are
            // not applied.
            vi = inflater.inflate(R.layout.eval_scanlist_view_element, null);
        }
        try {
            TextView title = (TextView) vi
                    .findViewById(R.id.eval_scanlist_view_title);
            TextView status = (TextView) vi
                    .findViewById(R.id.eval_scanlist_view_status);
            TextView detail = (TextView) vi
                    .findViewById(R.id.eval_scanlist_view_detail);
            ImageView thumbImage = (ImageView) vi
                    .findViewById(R.id.eval_scanlist_view_image);

            // The title is stored as the content description so the click listener reads it back
            // from the view; a recycled row therefore opens the dialog for the item it currently
            // shows.
            vi.setContentDescription(get(position).title);
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EvalScanlistDialog.showDialog(mContext, v.getContentDescription().toString());
                }
            });

            try {
                // A position past the model's size shows diagnostic text and the wifi_0 icon
                // instead of item data.
                if (size() > position) {
                    String bs = "";

                    // bssids holds further entries grouped under this one, and the shown count
                    // adds one for this entry. Three extra entries show as (4 APs), and none shows
                    // no suffix.
                    int bc = get(position).bssids.size();
                    if (bc > 0) {
                        bc++; // add one for the one we've got
                        bs = " (" + bc + " APs)";
                    }

                    title.setText(get(position).title + bs);
                    status.setText(get(position).line);
                    detail.setText(get(position).detail);

                    colouriseLabel(vi, position, R.id.eval_scanlist_view_detail);

                    Drawable img = mContext.getResources().getDrawable(
                            getIcon(get(position).bars));
                    addBackgroundToImage(thumbImage, position);
                    thumbImage.setImageDrawable(img);
                } else {
                    title.setText("Data size:" + size());
                    status.setText("position " + position);
                    detail.setText("-");
                    thumbImage.setImageDrawable(mContext.getResources()
                            .getDrawable(R.drawable.wifi_0));
                }
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return (vi);
    }

}
