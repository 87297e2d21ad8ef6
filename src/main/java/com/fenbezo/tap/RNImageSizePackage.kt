/*
 * Lets React Native find the image-size module. getModule returns a new RNImageSizeModule only
 * when the requested name matches and null for any other name. The provider lists it as a
 * TurboModule that is created lazily and cannot override another module of that name.
 */
package com.fenbezo.tap

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class RNImageSizePackage : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == RNImageSizeModule.NAME) {
      RNImageSizeModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      // The key must match NAME exactly, since getModule compares against that same string.
      moduleInfos[RNImageSizeModule.NAME] = ReactModuleInfo(
        RNImageSizeModule.NAME,
        RNImageSizeModule.NAME,
        false,  // canOverrideExistingModule
        false,  // needsEagerInit
        false,  // isCxxModule
        true // isTurboModule
      )
      moduleInfos
    }
  }
}
