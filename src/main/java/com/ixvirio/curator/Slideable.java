package com.ixvirio.curator;

/**
 * A view that SliderButtons move: a click on a button asks for the slider to go to its position.
 */
public interface Slideable {
	void setSliderPosition(int position, boolean animate);
}
