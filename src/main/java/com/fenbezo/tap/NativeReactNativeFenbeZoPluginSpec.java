/*
 * Abstract bridge contract for the module JavaScript reaches as NAME, gathering tracking,
 * disclosure, permission and installed-app calls for a subclass to implement. Methods marked
 * isBlockingSynchronousMethod run on the JavaScript thread and hand their value back directly. The
 * others either return nothing or settle a Promise later. No shared state or call order is defined
 * here; any sequencing lives in the subclass.
 */
package com.fenbezo.tap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeReactNativeFenbeZoPluginSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeFenbeZoPlugin";

  public NativeReactNativeFenbeZoPluginSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Blocking synchronous methods stall the JavaScript thread until they return, so a slow
   * implementation freezes the JavaScript side.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double multiply(double a, double b);

  @ReactMethod
  public abstract void init(String masterPackageName, Promise promise);

  /**
   * firstGamesCompletedCount arrives as a double because JavaScript numbers cross the bridge that way, and
   * the outcome is delivered only through the Promise.
   */
  @ReactMethod
  public abstract void openAndTrack(String packageName, String gameName, String apiEndpoint, String jwtToken, String username, String unsecure, String integrity, String firstGames, double firstGamesCompletedCount, String extra, Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getTrackResult();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getProminentDisclosure();

  @ReactMethod
  public abstract void install(String packageName, String trackingLink);

  @ReactMethod
  public abstract void stopTrackService();

  @ReactMethod
  public abstract void setProminentDisclosure(String value);

  @ReactMethod
  public abstract void setProminentDisclosureAgreedLocation(String location);

  @ReactMethod
  public abstract void requestGaidPermission();

  @ReactMethod
  public abstract void refreshDeviceData();

  @ReactMethod
  public abstract void resetTrackResult();

  /**
   * packageNames arrives as a bridge ReadableArray rather than a Java list, and the answer goes
   * back through the Promise.
   */
  @ReactMethod
  public abstract void areInstalledAppsPromise(ReadableArray packageNames, Promise promise);

  @ReactMethod
  public abstract void hasOverlayDrawPermissionPromise(Promise promise);

  @ReactMethod
  public abstract void hasUsageAccessPermissionPromise(Promise promise);

  @ReactMethod
  public abstract void isInstalledAppPromise(String packageName, Promise promise);

  @ReactMethod
  public abstract void manageOverlayDrawPermission();

  @ReactMethod
  public abstract void requestOverlayDrawPermission();

  @ReactMethod
  public abstract void requestUsageAccess();
}
