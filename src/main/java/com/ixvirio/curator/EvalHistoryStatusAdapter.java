/*
 * Adapts the two status rows of EvalHistoryModel to a list. getCount() asks the model for its row
 * count, and getView() fills a row layout from the EvalStatusData at that position, hiding absent
 * fields by blanking and shrinking them. After each bind it registers a one-shot layout listener.
 * Once the row is measured, that listener caps the text columns at 70% of the row width and raises
 * the right-hand columns to at least 30%. Every call goes through the no-argument getInstance(),
 * so the model is expected to be initialised already.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.core.Hotspot;

public class EvalHistoryStatusAdapter extends EvalListViewAdapter {

    private static final String TAG = "EvalHistoryStatusAdapter";

    public EvalHistoryStatusAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Builds the width-adjusting listener for one row. For a row 1000 px wide, a line1 measured at
     * 800 px is set to 700 px, and a detail column measured at 200 px is widened to 300 px;
     * columns already within those limits are left alone.
     */
    ViewTreeObserver.OnGlobalLayoutListener createStatusLayoutListener(final View vi) {
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    int historyViewWidth = vi.getMeasuredWidth();
                    View cv;
                    cv = vi.findViewById(R.id.eval_list_view_line1);
                    int width = cv.getMeasuredWidth();
                    if (width > historyViewWidth * 0.7) {
                        ViewGroup.LayoutParams lparams = cv.getLayoutParams();
                        lparams.width = (int) (historyViewWidth * 0.7);
                        cv.setLayoutParams(lparams);
                        cv.requestLayout();
                    }
                    cv = vi.findViewById(R.id.eval_list_view_line2);
                    if (cv.getMeasuredWidth() > historyViewWidth * 0.7) {
                        ViewGroup.LayoutParams lparams = cv.getLayoutParams();
                        lparams.width = (int) (historyViewWidth * 0.7);
                        cv.setLayoutParams(lparams);
                        cv.requestLayout();
                    }
                    cv = vi.findViewById(R.id.eval_list_view_title);
                    if (cv.getMeasuredWidth() > historyViewWidth * 0.7) {
                        ViewGroup.LayoutParams lparams = cv.getLayoutParams();
                        lparams.width = (int) (historyViewWidth * 0.7);
                        cv.setLayoutParams(lparams);
                        cv.requestLayout();
                    }
                    cv = vi.findViewById(R.id.eval_list_view_centre);
                    if (cv.getMeasuredWidth() > historyViewWidth * 0.7) {
                        ViewGroup.LayoutParams lparams = cv.getLayoutParams();
                        lparams.width = (int) (historyViewWidth * 0.7);
                        cv.setLayoutParams(lparams);
                        cv.requestLayout();
                    }
                    // The right-hand columns get a minimum of 30% of the row width rather than a
                    // maximum.
                    cv = vi.findViewById(R.id.eval_list_view_right);
                    if (cv.getMeasuredWidth() < historyViewWidth * 0.3) {
                        ViewGroup.LayoutParams lparams = cv.getLayoutParams();
                        lparams.width = (int) (historyViewWidth * 0.3);
                        cv.setLayoutParams(lparams);
                        cv.requestLayout();
                    }
                    cv = vi.findViewById(R.id.eval_list_view_detail);
                    if (cv.getMeasuredWidth() < historyViewWidth * 0.3) {
                        ViewGroup.LayoutParams lparams = cv.getLayoutParams();
                        lparams.width = (int) (historyViewWidth * 0.3);
                        cv.setLayoutParams(lparams);
                        cv.requestLayout();
                    }
                    cv = vi.findViewById(R.id.eval_list_view_detail2);
                    if (cv.getMeasuredWidth() < historyViewWidth * 0.3) {
                        ViewGroup.LayoutParams lparams = cv.getLayoutParams();
                        lparams.width = (int) (historyViewWidth * 0.3);
                        cv.setLayoutParams(lparams);
                        cv.requestLayout();
                    }
                    // Removing itself after one pass stops the requestLayout() calls above from
                    // triggering it again on every later layout. If a view lookup throws, this
                    // removal is skipped and the listener runs again on the next layout.
                    vi.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } catch (Exception e) {
                    Hotspot.hotspotLog(TAG, Log.ERROR, "Failed to count child history width");
                }
            }
        };
        return listener;
    }

    @Override
    public int getCount() {
        return EvalHistoryModel.getInstance().statusSize();
    }

    /**
     * The item is just its position; getView() reads the model directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {

        Hotspot.hotspotLog(TAG, Log.DEBUG, "GetView pos=" + position);

        View vi = convertView;

        // Reuses a recycled row when one is given; otherwise a new row is inflated without a
        // parent.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.eval_list_view_element, null);
        }

        // getStatusPosition() returns null only past the status rows, and getCount() offers only
        // positions within them.
        EvalStatusData data = EvalHistoryModel.getInstance().getStatusPosition(position);

        TextView label = (TextView) vi.findViewById(R.id.eval_list_view_label);
        TextView title = (TextView) vi.findViewById(R.id.eval_list_view_title);
        TextView line1 = (TextView) vi.findViewById(R.id.eval_list_view_line1);
        TextView line2 = (TextView) vi.findViewById(R.id.eval_list_view_line2);
        TextView detail = (TextView) vi.findViewById(R.id.eval_list_view_detail);
        TextView detail2 = (TextView) vi.findViewById(R.id.eval_list_view_detail2);
        TextView connection = (TextView) vi.findViewById(R.id.eval_list_view_connection);

        ImageView thumbImage = (ImageView) vi.findViewById(R.id.eval_list_view_image);

        label.setPadding(0, 0, 0, 0);

        // The title is emptied and given text size 0 on every bind, so status rows never show it.
        title.setText("");
        title.setTextSize(0);

        if (data.label != null) {
            label.setTextColor(data.labelColour);
            label.setText(data.label);
        } else {
            label.setText("");
        }

        // Absent fields are blanked and shrunk to 2sp, so they take almost no height instead of
        // leaving a full empty line.
        if (data.detail != null) {
            detail.setTextColor(data.detailColour);
            detail.setText(data.detail);
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            detail.setText("");
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2);
        }

        if (data.detail2 != null) {
            detail2.setTextColor(data.detailColour);
            detail2.setText(data.detail2);
            detail2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            detail2.setText("");
            detail2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2);
        }

        if (data.line2 != null) {
            line2.setText(data.line2);
            line2.setTextColor(data.lineColour);
            line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            line2.setText("");
            line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2);
        }

        if (data.line1 != null) {
            line1.setText(data.line1);
            line1.setTextColor(data.lineColour);
            line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            line1.setText("");
            line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 2);
        }

        if (data.connection != null) {
            connection.setText(data.connection);
            connection.setTextColor(data.connectionColour);
            connection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            // A missing connection leaves a single space at 4sp.
            connection.setText(" ");
            connection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 4);
        }

        // The icon resource comes from the inherited getIcon(), using the row's image type and bar
        // count.
        Drawable img = mContext.getResources().getDrawable(getIcon(data.imageType, data.bars));
        thumbImage.setImageDrawable(img);

        showIcon(vi, false);

        // The background is chosen from the row's connection type and its connected and CVN flags.
        addBackgroundToImage(thumbImage, data.conType, data.isConnected, data.isInCvn);

        // A new listener is attached on every bind, including binds of recycled rows, so widths
        // are re-checked after each rebind.
        vi.getViewTreeObserver().addOnGlobalLayoutListener(createStatusLayoutListener(vi));

        return vi;
    }
}
