/*
 * Builds and shows the confirmation dialog used when the terms are declined, from a custom title
 * view and a body holding styled text items. Clicks are forwarded to the responder: the read-terms
 * text calls readTerms, the maybe-now text calls dialogClosing(true), and the close icon calls
 * dialogClosing(false). dismissAlert closes the dialog built by display and does nothing before
 * display has run.
 */
package com.ixvirio.curator.standardDialogs.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotEula;

/**
 * GlobalEULA Confirmation Dialog
 */
public class GlobalTCConfirmDialog extends GlobalTCDialog {
	private static final String TAG = "GlobalTCConfirmDialog";
	
	/**
	 * Stays null until display has run; dismissAlert checks for this.
	 */
	AlertDialog mConfirmAlert = null;

	public GlobalTCConfirmDialog(GlobalTCDialogResponse responder) {
		// May be null; each click handler checks before calling it.
		mResponder = responder;
	}

	@Override
	public void display(final Activity ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.tc_confirm_dialog, null);

		View titleView = li.inflate(R.layout.tc_confirm_dialog_title, null);
		builder.setCustomTitle(titleView);

		// Handle Read Terms of Service statement
		TextView tvReadTerms = (TextView)v.findViewById(R.id.tc_read_terms_msg);
		String TermsUnderline = ctx.getResources().getString(R.string.ds_tnc_read_terms_msg);
	    SpannableString ss1= new SpannableString(TermsUnderline);
	    // Underlines the whole read-terms message.
	    ss1.setSpan(new UnderlineSpan(),0, TermsUnderline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    tvReadTerms.setText(ss1);
	    tvReadTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mResponder != null)
					mResponder.readTerms();
			}
	    });
	    
	    // Handle Maybe Later, maybe now
	    TextView tvMaybeLater = (TextView)v.findViewById(R.id.tc_maybe_later);
		String maybeLater = ctx.getResources().getString(R.string.global_tc_maybe_later_title);
		// The text is the title, a newline, then the body. Bold, 1.5x size and colour cover only
		// [0, title length); for a 5-character title that is indexes 0 to 4, and the body stays
		// plain.
		SpannableString ss2 = new SpannableString(maybeLater + "\n" + ctx.getResources().getString(R.string.global_tc_maybe_later_text));
        StyleSpan boldSpan1 = new StyleSpan(Typeface.BOLD);
        // SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at the very start take the bold style.
        ss2.setSpan(boldSpan1, 0, maybeLater.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new RelativeSizeSpan(1.5f), 0,  maybeLater.length(), 0);
	    ss2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.maybe_now_later_color)), 0, maybeLater.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    tvMaybeLater.setText(ss2);
	    
	    TextView tvMaybeNow = (TextView)v.findViewById(R.id.tc_maybe_now);
		String maybeNow = ctx.getResources().getString(R.string.global_tc_maybe_now_title);
		String maybeNowPlusNL = maybeNow + "\n";
		String wholeStr = maybeNowPlusNL + ctx.getResources().getString(R.string.global_tc_maybe_now_text);
		SpannableString ss3 = new SpannableString(wholeStr);
        StyleSpan boldSpan2 = new StyleSpan(Typeface.BOLD);
        ss3.setSpan(boldSpan2, 0, maybeNow.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss3.setSpan(new RelativeSizeSpan(1.5f), 0,  maybeNow.length(), 0);
        ss3.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.maybe_now_later_color)), 0, maybeNow.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The underline starts after the title and its newline, so only the body is underlined.
        // For a 3-character title it runs from index 4 to the end.
        ss3.setSpan(new UnderlineSpan(), maybeNowPlusNL.length(), wholeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    tvMaybeNow.setText(ss3);

	    tvMaybeNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Hotspot.hotspotLog(TAG, "accept");
				if(mResponder != null)
					mResponder.dialogClosing(true);
			}
		});
	    
		// Handle x clicked.
		ImageView closeDialog = (ImageView) titleView.findViewById(R.id.tc_confirm_close);
		closeDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Hotspot.hotspotLog(TAG, "closeDialog");
				if(mResponder != null)
					mResponder.dialogClosing(false);
			}
		});

		builder.setView(v);
		mConfirmAlert = builder.create();
		mConfirmAlert.show();
		
		// Called with the host activity after the dialog is shown.
		HotspotEula.activityStarting(ctx);
	}

	@Override
	public void dismissAlert() {
		if(mConfirmAlert != null) {
			mConfirmAlert.dismiss();
		}
	}
}
