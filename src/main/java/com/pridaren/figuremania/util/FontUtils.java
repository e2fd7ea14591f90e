/*
 * Walks a view tree depth-first and gives each TextView the sans-serif family in the style it
 * already has.
 */
package com.pridaren.figuremania.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
    /**
     * Gives every TextView under the root the Roboto family (the platform's sans-serif),
     * keeping each view's own style.
     */
    public static void setRobotoFont(Context context, ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                // The recursion reaches nested groups, so TextViews at any depth are changed.
                setRobotoFont(context, (ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView text = (TextView) child;
                Typeface current = text.getTypeface();
                // A view with no typeface counts as normal; a bold one keeps Typeface.BOLD, which
                // is 1, in the new face.
                int style = current == null ? Typeface.NORMAL : current.getStyle();
                text.setTypeface(Typeface.create("sans-serif", style));
            }
        }
    }
}
