package com.solvalix.StrelkaGPS;

// Told of a colour chosen in ColorPickerDialog's picker, with the caller's request key.
public interface ColorSelectedListener {
	void onColorSelected(int key, int color);
}
