/*
 * Wires a NativeActivity to one AdController, with the same hooks and the same true and false
 * attach flags as ControlledActivity. Views set or added from Java still reach the controller
 * through the overrides, and orientation changes are passed on as an int. The controller is made
 * lazily by whichever hook runs first and then reused, and each hook lets the superclass act
 * before the controller is called.
 */
package com.tornelor.fast.activities;

import android.app.NativeActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.tornelor.fast.controller.AdController;
import com.tornelor.fast.utils.StaticHelper;

public class ControlledNativeActivity extends NativeActivity {

    /**
     * Null until the first hook runs, then kept, so onConfigurationChanged can tell whether
     * anything has attached yet.
     */
    private AdController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StaticHelper.DEBUG_GMG)
            System.out.println("FAST GMG onCreate");
        // The check is repeated in every hook, because a setContentView call can come before
        // onCreate's body has run.
        if (controller == null)
            controller = new AdController();
        controller.attach(this, true);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (StaticHelper.DEBUG_GMG)
            System.out.println("FAST GMG onConfigurationChanged");
        // Orientation changes that arrive before any attach are ignored, and no controller is
        // created for them.
        if (controller == null)
            return;
        // A null configuration becomes ORIENTATION_UNDEFINED.
        controller.onOrientationChanged(newConfig != null ? newConfig.orientation : Configuration.ORIENTATION_UNDEFINED);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (StaticHelper.DEBUG_GMG)
            System.out.println("FAST GMG onContentChanged");
        if (controller == null)
            controller = new AdController();
        controller.attach(this, false);
    }

    /**
     * Has no framework caller, so it must be invoked explicitly after custom content changes; it
     * uses the false flag.
     */
    public void onCustomContentChanged() {
        if (StaticHelper.DEBUG_GMG)
            System.out.println("FAST GMG onCustomContentChanged");
        if (controller == null)
            controller = new AdController();
        controller.attach(this, false);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (StaticHelper.DEBUG_GMG)
            System.out.println("FAST GMG setContentView id");
        if (controller == null)
            controller = new AdController();
        controller.attach(this, true);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (StaticHelper.DEBUG_GMG)
            System.out.println("FAST GMG setContentView view");
        if (controller == null)
            controller = new AdController();
        controller.attach(this, true);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        if (StaticHelper.DEBUG_GMG)
            System.out.println("FAST GMG setContentView with params");
        if (controller == null)
            controller = new AdController();
        controller.attach(this, true);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // The added view is in the window before attach(false) runs.
        super.addContentView(view, params);
        if (StaticHelper.DEBUG_GMG)
            System.out.println("FAST GMG addContentView");
        if (controller == null)
            controller = new AdController();
        controller.attach(this, false);
    }
}
