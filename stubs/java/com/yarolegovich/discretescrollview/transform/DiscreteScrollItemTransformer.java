package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Stand-in for com.yarolegovich:discrete-scrollview's DiscreteScrollItemTransformer (not served):
 * position is the item's distance from the centre in item widths, -1 to 1.
 */
public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
