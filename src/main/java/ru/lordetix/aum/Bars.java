/*
 * Fits the activity's content root and toolbar around the system bars. The root takes the left,
 * right and bottom insets as padding and the toolbar takes the top inset, so the two listeners
 * split each inset between them.
 */
package ru.lordetix.aum;

import android.app.Activity;
import android.view.View;

/**
 * Вписывает UI под системные полосы: корню — боковые и нижний отступы,
 * тулбару — верхний.
 */
final class Bars {

    private Bars() {}

    static void apply(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        View toolbar = activity.findViewById(R.id.toolbar);
        // Does nothing when the layout has no view with id toolbar.
        if (root == null || toolbar == null) return;

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Top padding is forced to zero because the toolbar absorbs the top inset.
            v.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            // Insets are returned unconsumed, so dispatch continues to child views.
            return insets;
        });
        toolbar.setOnApplyWindowInsetsListener((v, insets) -> {
            // Only the top padding is replaced and the others are kept, so repeated inset passes
            // do not add up.
            v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(), v.getPaddingRight(),
                    v.getPaddingBottom());
            return insets;
        });
    }
}
