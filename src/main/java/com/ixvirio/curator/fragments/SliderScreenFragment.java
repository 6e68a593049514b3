/*
 * Runs a screen where a seek bar with two or three mode buttons picks the hotspot service's
 * connectivity preference, and a checkbox turns the service's auto-connect on or off. onStart
 * opens an EasyWiFiManager, and when its service connects, constructUI builds the screen once: it
 * reads the current preference to choose the starting position and picks the three-button layout
 * if LTE was ever seen or policy forces it. createSlider then adds the buttons, computes the
 * progress points and hooks up the listeners. Reaching an exact point applies a preference,
 * releasing the handle snaps it to the nearest point, and onDestroy clears the flags so the next
 * connection rebuilds the screen.
 */
package com.ixvirio.curator.fragments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixvirio.curator.ConnectivityPreference;
import com.ixvirio.curator.OffloaderUtils;
import com.ixvirio.curator.R;
import com.ixvirio.curator.Slideable;
import com.ixvirio.curator.SliderButton;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.service.HotspotAnalytics;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.IntelligentNetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the offloader's draggable slider screen.
 */
public class SliderScreenFragment extends Fragment implements ViewSwitcher.ViewFactory, Slideable {

	private SeekBar mSlider;
	private TextSwitcher mDescriptionTextSwitcher;
	private Activity mActivity;
	/**
	 * Checkbox whose click turns the service's auto-connect on or off; while it is unchecked,
	 * slider moves no longer refresh the description text.
	 */
	private CheckBox mABCEnableCB = null;
	private static final String TAG = "SliderScreenFragment";

	/**
	 * Milliseconds for the snap and slide animations; the fade helpers use 3/5 of it, which is 300
	 * ms.
	 */
	private final int ANIMATION_DURATION = 500;

	/**
	 * Buttons in slider order; a button's list index is also its position, its index in
	 * mSliderProgress and its child index in the slider_buttons group.
	 */
	private ArrayList<SliderButton> mButton = new ArrayList<SliderButton>();
	private EasyWiFiManager mEasyWiFi = null;
	/**
	 * True selects the three-button layout, false the two-button one.
	 */
	private boolean mUseLTELayout;
	/**
	 * Set after the first createSlider on a view, so TextSwitcher.setFactory runs once per
	 * switcher, because a ViewSwitcher refuses a third child; onDestroy clears it for the next
	 * view.
	 */
	private boolean mInitialized;
	/**
	 * Position whose preference was last applied; it is -1 until the first one, so the first exact
	 * position reached always counts as a change.
	 */
	private int mLastSliderMode = -1;
	/**
	 * Progress value of each button position, in ascending order, built by createSliderProgress.
	 */
	private ArrayList<Integer> mSliderProgress;
	/**
	 * Midpoints between neighbouring progress values, one fewer than mSliderProgress, used to snap
	 * the handle on release.
	 */
	private ArrayList<Integer> mIntermediatePosition;

	/**
	 * Guards constructUI so that repeated service connections don't rebuild the screen; it is
	 * cleared in onDestroy.
	 */
	private boolean mConstructed = false;

	/**
	 * Key in the "hotspotservice" preference file that records whether LTE has ever been seen.
	 */
	private final static String LTE_STATE = "sliderscreen-lte-state";

