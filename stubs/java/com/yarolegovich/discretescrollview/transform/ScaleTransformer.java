package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Stand-in for com.yarolegovich:discrete-scrollview's ScaleTransformer (not served): the centred
 * item is drawn at the maximum scale, items one width away at the minimum, linearly in between.
 */
public class ScaleTransformer implements DiscreteScrollItemTransformer {
    private float maxMinDiff = 0.2f;
    private float minScale = 0.8f;

    @Override
    public void transformItem(View item, float position) {
        // The pivot is always the item's centre here; the library's builder also lets it be set to
        // an edge.
        item.setPivotX(item.getWidth() / 2f);
        item.setPivotY(item.getHeight() / 2f);
        float closeness = 1f - Math.abs(position);
        float scale = minScale + maxMinDiff * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();
        private float maxScale = 1f;

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setMaxScale(float scale) {
            maxScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            transformer.maxMinDiff = maxScale - transformer.minScale;
            return transformer;
        }
    }
}
