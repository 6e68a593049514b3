/*
 * Builds a slider button once, in its constructor: fixed size and styling, the title as text, and
 * an icon drawn above the text. A click asks the given Slideable to move to this button's index.
 * select and unselect swap the top icon between the selected and the normal drawable. Buttons sort
 * by descending index and are equal only when both index and uid match.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * SliderButton
 *
 * Represents a button on the slider view.
 *
 */
public class SliderButton extends Button implements Comparable<SliderButton> {

    private static final String TAG = "SliderButton";
    private final Slideable slideable;
    private final Context _context;
    private final Drawable selectedImage;
    public final int index;
    public final int uid;
    public final int width;
    public final String title;
    public final String shortDescription;
    public final String longDescription;
    public final String operationalMode;
    public Drawable image;
    public final Boolean offloadToWifiMode;

    /**
     * Compare this SliderButton instance with another object. Used to determine
     * placement of this button within the slider view.
     */
    @Override
    public int compareTo(SliderButton another) {
        // Reverses the natural order. For this.index 2 and another.index 5 the result is 3, which
        // is positive, so this button sorts after the other one, and a sort yields descending
        // index.
        return another.index - this.index;
    }

    @Override
    public int hashCode() {
        // Hashing on index alone stays consistent with equals, because equal buttons always share
        // an index. Buttons with the same index but different uids simply collide.
        return this.index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SliderButton
            ? (((SliderButton) o).index == this.index) && (((SliderButton) o).uid == this.uid)
            : false;
    }

    /** Draws the button */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Every field is assigned before createSliderButton runs, because that method reads title,
     * width, image and _context.
     */
    public SliderButton(Context context, Slideable slideable, int index, int uid, int buttonWidth, String title, String shortDescription, String longDescription,
            String operationalMode, Drawable image, Drawable selectedImage, boolean offloadToWifiMode) {
        super(context);
        this._context = context;
        this.index = index;
        this.uid = uid;
        this.title = title;
        this.width = buttonWidth;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.operationalMode = operationalMode;
        this.image = image;
        this.selectedImage = selectedImage;
        this.offloadToWifiMode = offloadToWifiMode;
        this.slideable = slideable;
        setCompoundDrawablePadding(10);
        setPadding(1, 1, 1, 1);
        createSliderButton();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right,
            Drawable bottom) {
        // While title is null, drawable changes are ignored. Such a button shows "Text was null"
        // with no icon, and select has no visible effect on it.
        if (title != null) {
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    private void createSliderButton() {
        setWillNotCacheDrawing(false);

        // -- SET TEXT --
        this.setText((this.title == null ? "Text was null" : this.title));
        // The width is fixed to buttonWidth and the height wraps the content.
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(this.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(p);
        int sliderBackgroundColour = this._context.getResources().getColor(R.color.slider_background);
        this.setBackgroundColor(sliderBackgroundColour);
        // setBackgroundColor installs a colour drawable, so getBackground is non-null here. An
        // alpha of 100 out of 255 is about 39% opaque.
        this.getBackground().setAlpha(100);
        this.setTextSize(14);
        // setTextIsSelectable exists only from SDK 11.
        if (Build.VERSION.SDK_INT >= 11) {
            this.setTextIsSelectable(false);
        }
        this.setTextColor(Color.parseColor("#ffffff"));
        this.setContentDescription(this.title);
        this.setMinimumHeight(32);
        this.setMinimumWidth(32);
        // Overrides the 1,1,1,1 padding set in the constructor, leaving 0 at the sides and 5 at
        // the top and bottom.
        this.setPadding(0, 5, 0, 5);
        this.setTypeface(Typeface.DEFAULT_BOLD);
        this.setCompoundDrawablesWithIntrinsicBounds(null, this.image, null, null);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this button's own index to the slider, so the slider moves to this button.
                slideable.setSliderPosition(getMyIndex(), true);
            }
        });
    }

    private int getMyIndex() {
        return this.index;
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        return result;
    }

    public void select() {
        select(true);
    }

    public void unselect() {
        select(false);
    }

    public int getSelectedIntrinsicHeight() {
        // Throws NullPointerException if the button was built with a null selectedImage.
        return selectedImage.getIntrinsicHeight();
    }

    public int getUnselectedIntrinsicHeight() {
        return image.getIntrinsicHeight();
    }

    public void select(boolean selected) {
        if (selected) {
            // Goes through the override above, so the icon stays unchanged when title is null.
            setCompoundDrawablesWithIntrinsicBounds(null, this.selectedImage, null, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, this.image, null, null);
        }
    }
}
