/*
 * Sets up the process-wide React Native host and third-party SDK hooks. The host builds its
 * package list from autolinked packages plus the manually added IpqPackage and loads the "index"
 * JS bundle. It takes its developer-support, new-architecture and Hermes switches from
 * BuildConfig. MultiDex is installed in attachBaseContext, before onCreate runs, and onCreate
 * registers CleverTap lifecycle callbacks before super.onCreate.
 */
package com.fenbezo.tap;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked yet can be added manually here
          packages.add(new IpqPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return BuildConfig.IS_HERMES_ENABLED;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installed right after the base context is attached, so classes from secondary dex files can
    // load before onCreate runs.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {

    Logger.d("SafeDK|SafeDK: App> Lcom/fenbezo/tap/MainApplication;->onCreate()V");
    DexBridge.appClassOnCreateBefore(this);
    // Register for CleverTap lifecycle callbacks
    ActivityLifecycleCallback.register(this);
    super.onCreate();
    // Receives the instance manager of the single cached host. The shown initializeFlipper body is
    // empty, so in this build the call has no effect.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
