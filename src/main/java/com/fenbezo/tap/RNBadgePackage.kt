/*
 * Registers the badge module with React Native. getModule builds an RNBadgeModule only when asked
 * for its exact name and returns null for any other name. The info provider describes it as a
 * lazily created TurboModule that cannot override an existing module of the same name.
 */
package com.fenbezo.tap

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class RNBadgePackage : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == RNBadgeModule.NAME) {
      RNBadgeModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      // The key must equal the name getModule compares against, or lookups by that name find no
      // module.
      moduleInfos[RNBadgeModule.NAME] = ReactModuleInfo(
        RNBadgeModule.NAME,
        RNBadgeModule.NAME,
        false,  // canOverrideExistingModule
        false,  // needsEagerInit
        false,  // isCxxModule
        true // isTurboModule
      )
      moduleInfos
    }
  }
}
