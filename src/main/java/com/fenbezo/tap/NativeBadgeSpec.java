/*
 * Abstract bridge contract for a native module registered under NAME, leaving setBadgeCount to a
 * concrete subclass.
 */
package com.fenbezo.tap;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeBadgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNBadge";

  public NativeBadgeSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * JavaScript numbers cross the bridge as double, so a count of 5 arrives as 5.0.
   */
  @ReactMethod
  public abstract void setBadgeCount(double count);
}
