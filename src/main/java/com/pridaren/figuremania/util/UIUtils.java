package com.pridaren.figuremania.util;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pridaren.figuremania.ui.HomeActivity;

public class UIUtils {
    /**
     * Returns true if the given activity is the home activity.
     */
    public static boolean isHomeActivity(SherlockFragmentActivity activity) {
        return activity instanceof HomeActivity;
    }

    /**
     * Sets the background resource while keeping the view's padding.
     */
    public static void setBackgroundResource(View view, int resId) {
        int bottom = view.getPaddingBottom();
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        int top = view.getPaddingTop();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }
}
