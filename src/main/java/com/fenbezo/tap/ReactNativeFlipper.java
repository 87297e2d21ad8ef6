package com.fenbezo.tap;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Flipper entry point; in this build it does nothing.
 */
public class ReactNativeFlipper {


  /**
   * Kept so the call in MainApplication compiles. Both arguments are ignored.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {

  }
}
