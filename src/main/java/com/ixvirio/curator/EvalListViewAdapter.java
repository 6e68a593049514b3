/*
 * Provides shared helpers for list adapters whose rows show a signal icon beside text columns,
 * while subclasses supply the BaseAdapter item methods. getIcon maps an icon type and bar count to
 * a drawable. addBackgroundToImage tints a shared rounded background by type and connection state.
 * showIcon sizes the thumbnail and sets the showIcons flag that resizeView later reads. resizeView
 * must run after the row has been measured, because every size it uses comes from getMeasured
 * calls; it widens the right-hand views and narrows the centre views so the row fits its measured
 * width.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

abstract public class EvalListViewAdapter extends BaseAdapter {
	private static final String TAG = "ListViewAdapter";
	/**
	 * Static, so every adapter instance shares one inflater, and each constructor replaces it with
	 * one taken from its own context.
	 */
	protected static LayoutInflater inflater = null;
	protected Context mContext;
	/**
	 * Written by showIcon and read by resizeView, where true reserves a tenth of the row width for
	 * the icon column and false reserves none.
	 */
	protected boolean showIcons = true;

	public EvalListViewAdapter(Context ctx) {
		mContext = ctx;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns 0 rather than a resource id when imageType is not 1 or 2 or bars is outside 0..4;
	 * both types map to the same wifi_0..wifi_4 set, so (2, 3) and (1, 3) both give wifi_3.
	 */
	protected int getIcon(int imageType, int bars) {
		switch (imageType) {
		case 1:
			// mobile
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
			// Ends type 1 when bars is outside 0..4, leaving the method to return 0.
			break;
		case 2:
			// wifi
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
		}
		return (0);
	}
	
	/**
	 * With setLevel true the thumbnail becomes a square a twelfth of the row's measured width,
	 * with a 6sp title; a 600 px row gives 50 by 50. With false the title is emptied, its text
	 * size is set to 0 and the image to 0 by 0, which hides both without removing them from the
	 * layout.
	 */
	protected void showIcon(View vi, boolean setLevel) {
	    TextView imageTitle = (TextView) vi.findViewById(R.id.eval_list_view_image_title);
	    ImageView thumbImage = (ImageView) vi.findViewById(R.id.eval_list_view_image);
	    int newSize=0;
	    if (setLevel) {
	        showIcons=true;
	        // A row that has not been measured yet reports width 0, which also yields a 0-size
	        // image.
	        int viewSize = vi.getMeasuredWidth();
            imageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
	        newSize = viewSize / 12;
	    } else {
            showIcons=false;
	        imageTitle.setText("");
	        imageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
	    }
        LayoutParams thumbParams = thumbImage.getLayoutParams();
        thumbParams.width = newSize;
        thumbParams.height = newSize;
        thumbImage.setLayoutParams(thumbParams);
        thumbImage.requestLayout(); 	         
	}
	
	/**
	 * The background is cast to GradientDrawable so it can be recoloured in place. Mobile icons
	 * are coloured by connection alone. Wifi icons go connected, then isInCVN, then orange. Type 3
	 * needs both connected and isInCVN for the wifi colour. Any other type is dark grey. The
	 * Boolean arguments are unboxed when tested, so a null one throws.
	 */
	protected void addBackgroundToImage(View v, int type, Boolean isConnected, Boolean isInCVN) {
		v.setBackgroundResource(R.drawable.icon_background);
		GradientDrawable drawable = (GradientDrawable) v.getBackground();
		if (type == EvalModel.MOBILE_ICON) {
            v.setPadding(5, 5, 5, 5);
            if (isConnected) {
                drawable.setColor(v.getResources().getColor(
                        R.color.eval_mobile));
            } else {
                drawable.setColor(v.getResources().getColor(
                        R.color.eval_dark_grey));
            }
		} else if (type == EvalModel.WIFI_ICON) {
		    v.setPadding(1, 1, 1, 1);
			if (isConnected) {
				drawable.setColor(v.getResources().getColor(R.color.eval_wifi));
			} else if (isInCVN) {
				drawable.setColor(v.getResources().getColor(R.color.eval_green));
			} else {
				drawable.setColor(v.getResources().getColor(R.color.eval_orange));
			}
		} else if (type == 3) {
            v.setPadding(5, 5, 5, 5);
	        if (isConnected) {
	            if (isInCVN) {
	                drawable.setColor(v.getResources().getColor(R.color.eval_wifi));
	            } else {
	                drawable.setColor(v.getResources().getColor(R.color.eval_orange));
	            }
	        } else {
                drawable.setColor(v.getResources().getColor(
                        R.color.eval_dark_grey));
	        }
		} else {
            drawable.setColor(v.getResources().getColor(
                    R.color.eval_dark_grey));
		}
	}

    /**
     * The right column gets the larger of 35% of the row width and the widest of its three detail
     * views. The centre column takes what is left after that and the icon column. For example, a
     * 1000 px row with icons shown and details at most 300 px wide gives right 350, icon 100 and
     * centre 550.
     */
    void resizeView(View vi) {

        // Both running heights start with 6 px of slack and then add the measured heights of the
        // views stacked in that column.
        int rightColumnHeight = 6;
        // centre column does left and centre columns
        int centreViewHeight = 6;       
        
        int viewWidth = vi.getMeasuredWidth();
        int imageViewWidth = showIcons ? viewWidth / 10 : 0;
        
        View detailView = vi.findViewById(R.id.eval_list_view_detail);
        int detailWidth = detailView.getMeasuredWidth();
        int detailHeight = detailView.getMeasuredHeight();
        rightColumnHeight += detailHeight;
        View detail2View = vi.findViewById(R.id.eval_list_view_detail2);
        int detail2Width = detail2View.getMeasuredWidth();
        int detail2Height = detail2View.getMeasuredHeight();
        rightColumnHeight += detail2Height;
        View connectionView = vi.findViewById(R.id.eval_list_view_connection);
        int connectionWidth = connectionView.getMeasuredWidth();
        int connectionHeight = connectionView.getMeasuredHeight();
        rightColumnHeight += connectionHeight;

        int rightColumnWidth = (int) Math.max((viewWidth * 0.35),Math.max(detailWidth, Math.max(detail2Width,connectionWidth)));       
        int centreColumnWidth = viewWidth - rightColumnWidth - imageViewWidth;   
        
        // Right-column views are only widened to the column width here, never narrowed.
        if (detailWidth < rightColumnWidth) {
            LayoutParams params = detailView.getLayoutParams();
            params.width = rightColumnWidth;
            detailView.setLayoutParams(params);
            detailView.requestLayout();
        }
        
        if (detail2Width < rightColumnWidth) {
            LayoutParams params = detail2View.getLayoutParams();
            params.width = rightColumnWidth;
            detail2View.setLayoutParams(params);
            detail2View.requestLayout();
        }
        
        if (connectionWidth < rightColumnWidth) {
            LayoutParams params = connectionView.getLayoutParams();
            params.width = rightColumnWidth;
            connectionView.setLayoutParams(params);
            connectionView.requestLayout();
        }  
        
        // Centre views are only narrowed, to centreColumnWidth, when they measure wider than it;
        // the same variable is reused for each view in turn.
        View rightColumn = vi.findViewById(R.id.eval_list_view_line1);
        int centreWidth = rightColumn.getMeasuredWidth();
        centreViewHeight += rightColumn.getMeasuredHeight();
        if (centreWidth > centreColumnWidth) {
            LayoutParams params = rightColumn.getLayoutParams();
            params.width = centreColumnWidth;
            rightColumn.setLayoutParams(params);
            rightColumn.requestLayout();
        }
        rightColumn = vi.findViewById(R.id.eval_list_view_line2);
        centreWidth = rightColumn.getMeasuredWidth();
        centreViewHeight += rightColumn.getMeasuredHeight();
        if (centreWidth > centreColumnWidth) {
            LayoutParams params = rightColumn.getLayoutParams();
            params.width = centreColumnWidth;
            rightColumn.setLayoutParams(params);
            rightColumn.requestLayout();
        }
        rightColumn = vi.findViewById(R.id.eval_list_view_title);
        centreWidth = rightColumn.getMeasuredWidth();
        centreViewHeight += rightColumn.getMeasuredHeight();
        if (centreWidth > centreColumnWidth) {
            LayoutParams params = rightColumn.getLayoutParams();
            params.width = centreColumnWidth;
            rightColumn.setLayoutParams(params);
            rightColumn.requestLayout();
        }
        
        // left
        rightColumn = vi.findViewById(R.id.eval_list_view_centre);
        centreWidth = rightColumn.getMeasuredWidth();
        int leftViewHeight = rightColumn.getMeasuredHeight();
        // The tallest of the centre container, the summed centre rows and the summed right rows
        // sets the right container's height below.
        int rightViewHeight = Math.max(leftViewHeight,Math.max(centreViewHeight,rightColumnHeight));
        if (centreWidth > centreColumnWidth) {
            LayoutParams params = rightColumn.getLayoutParams();
            params.width = centreColumnWidth;
            rightColumn.setLayoutParams(params);
            rightColumn.requestLayout();
        }
        
        // right column
        rightColumn = vi.findViewById(R.id.eval_list_view_right);
        centreWidth = rightColumn.getMeasuredWidth();
        
        // The right container is resized when it is narrower than the right column or the centre
        // container is shorter than the tallest column. For example, with a centre container of
        // 80, centre rows summing to 96 including slack and right rows to 90, it gets height 96
        // minus a 30 px connection view, which is 66.
        if (centreWidth < rightColumnWidth || leftViewHeight < rightViewHeight) {
            LayoutParams params = rightColumn.getLayoutParams();
            params.width = rightColumnWidth;
            params.height = rightViewHeight-connectionHeight;
            rightColumn.setLayoutParams(params);
            rightColumn.requestLayout();
        }
    }
	
}
