/*
 * Static screen fragment that loads an OTF font from the app's assets in onCreate and applies it
 * to the subtitle TextView once the activity is created; the order matters because the font must
 * exist before it is applied.
 */
package com.ixvirio.curator.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.ixvirio.curator.R;

public class CSpireStaticScreenFragment extends StaticScreenFragment {
    public static final String TAG = "CSpireStaticScreenFragment";
    private static Typeface mTfVarelaRound;

    public CSpireStaticScreenFragment() {
        super();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CSpireStaticScreenFragment.
     */
    public static CSpireStaticScreenFragment newInstance() {
        CSpireStaticScreenFragment fragment = new CSpireStaticScreenFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is static, so every instance shares it, and each onCreate reloads it.
        mTfVarelaRound  = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VarelaRound-Regular.otf");
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // onActivityCreated runs after onCreateView, so getView is set here; the inherited layout
        // must contain this id.
        TextView tvSubtitle   = (TextView) (getView().findViewById(R.id.offloader_landing_page_subtitle));
        tvSubtitle.setTypeface(mTfVarelaRound);
    }
}
