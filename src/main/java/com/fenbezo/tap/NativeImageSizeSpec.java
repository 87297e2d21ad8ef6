/*
 * Abstract bridge contract for a native module that exposes getSize to JavaScript under NAME; a
 * subclass does the work.
 */
package com.fenbezo.tap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeImageSizeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNImageSize";

  public NativeImageSizeSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * The result reaches JavaScript only when the subclass resolves or rejects the promise, not
   * through a return value.
   */
  @ReactMethod
  public abstract void getSize(String uri, Promise promise);
}
