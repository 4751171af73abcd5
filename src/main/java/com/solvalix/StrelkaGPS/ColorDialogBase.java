package com.solvalix.StrelkaGPS;

/**
 * Subclasses implement all four callbacks; this class adds no behaviour.
 */
public abstract class ColorDialogBase extends android.support.v4.a.h {

    protected abstract void onResult(Object tag, String color_or_option);
    protected abstract void onConfirm();
    protected abstract void onReset();
    protected abstract void onCancel();
	
}
