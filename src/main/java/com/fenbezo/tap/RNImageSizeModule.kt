/*
 * Reports an image's pixel width, height and EXIF rotation to JavaScript. getSize opens the source
 * twice, once for a bounds-only BitmapFactory decode and once for ExifInterface. It uses the
 * content resolver for android.resource, file and content URIs and a URL stream for anything else.
 * Any exception rejects the promise.
 */
package com.fenbezo.tap

import android.graphics.BitmapFactory
import android.net.Uri
import android.support.media.ExifInterface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import java.net.URL

@ReactModule(name = RNImageSizeModule.NAME)
class RNImageSizeModule constructor(reactContext: ReactApplicationContext) :
  NativeImageSizeSpec(reactContext) {

  override fun getSize(url: String, promise: Promise?) {
    try {
      val uri = Uri.parse(url)
      val scheme = uri.scheme
      val options = BitmapFactory.Options()
      // Only the header is decoded, so no pixel memory is allocated; if decoding fails,
      // BitmapFactory leaves outWidth and outHeight at -1.
      options.inJustDecodeBounds = true 
      var exif: ExifInterface? = null
      if (scheme == "android.resource" || scheme == "file" || scheme == "content") {
        val resolver = reactApplicationContext.contentResolver
        // Two separate opens are needed because the decode consumes the stream; for remote URLs
        // the image is downloaded twice.
        resolver.openInputStream(uri)?.use { inputStream -> BitmapFactory.decodeStream(inputStream, null, options) }
        resolver.openInputStream(uri)?.use { inputStream -> exif = ExifInterface(inputStream) }
      } else {
        val imageUrl = URL(url)
        imageUrl.openStream().use { inputStream -> BitmapFactory.decodeStream(inputStream, null, options) }
        imageUrl.openStream().use { inputStream -> exif = ExifInterface(inputStream) }
      }
      // The sizes are reported as stored and are not swapped for a 90 or 270 rotation.
      val height = options.outHeight
      val width = options.outWidth
      
      var rotation = 0
      
      if (exif != null) {
        val orientation = exif!!.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL)
        
        // ORIENTATION_ROTATE_90 gives 90, for example; flipped, transposed or unknown orientations
        // all map to 0.
        rotation = when (orientation) {
          ExifInterface.ORIENTATION_ROTATE_90 -> 90
          ExifInterface.ORIENTATION_ROTATE_180 -> 180
          ExifInterface.ORIENTATION_ROTATE_270 -> 270
          else -> 0
        }
      }
      
      val result = Arguments.createMap().apply {
        putInt("height", height)
        putInt("width", width)
        putInt("rotation", rotation)
      }

      promise?.resolve(result)
    } catch (e: Exception) {
      promise?.reject(e)
    }
  }

  companion object {
    const val NAME = "RNImageSize"
  }
}
