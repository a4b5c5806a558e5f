package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * com.yarolegovich:discrete-scrollview's DiscreteScrollItemTransformer, as far as the app uses it
 * (Maven Central does not serve the library): position is the item's distance from the centre in
 * item widths, -1 to 1.
 */
public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
