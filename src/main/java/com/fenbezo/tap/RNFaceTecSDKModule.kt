/*
 * Bridges React Native calls to a FaceTec liveness check. initialize starts the SDK in production
 * mode, hides the branding image, and resolves with a success flag plus, on failure, the SDK
 * status text. startLiveness stores the caller's promise, fetches a session token over HTTPS and,
 * if one arrives, hands it with the promise to a FaceTecProcessor. When the app later receives an
 * activity result, the listener resolves the stored promise with "success" or "error" from that
 * processor's isSuccess and clears the processor. Every failure path resolves with "error" instead
 * of rejecting.
 */
package com.fenbezo.tap

import FaceTec.FaceTecProcessor
import FaceTec.NetworkingHelpers
import FaceTec.Processor
import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facetec.sdk.FaceTecCustomization
import com.facetec.sdk.FaceTecSDK
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

@ReactModule(name = RNFaceTecSDKModule.NAME)
class RNFaceTecSDKModule constructor(reactContext: ReactApplicationContext) :
  NativeFaceTecSDKSpec(reactContext) {
  /**
   * Set only once a session token arrives, and reset after an activity result so a later result
   * cannot resolve again through the same processor.
   */
  var latestProcessor: Processor? = null
  /**
   * Holds the promise of the latest startLiveness call; a new call overwrites it, so an activity
   * result answers only the most recent caller.
   */
  private var pendingPromise: Promise? = null
  
  private val activityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?
    ) {
      // The request and result codes are not checked; the outcome comes only from the processor's
      // isSuccess, and results are ignored until a processor and a pending promise both exist.
      if (latestProcessor != null && pendingPromise != null) {
        val result = Arguments.createMap()
        result.putString("result", if (latestProcessor!!.isSuccess) "success" else "error")
        pendingPromise!!.resolve(result)
        latestProcessor = null
      }
    }
  }
  
  /**
   * Registered at construction so activity results are heard for the module's whole lifetime.
   */
  init {
      reactContext.addActivityEventListener(activityEventListener)
  }
  
  override fun initialize(deviceKeyIdentifier: String, publicFaceScanEncryptionKey: String, productionKeyText: String, promise: Promise?) {
    
    FaceTecSDK.initializeInProductionMode(
      reactApplicationContext,
      productionKeyText,
      deviceKeyIdentifier,
      publicFaceScanEncryptionKey,
      object : FaceTecSDK.InitializeCallback() {
        override fun onCompletion(successful: Boolean) {
          var errorStr: String? = null
          if (!successful) {
            // Status is read only on failure, so on success errorStr stays null and is sent as
            // null.
            errorStr = FaceTecSDK.getStatus(reactApplicationContext).toString()
          }
          
          
          // Set default Customization
          val defaultCustomization = FaceTecCustomization()
          // This customization is applied whether or not initialization succeeded.
          defaultCustomization.overlayCustomization.showBrandingImage = false
          FaceTecSDK.setCustomization(defaultCustomization)
          
          
          val map = Arguments.createMap()
          map.putBoolean("success", successful)
          map.putString("errorStr", errorStr)
          
          // With a null promise the result map is dropped.
          promise?.resolve(map)
        }
      })
  }
  
  override fun startLiveness(apiEndpoint: String, deviceKeyIdentifier: String, jwtToken: String, promise: Promise?) {
    // Stored before the request: getSessionToken's failure paths resolve the promise this field
    // holds when the request starts, and activity results resolve the latest one.
    pendingPromise = promise
    
    getSessionToken(apiEndpoint, deviceKeyIdentifier, jwtToken) { sessionToken ->
      if (sessionToken == null || sessionToken.isEmpty()) {
        // An empty token string from the server is treated like a missing one.
        val map = Arguments.createMap()
        map.putString("result", "error")
        promise?.resolve(map)
      } else {
        // The processor gets the same promise object that pendingPromise holds, and
        // currentActivity may be null here.
        latestProcessor =  FaceTecProcessor(
          apiEndpoint,
          sessionToken,
          deviceKeyIdentifier,
          jwtToken,
          currentActivity,
          promise
        )
      }
    }
  }
  
  /**
   * Sends a GET to apiEndpoint plus "/apim/biometrics/session-token" with the device key, a bearer
   * JWT and SDK user-agent headers. The callback fires only when a token is found; on network or
   * parse failure this method resolves the caller's promise with "error" itself and never calls
   * back.
   */
  private fun getSessionToken(apiEndpoint: String, deviceKeyIdentifier: String, jwtToken: String, sessionTokenCallback: (String?) -> Unit) {
    val request: Request = Request.Builder()
      .header("X-Device-Key", deviceKeyIdentifier)
      .header("Authorization", "Bearer $jwtToken")
      .header(
        "User-Agent",
        FaceTecSDK.createFaceTecAPIUserAgentString(""),
      )
      .header(
        "X-User-Agent",
        FaceTecSDK.createFaceTecAPIUserAgentString(""),
      )
      .url("$apiEndpoint/apim/biometrics/session-token")
      .get()
      .build()
    
    val callerPromise = pendingPromise
    val apiClient = NetworkingHelpers.getApiClient()
    val call = apiClient.newCall(request)
    // enqueue returns at once; the callbacks run later on OkHttp's background thread.
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Log.d("Fenbezo-face", "Exception raised while attempting HTTPS call.")
        callerPromise?.let {
          val result = Arguments.createMap()
          result.putString("result", "error")
          it.resolve(result)
        }
      }
      
      @Throws(IOException::class)
      override fun onResponse(call: Call, response: Response) {
        // The body is read fully before closing; a missing body becomes "" and then fails JSON
        // parsing.
        val responseBody = response.body()?.string() ?: ""
        response.close()
        
        try {
          val responseJson = JSONObject(responseBody)
          // The HTTP status code is not checked; only a body like
          // {"status":"ok","data":{"sessionToken":...}} yields a token, and anything else resolves
          // "error".
          val wasProcessed = responseJson.optString("status") == "ok"
          val dataJson = responseJson.optJSONObject("data")
          if (wasProcessed && dataJson != null && dataJson.has("sessionToken")) {
            val sessionToken = dataJson.getString("sessionToken")
            sessionTokenCallback(sessionToken)
          } else {
            callerPromise?.let {
              val result = Arguments.createMap()
              result.putString("result", "error")
              it.resolve(result)
            }
          }
        } catch (e: JSONException) {
          // A body that is not a JSON object, such as an HTML error page, lands here.
          e.printStackTrace()
          Log.d("Fenbezo-face", "Exception raised while parsing JSON result.")
          callerPromise?.let {
            val result = Arguments.createMap()
            result.putString("result", "error")
            it.resolve(result)
          }
        }
      }
    })
  }
  
  companion object {
    const val NAME = "RNFaceTecSDK"
  }
}
