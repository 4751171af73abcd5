package com.solvalix.StrelkaGPS;

/**
 * Base of the screens that run a loader task: subclasses implement all four callbacks and may hand
 * their task over a configuration change (getTask() is kept, getRetainedTask() gives it back).
 */
public abstract class BaseActivity extends android.support.v4.app.FragmentActivity {

    protected abstract void onResult(Object tag, String color_or_option);
    protected abstract void onConfirm();
    protected abstract void onReset();
    protected abstract void onCancel();

    public Object getTask() {
        return null;
    }

    public Object getRetainedTask() {
        return getLastCustomNonConfigurationInstance();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return getTask();
    }
	
}