	private final static int MENU_ID_SETTINGS = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Hotspot.hotspotLog(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the settings item appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Hotspot.hotspotLog(TAG, "onActivityCreated");

		// You can't set the title icon on a fragment, we must do it the
		// old-fashioned way...
		mActivity = getActivity();
		// The left title icon is requested only below Honeycomb, and only when the resource flag
		// is on.
		if (getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms) && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
			getActivity().getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Hotspot.hotspotLog(TAG, "onCreateView");

		return inflater.inflate(R.layout.offloader_slider_screen, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		Hotspot.hotspotLog(TAG, 4, "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();

		Hotspot.hotspotLog(TAG, 4, "onStart");

		// The manager lives until onStop's cleanup or a service disconnect sets it to null, so
		// only one is open at a time.
		if (mEasyWiFi == null) {
			mEasyWiFi = new EasyWiFiManager(mActivity, new EasyWiFiManagerCallbacks() {
				@Override
				public void serviceConnected() {
					Hotspot.hotspotLog(TAG, 4, "Service connected");

					// The UI is built here because constructUI reads HotspotService state to set
					// the starting mode and the checkbox.
					constructUI();
				}

				@Override
				public void serviceDisconnected() {
					Hotspot.hotspotLog(TAG, 4, "Service disconnected");

					// Dropping the reference lets the next onStart create a fresh manager.
					mEasyWiFi = null;
				}
			});
		}
	}

	@Override
	public void onStop() {
		Hotspot.hotspotLog(TAG, 4, "onStop");

		// Closes and drops the manager, so the next onStart opens a new one.
		cleanup();
		super.onStop();
	}

	@Override
	public void onPause() {
		Hotspot.hotspotLog(TAG, 4, "onPause");

		super.onPause();
	}

	@Override
	public void onDestroy() {
		Hotspot.hotspotLog(TAG, 4, "onDestroy");

		// Clearing both flags makes the next service connection rebuild the UI and reinstall the
		// text switcher factory on the new view.
		mInitialized = false;
		mConstructed = false;
		super.onDestroy();
	}

	/*
	 * ====================================================== Routines for the ViewFactory interface ======================================================
	 */
	@Override
	public View makeView() {
		Hotspot.hotspotLog(TAG, "makeView");

		// The TextSwitcher calls this through setFactory to build each of its two text views.
		TextView t = new TextView(mActivity);
		t.setTextSize(14);
		return t;
	}

	/**
	 * Shows the slider controls; the mode choice and name are not used.
	 */
	void positionSliderByName(int modeChoice, String modeName) {
		// Both parameters are ignored; the call only makes the slider, the buttons and the
		// description visible.
		setVisibility(View.VISIBLE);
	}

	/**
	 * initialize the slider with the appropriate handle position
	 */
	private synchronized void constructUI() {
		// Being synchronized and checking mConstructed, the build happens once even if
		// serviceConnected fires again before onDestroy.
		if (!mConstructed) {
			Activity activity = getActivity();
			double CONNECTIVITY_PREFER_WIFI = ConnectivityPreference.getConnectivityPreference(activity,
					ConnectivityPreference.Cpref.PREFER_WIFI);
			double CONNECTIVITY_PREFER_MOBILE = ConnectivityPreference.getConnectivityPreference(activity,
					ConnectivityPreference.Cpref.PREFER_MOBILE);

			HotspotService service = HotspotService.getInstance();

			// Position 1 is kept when the service is missing or the preference matches neither
			// value; prefer-Wi-Fi gives 0 and prefer-mobile gives 2, compared by exact double
			// equality.
			int lastMode = 1;

			if (service == null) {
				Hotspot.hotspotLog(TAG, "Can't find curator service - it's gone awol!");
			} else if (IntelligentNetworkManager.connectivityPreference(service) == CONNECTIVITY_PREFER_WIFI) {
				lastMode = 0;
			} else {
				if (IntelligentNetworkManager.connectivityPreference(service) == CONNECTIVITY_PREFER_MOBILE)
					lastMode = 2;
			}

			Hotspot.hotspotLog(TAG, "CONSTRUCTING UI last mode = " + lastMode);

			View view = getView();
			mSlider = ((SeekBar) view.findViewById(R.id.slider_seekbar));
			mABCEnableCB = ((CheckBox) view.findViewById(R.id.slider_checkbox));

			mDescriptionTextSwitcher = (TextSwitcher) view.findViewById(R.id.slider_description);
			// Tapping the description replaces it with the long text of the button under the
			// handle.
			mDescriptionTextSwitcher.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentProgress = mSlider.getProgress();
					// This is -1 when the handle rests between points.
					int currentPosition = progress2position(currentProgress);
					Hotspot.hotspotLog(TAG, "On click listener progress=" + currentProgress + " position=" + currentPosition);

					showFullTextDescription(currentPosition, true);
				}
			});

			String imSelectMode = "";

			int modeChoice = 0;
			if (service != null) {
				modeChoice = service.getHotspotPolicy().getValueInteger("intelligent-network-selection-mode-choice");

				// this enables the slider
				mSlider.setEnabled(true);

				Hotspot.hotspotLog(TAG, "MODE_CHOICE_DYNAMIC_UNTIL_LTE");
				// The three-button layout is used if the stored flag or the three-button-mode
				// policy says so; otherwise the current radio is checked, and a first LTE sighting
				// is saved so later builds keep three buttons.
				mUseLTELayout = getEverSeenLTEState();
				if (!mUseLTELayout) {
					mUseLTELayout = HotspotRadioControl.isLTENetwork();
					if (mUseLTELayout)
						setEverSeenLTEState(mUseLTELayout);
				}
			}
			// lastMode picks the first selected button and the handle position.
			createSlider(lastMode); // creates the east section with 2 or 3 buttons
			setVisibility(View.VISIBLE);
			positionSliderByName(modeChoice, imSelectMode);

			// Without a service the slider and checkbox are disabled and unchecked, so no
			// preference or auto-connect change can be made from here.
			if (service == null) {
				mUseLTELayout = true;
				mSlider.setEnabled(false);
				mABCEnableCB.setChecked(false);
				mABCEnableCB.setEnabled(false);
			} else {
				mABCEnableCB.setEnabled(true);
				// The checkbox mirrors the service's current auto-connect setting.
				mABCEnableCB.setChecked(service.autoConnectEnabled());
			}

			mConstructed = true;
		}
	}

	private void setVisibility(int i) {
		// Only VISIBLE and GONE are applied; any other value, such as INVISIBLE, leaves the views
		// as they are.
		switch (i) {
			case View.VISIBLE:
			case View.GONE:
				mSlider.setVisibility(i);
				// The slider_buttons group holds the SliderButton views that createSlider adds.
				ViewGroup v = (ViewGroup) getView().findViewById(R.id.slider_buttons);
				v.setVisibility(i);
				mDescriptionTextSwitcher.setVisibility(i);
				break;
		}
	}

	private void cleanup() {
		// Once the manager is gone, further calls do nothing.
		if (mEasyWiFi != null) {
			mEasyWiFi.close();
			mEasyWiFi = null;
		}
	}

	/**
	 * Computes the slider progress points for the buttons, spaced evenly between the left and right margins, and the
	 * midpoints between neighbouring points, which are used to snap the slider to the nearest button.
	 * 
	 * @param numButtons number of buttons on the slider
	 * @param margin progress left unused at each end of the slider
	 * @param max maximum progress of the slider
	 */
	void createSliderProgress(int numButtons, int margin, int max) {

		// Both lists are made fresh on each call, so a layout switch replaces the old points
		// instead of appending to them.
		mSliderProgress = new ArrayList<Integer>(); // progress points for button positions
		mIntermediatePosition = new ArrayList<Integer>(); // progress points between button positions

		final int end = max - margin;
		final int length = max - margin * 2;

		// numButtons must be at least 2, since the code divides by numButtons - 1.
		final int integral = length / (numButtons - 1); // Segment Length
		// Add to the array the location for each position
		for (int i = margin; i < end; i = i + integral) {
			mSliderProgress.add(i);
			final int position = (i + i + integral) / 2;
			mIntermediatePosition.add(position);
			Hotspot.hotspotLog(TAG, "created position " + i + "inter " + position);
		}
		// The last point is added after the loop, because the loop stops before end; no midpoint
		// follows it.
		mSliderProgress.add(end);

	}

	/**
	 * creates Slider Buttons on East side of seek bar
	 */
	private void createSlider(int lastMode) {

		// Each button is given one of these mode names: the two-button layout uses entries 0 and
		// 1, the three-button layout entries 1 to 3.
		String[] mModes = {
				"prefer-wifi",
				"prefer-wifi",
				"balanced",
				"prefer-cellular",
		};

		ViewGroup sliderButtonViewGroup = (ViewGroup) getView().findViewById(R.id.slider_buttons);
		// Clearing first makes index start at 0, which keeps list index, button position and view
		// index equal.
		mButton.clear();

		Activity activity = getActivity();
		double CONNECTIVITY_PREFER_WIFI = ConnectivityPreference.getConnectivityPreference(activity,
				ConnectivityPreference.Cpref.PREFER_WIFI);
		double CONNECTIVITY_PREFER_BALANCED = ConnectivityPreference.getConnectivityPreference(activity,
				ConnectivityPreference.Cpref.BALANCED);
		double CONNECTIVITY_PREFER_MOBILE = ConnectivityPreference.getConnectivityPreference(activity,
				ConnectivityPreference.Cpref.PREFER_MOBILE);

		int index = mButton.size();

		try {
			// Removes the previous buttons so a rebuild doesn't stack new ones on top; a failure
			// here is only logged.
			sliderButtonViewGroup.removeViews(0, sliderButtonViewGroup.getChildCount());
			Hotspot.hotspotLog(TAG, "Clearing the view group");
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Something went wrong clearing the slider buttons: " + e.toString());
		}

		SliderButton sliderButton;

		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Before HONEYCOMB_MR2 only the width is read, through the older getWidth call, since only
		// size.x is used.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		}
		else {
			size.x = display.getWidth() ; // deprecated
		}

		// Buttons share the screen width evenly; for example, 720 px gives 360 px each for two
		// buttons and 240 px for three.
		int sliderButtonWidth3g = size.x / 2;
		int sliderButtonWidth4g = size.x / 3;

		final int noButtons;

		if (mUseLTELayout == false) {
			noButtons = 2;
			Hotspot.hotspotLog(TAG, "3G Mode ............");
			// set up wifi button
			sliderButton = new SliderButton(mActivity, this, index, 31, sliderButtonWidth3g,
					getResources().getString(R.string.slider_prefer_wifi_text),
					getResources().getString(R.string.slider_description_prefer_wifi),
					getResources().getString(R.string.slider_full_description_prefer_wifi),
					mModes[0], getResources().getDrawable(R.drawable.icon_wifi),
					getResources().getDrawable(R.drawable.icon_wifi_active), true);
			// Each button receives this fragment as its Slideable and its own index, then goes in
			// at that same index in mButton and in the view group.
			mButton.add(index, sliderButton);
			index++;
			sliderButtonViewGroup.addView(sliderButton, index - 1);

			sliderButton = new SliderButton(mActivity, this, index, 32, sliderButtonWidth3g,
					getResources().getString(R.string.slider_best_performance_text),
					getResources().getString(R.string.slider_description_best_performance),
					getResources().getString(R.string.slider_full_description_best_performance_3G),
					mModes[1], getResources().getDrawable(R.drawable.icon_abc),
					getResources().getDrawable(R.drawable.icon_abc_active), true);
			mButton.add(index, sliderButton);
			sliderButtonViewGroup.addView(sliderButton, index);

			Hotspot.hotspotLog(TAG, "Button Collection has " + mButton.size() + "Items - expect 2");

			// A margin of 15 keeps the two points away from the bar ends, at 15 and 85 of 100.
			createSliderProgress(noButtons, 15, 100);
		}
		else {

			// Should animate this change ...
			noButtons = 3;
			Hotspot.hotspotLog(TAG, "4G Mode ............");

			sliderButton = new SliderButton(mActivity, this, index, 41, sliderButtonWidth4g,
					getResources().getString(R.string.slider_prefer_wifi_text),
					getResources().getString(R.string.slider_description_prefer_wifi),
					getResources().getString(R.string.slider_full_description_prefer_wifi),
					mModes[1], getResources().getDrawable(R.drawable.icon_wifi),
					getResources().getDrawable(R.drawable.icon_wifi_active), true);

			mButton.add(index, sliderButton);
			index++;
			sliderButtonViewGroup.addView(sliderButton, index - 1);

			sliderButton = new SliderButton(mActivity, this, index, 42, sliderButtonWidth4g,
					getResources().getString(R.string.slider_best_performance_text),
					getResources().getString(R.string.slider_description_best_performance),
					getResources().getString(R.string.slider_full_description_best_performance),
					mModes[2], getResources().getDrawable(R.drawable.icon_abc),
					getResources().getDrawable(R.drawable.icon_abc_active), false);

			mButton.add(index, sliderButton);
			index++;
			sliderButtonViewGroup.addView(sliderButton, index - 1);

			sliderButton = new SliderButton(mActivity, this, index, 43, sliderButtonWidth4g,
					getResources().getString(R.string.slider_prefer_lte_text),
					getResources().getString(R.string.slider_description_prefer_lte),
					getResources().getString(R.string.slider_full_description_prefer_lte),
					mModes[3], getResources().getDrawable(R.drawable.icon_lte),
					getResources().getDrawable(R.drawable.icon_lte_active), false);

			mButton.add(index, sliderButton);
			sliderButtonViewGroup.addView(sliderButton, index);

			Hotspot.hotspotLog(TAG, "Button Collection has " + mButton.size() + "Items - expect 3");

			// No margin is used here, so the three points are 0, 50 and 100.
			createSliderProgress(noButtons, 0, 100);
		}

		setVisibility(View.VISIBLE);

		if (!mInitialized) {
			mDescriptionTextSwitcher.setFactory(this);
		}

		// TextSwitcher.setText plays these fades on each change of the description.
		Animation in = android.view.animation.AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);
		Animation out = android.view.animation.AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out);
		mDescriptionTextSwitcher.setInAnimation(in);
		mDescriptionTextSwitcher.setOutAnimation(out);

		final int NUM_BUTTONS = mButton.size();
		Hotspot.hotspotLog(TAG, "Number of Buttons = " + NUM_BUTTONS);

		final int MAX = mSlider.getMax();
		Hotspot.hotspotLog(TAG, "Slider Max = " + MAX);

		// This is the current handle position, or -1 unless the progress sits exactly on a point.
		int sliderPosition = progress2position(mSlider.getProgress());
		SliderButton currentButton;
		try {
			// A lastMode past the button count, such as 2 in the two-button layout, falls back to
			// the first button for selection; a negative one is raised to 0.
			if (lastMode < mButton.size()) {
				currentButton = mButton.get(lastMode < 0 ? 0 : lastMode);
			} else {
				currentButton = mButton.get(0);
			}
			if (sliderPosition != lastMode) {
				Hotspot.hotspotLog(TAG, "Setting Progress");

				// position2progress limits the position: a negative one gives 1 and one past the
				// last point gives 99. This runs before this method attaches its listener, so no
				// preference is applied and no event is sent.
				mSlider.setProgress(position2progress(lastMode));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			currentButton = mButton.get(0);
		}

		Hotspot.hotspotLog(TAG, "last mode was :" + currentButton.index);

		// select marks the button, and setDescription then shows its short text and records it as
		// msLastSelectedButton.
		currentButton.select();

		Hotspot.hotspotLog(TAG, "last mode was :" + currentButton.index);

		setDescription(currentButton.index);

		getActivity().getBaseContext();
		mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// fromUser is not checked, so any progress that lands exactly on a point applies
				// that position, whether it came from a drag, an animation or code; values between
				// points give -1 and are ignored.
				int newMode = progress2position(progress); // convert slider progress to button position

				Hotspot.hotspotLog(TAG, 2, "position = " + newMode + "progress = " + progress);

				if (newMode != -1) {
					if (newMode >= mButton.size()) {
						Hotspot.hotspotLog(TAG, 2, "Slider position " + newMode + " exceeds buttons" + mButton.size());
						return;
					}

					if (mABCEnableCB.isChecked()) {
						setDescription(newMode);
					}

					// Only a change of position applies a preference; reaching the same point
					// again is only logged.
					if (mLastSliderMode != newMode) {
						final HotspotAnalytics analytics = HotspotService.getInstance().getHotspotAnalytics();

						// The analytics event records the previous position (-1 the first time)
						// and the new one.
						Map<String, String> sliderAnalyticsMap = new HashMap<String, String>() {
							{
								put("old", Integer.toString(mLastSliderMode));
								put("new", Integer.toString(newMode));
							}
						};

						analytics.sendEvent("Slider Changed", sliderAnalyticsMap);

						Hotspot.hotspotLog(TAG, "Slider progress " + progress + "from " + mLastSliderMode + " to " + newMode);
						// Position 0 maps to prefer-Wi-Fi, 1 to balanced, and any other position
						// (2 in the three-button layout) to prefer-mobile; all three values were
						// read when the slider was built.
						double pcep = CONNECTIVITY_PREFER_MOBILE;
						if (newMode == 0)
							pcep = CONNECTIVITY_PREFER_WIFI;
						else if (newMode == 1)
							pcep = CONNECTIVITY_PREFER_BALANCED;

						HotspotConnectivityActions.getInstance().doSetPreference(pcep);

						// Updated only after the preference has been sent.
						mLastSliderMode = newMode;
						Hotspot.hotspotLog(TAG, "pos = " + pcep);
					}
					else {
						Hotspot.hotspotLog(TAG, "setOnSeekBarChangeListener: choice same as last = " + newMode);
					}

				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Hotspot.hotspotLog(TAG, "Start tracking slide bar");

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Get the final location into location variable
				final int progress = mSlider.getProgress();
				int i;

				// find the button position nearest to the released progress
				for (i = 0; i < mIntermediatePosition.size() && progress >= mIntermediatePosition.get(i); i++)
					;

				// The loop stops at the first midpoint above the release value, and its index is
				// the nearest point. With midpoints [25, 75], a release at 60 passes 25 and stops
				// at 75 with i = 1, which snaps to 50; a release at 80 runs off the end with i =
				// 2, which snaps to 100.
				final int NEW_PROGRESS = mSliderProgress.get(i);

				// set the final position
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					// The animated or direct set ends on an exact point, which onProgressChanged
					// then turns into a mode change.
					animateSeekbar(progress, NEW_PROGRESS, ANIMATION_DURATION);
				}
				else {
					mSlider.setProgress(NEW_PROGRESS);
				}

				Hotspot.hotspotLog(TAG, "Stop tracking slide bar = " + i + "  progress =" + progress);
			}

		});

		mInitialized = true;

		mABCEnableCB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HotspotService service = HotspotService.getInstance();

				// With the service gone, the slider and buttons are disabled; -1 is outside the
				// button range, so the description text stays as it is.
				if (service == null) {
					enableSlider(false);
					setDescription(-1);
				} else {
					// The service's setting follows the box's state after the click.
					if (((CheckBox) v).isChecked()) {
						service.setAutoConnectEnabled(true);
					} else {
						service.setAutoConnectEnabled(false);
					}
				}
			}
		});

	}

	// Convert progress point to corresponding position
	private int progress2position(int progress) {
		int position;
		boolean found = false;

		// Only an exact match counts: with points [15, 85], progress 15 gives 0, 85 gives 1, and
		// 50 gives -1.
		for (position = 0; position < mSliderProgress.size(); position++) {
			if (progress == mSliderProgress.get(position)) {
				found = true;
				break;
			}
		}

		return found ? position : -1;
	}

	// Convert position to corresponding progress point
	private int position2progress(int position) {
		// Out-of-range positions are held near the bar ends: a negative one gives 1 and one past
		// the last point gives 99; in the three-button layout, position 1 gives 50.
		return position < 0 ? 1 : (position >= mSliderProgress.size() ? 99 : mSliderProgress.get(position));
	}

	/**
	 * Moves the slider handle to the given button position, optionally animated.
	 **/
	@Override
	public void setSliderPosition(int position, boolean animate) {
		Hotspot.hotspotLog(TAG, 2, "Set slider position to " + position + (animate ? " with animation" : " without aninmation"));
		int posValue = position2progress(position);
		// Animation needs ValueAnimator, so older platforms jump straight to the point.
		if (animate && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			animateSeekbar(mSlider.getProgress(), posValue, ANIMATION_DURATION);
		} else {
			mSlider.setProgress(posValue);
		}
	}

	/**
	 * animate the slider to the correct position, in API level 11 and beyond
	 */
	@SuppressLint("NewApi")
	private void animateSeekbar(int old, int newposition, long duration) {
		// Each frame sets the progress to the animated integer; only frames that land exactly on a
		// point trigger a mode change in onProgressChanged.
		ValueAnimator anim = ValueAnimator.ofInt(old, newposition);
		anim.setDuration(duration);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int animProgress = (Integer) animation.getAnimatedValue();
				mSlider.setProgress(animProgress);
			}
		});
		anim.start();
	}

	/**
	 * Being static, this is shared by all instances and outlives the fragment, so its value may
	 * refer to an older button list; that is why it is checked against mButton's size before use.
	 */
	private static int msLastSelectedButton = 0;

	private void toggleSelectedTo(int id) {
		// guard against button indexes that go out of range (when all buttons disabled?!)
		if (id >= 0 && id < mButton.size()) {
			// The old index is checked on its own, since it may be left over from an earlier
			// layout.
			if (msLastSelectedButton >= 0 && msLastSelectedButton < mButton.size()) {
				mButton.get(msLastSelectedButton).unselect();
			}
			msLastSelectedButton = id;
			mButton.get(msLastSelectedButton).select();
		}
	}

	/**
	 * Set the text in the description area of the screen to the short text description of the mode specified by id. If animate is true, the text change will be animated.
	 */

	private void showTextDescription(int id, boolean animate) {
		// Out-of-range ids, including -1, change nothing.
		if (id < mButton.size() && id >= 0) {
			String description = mButton.get(id).shortDescription;
			toggleSelectedTo(id);
			int firstLength = description.length();
			// An empty short description leaves the text unchanged, even though the selection has
			// already moved.
			if (firstLength > 0) {
				description += getString(R.string.slider_read_more_msg);
				SpannableString ss = new SpannableString(description);
				// The underline covers only the appended read-more text; for a 10-character
				// description it runs from 10 to the new end.
				ss.setSpan(new UnderlineSpan(), firstLength, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // underline Read More
				ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make text white
				if (animate) {
					mDescriptionTextSwitcher.setText(ss);
				} else {
					mDescriptionTextSwitcher.setText(ss);
				}
			}
		}
	}

	/**
	 * Set the text in the description area of the screen to the full text description of the mode specified by id. If animate is true, the text change will be animated.
	 */

	private void showFullTextDescription(int id, boolean animate) {
		// The old index is kept so the catch below can restore it.
		final int old = msLastSelectedButton;
		try {
			if (msLastSelectedButton >= 0) {
				mButton.get(msLastSelectedButton).unselect();
			}
			msLastSelectedButton = id;
			mButton.get(msLastSelectedButton).select();
			String description = mButton.get(id).longDescription;
			SpannableString ss = new SpannableString(description);
			ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make text white
			if (animate) {
				mDescriptionTextSwitcher.setText(ss);
			} else {
				mDescriptionTextSwitcher.setText(ss);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			msLastSelectedButton = old;
		}
	}

	/**
	 * animate fadein of the description area, for API level 14 (not currently used)
	 * 
	 * @param tv
	 */
	@SuppressLint("NewApi")
	void fadeIn(TextView tv) {
		tv.clearAnimation();

		tv.setAlpha(0f);
		tv.setVisibility(View.VISIBLE);
		// 500 * 3 / 5 gives a fade of 300 ms.
		tv.animate().alpha(1f)
				.setDuration(ANIMATION_DURATION * 3 / 5)
				.setListener(null);
	}

	/**
	 * animate fadeout of the description area, for API level 14 (not currently used)
	 * 
	 * @param tv
	 */

	@SuppressLint("NewApi")
	void fadeOut(TextView tv) {
		tv.clearAnimation();

		tv.animate().alpha(0f)
				.setDuration(ANIMATION_DURATION * 3 / 5)
				.setListener(null);
	}

	private void setDescription(int id) {
		// Always shows the short text, passing through the switcher's fades.
		showTextDescription(id, true);
	}

	private void enableSlider(boolean b) {
		mSlider.setEnabled(b);
		// The buttons are disabled together with the seek bar, so neither can change the mode.
		for (SliderButton button : mButton) {
			button.setEnabled(b);
		}
	}

	protected void setupOptionsMenu(Menu menu) {
		// Clearing removes any items already in the menu, so only the settings entry remains.
		menu.clear();
		menu.add(0, MENU_ID_SETTINGS, 0, R.string.menu_settings)
				.setIcon(R.drawable.settings);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater midl) {
		Hotspot.hotspotLog(TAG, "onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu, midl);

		getActivity().setTitle(getResources().getString(R.string.slider_fragment_title));

		if (menu != null) {
			menu.removeItem(MENU_ID_SETTINGS);
		}
		setupOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		Hotspot.hotspotLog(TAG, "onOptionsItemSelected: item = " + item.toString());

		switch (item.getItemId()) {
			case MENU_ID_SETTINGS: {
				Intent myIntent = new Intent();
				// The settings activity is named by a class string from resources, inside this
				// app's package.
				myIntent.setClassName(getActivity().getPackageName(), getString(R.string.settings_activity_class));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
				Hotspot.hotspotLog(TAG, "Started settings activity");
				itemHandled = true;
				break;
			}
			default:
				Hotspot.hotspotLog(TAG, "Unknown options menu choice");
				// Items this fragment doesn't handle are passed to the base class.
				itemHandled = super.onOptionsItemSelected(item);

		}

		return itemHandled;
	}

	public static void setEverSeenLTEState(boolean ltestate) {
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			// Stored in the "hotspotservice" preference file of the service's context and written
			// asynchronously by apply; nothing is written when there is no service.
			SharedPreferences prefs = service.getContext().getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putBoolean(LTE_STATE, ltestate);
			prefedit.apply();
		}
	}

	public static boolean getEverSeenLTEState() {
		// Starts as true, so the three-button-mode policy branch returns true.
		boolean result = true;
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			SharedPreferences prefs = service.getContext().getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);

			// When policy forces three-button mode, the flag is also saved as true, so reads made
			// without that policy still find it set.
			if (OffloaderUtils.getBooleanFromPolicy("three-button-mode", false)) {
				SharedPreferences.Editor prefedit = prefs.edit();
				prefedit.putBoolean(LTE_STATE, true);
				prefedit.apply();
			}
			else
				result = prefs.getBoolean(LTE_STATE, false);
		} else
			result = false;

		// Without a service the result is false.
		return result;
	}
}
