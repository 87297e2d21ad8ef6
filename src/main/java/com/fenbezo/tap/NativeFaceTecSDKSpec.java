/*
 * Abstract bridge contract for the native module JavaScript finds as NAME. Subclasses implement
 * both calls, and each reports its outcome by settling the Promise passed last rather than by
 * returning a value.
 */
package com.fenbezo.tap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeFaceTecSDKSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * NAME is the key JavaScript uses to look this module up, so changing it breaks every caller on
   * that side.
   */
  public static final String NAME = "RNFaceTecSDK";

  public NativeFaceTecSDKSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void initialize(String deviceKeyIdentifier, String publicFaceScanEncryptionKey, String productionKeyText, Promise promise);

  @ReactMethod
  public abstract void startLiveness(String apiEndpoint, String deviceKeyIdentifier, String jwtToken, Promise promise);
}
