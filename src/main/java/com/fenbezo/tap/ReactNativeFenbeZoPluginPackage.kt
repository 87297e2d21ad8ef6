/*
 * Registers one React Native module with the host app: the info provider advertises it under a
 * single name as a lazily created TurboModule, and getModule builds it when asked for that exact
 * name.
 */
package com.fenbezo.tap

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

import java.util.HashMap

class ReactNativeFenbeZoPluginPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // The name must match the key and names in getReactModuleInfoProvider exactly; any other
        // name returns null, so a mismatch leaves the module unresolved.
        if (name == ReactNativeFenbeZoPluginModule.NAME) {
            return ReactNativeFenbeZoPluginModule(reactContext)
        } else {
            return null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap();
      moduleInfos[ReactNativeFenbeZoPluginModule.NAME] = ReactModuleInfo(
        ReactNativeFenbeZoPluginModule.NAME,
        ReactNativeFenbeZoPluginModule.NAME,
        false,  // canOverrideExistingModule
        false,  // needsEagerInit
        false,  // isCxxModule
        true // isTurboModule
      );
      moduleInfos
    }
    }
}
