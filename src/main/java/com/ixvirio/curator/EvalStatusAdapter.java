package com.ixvirio.curator;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fills the three fixed status rows of the eval status page (eval_list_view_element views) from
 * an EvalStatusModel. A null text hides its line.
 */
public class EvalStatusAdapter {
	private final EvalStatusModel mModel;

	public EvalStatusAdapter(EvalStatusModel model) {
		mModel = model;
	}

	/** Lends the list adapters' icon and background rules to the status rows. */
	private static class Icons extends EvalListViewAdapter {
		Icons(Context ctx) {
			super(ctx);
		}

		public int getCount() {
			return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return convertView;
		}
	}

	private static void setLine(View row, int id, String text, int colour, int sp) {
		TextView tv = (TextView) row.findViewById(id);
		tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
		tv.setText(text);
		tv.setTextColor(colour);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
	}

	/** Shows the row at position in row; nothing happens before the model has its rows. */
	public void updateView(Activity act, int position, View row) {
		EvalStatusData data = mModel.get(position);
		if (data == null) {
			return;
		}
		setLine(row, R.id.eval_list_view_label, data.label, data.labelColour, 16);
		setLine(row, R.id.eval_list_view_title, data.title, data.titleColour, 14);
		setLine(row, R.id.eval_list_view_line1, data.line1, data.lineColour, 14);
		setLine(row, R.id.eval_list_view_line2, data.line2, data.lineColour, 14);
		setLine(row, R.id.eval_list_view_detail, data.detail, data.detailColour, 12);
		setLine(row, R.id.eval_list_view_detail2, data.detail2, data.detailColour, 12);
		setLine(row, R.id.eval_list_view_connection, data.connection, data.connectionColour, 12);

		Icons icons = new Icons(act);
		ImageView image = (ImageView) row.findViewById(R.id.eval_list_view_image);
		image.setImageDrawable(ContextCompat.getDrawable(act,
				data.imageId != 0 ? data.imageId : icons.getIcon(data.imageType, data.bars)));
		icons.addBackgroundToImage(image, data.conType, data.isConnected, data.isInCvn);
	}
}
