/*
 * Registers RNCMaskedView with React Native under REACT_CLASS, creating a new instance whenever
 * React asks for one and forwarding the androidRenderingMode prop to it.
 */
package com.fenbezo.tap;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Custom View Manager to handle updating of the masked view.
 */
public class RNCMaskedViewManager extends ViewGroupManager<RNCMaskedView> {

    private static final String REACT_CLASS = "RNCMaskedView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNCMaskedView createViewInstance(ThemedReactContext themedReactContext) {
        return new RNCMaskedView(themedReactContext);
    }

    @ReactProp(name = "androidRenderingMode")
    public void setAndroidRenderingMode(RNCMaskedView view, String renderingMode) {
        // React passes null when the prop is omitted or cleared in JavaScript; in that case the
        // view's current rendering mode is left unchanged.
        if (renderingMode != null) {
            view.setRenderingMode(renderingMode);
        }
    }
}
