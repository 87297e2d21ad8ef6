/*
 * Exposes the FaceTec liveness module to React Native. getModule creates an RNFaceTecSDKModule
 * only for its registered name and returns null otherwise. The provider marks it as a TurboModule
 * that is neither eagerly initialised nor allowed to replace an existing module.
 */
package com.fenbezo.tap

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class RNFaceTecSDKPackage : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == RNFaceTecSDKModule.NAME) {
      RNFaceTecSDKModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      // This entry's key and name must match the string getModule checks.
      moduleInfos[RNFaceTecSDKModule.NAME] = ReactModuleInfo(
        RNFaceTecSDKModule.NAME,
        RNFaceTecSDKModule.NAME,
        false,  // canOverrideExistingModule
        false,  // needsEagerInit
        false,  // isCxxModule
        true // isTurboModule
      )
      moduleInfos
    }
  }
}
