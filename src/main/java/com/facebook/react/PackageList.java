package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.fenbezo.tap.RNBadgePackage;
import com.fenbezo.tap.RNCMaskedViewPackage;
import com.fenbezo.tap.RNFaceTecSDKPackage;
import com.fenbezo.tap.RNImageSizePackage;
import com.fenbezo.tap.ReactNativeFenbeZoPluginPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's React packages, as React Native's autolinking would list them.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNBadgePackage(),
      new RNImageSizePackage(),
      new RNCMaskedViewPackage(),
      new RNFaceTecSDKPackage(),
      new ReactNativeFenbeZoPluginPackage()
    ));
  }
}
