package com.allaren.skin.widget;

/**
 * A view (or screen) that reloads its skinned resources when the skin is applied.
 */
public interface SkinSupportable {

    void applySkin();
}
