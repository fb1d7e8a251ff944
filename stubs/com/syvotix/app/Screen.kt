// Stand-in for the device's screen under Robolectric, which has none: it shows one picture, and
// the service's own takeScreenshot -> Bitmap.wrapHardwareBuffer path hands back a copy of it.
package com.syvotix.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityService.ScreenshotResult
import android.accessibilityservice.AccessibilityService.TakeScreenshotCallback
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

@Implements(AccessibilityService::class)
class ShadowScreen : ShadowAccessibilityService() {
    
    companion object {
        /** The picture the screen shows. */
        var picture: Bitmap? = null
    }
    
    @Implementation
    override fun takeScreenshot(displayId: Int, executor: Executor, callback: TakeScreenshotCallback) {
        val buffer = HardwareBuffer.create(1, 1, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
        val result = ReflectionHelpers.callConstructor(
            ScreenshotResult::class.java,
            ClassParameter.from(HardwareBuffer::class.java, buffer),
            ClassParameter.from(ColorSpace::class.java, ColorSpace.get(ColorSpace.Named.SRGB)),
            ClassParameter.from(Long::class.javaPrimitiveType, System.currentTimeMillis())
        )
        executor.execute { callback.onSuccess(result) }
    }
    
}

@Implements(value = Bitmap::class, isInAndroidSdk = false)
class ShadowScreenBitmap : ShadowLegacyBitmap() {
    
    companion object {
        @JvmStatic
        @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap? {
            return ShadowScreen.picture?.copy(Bitmap.Config.ARGB_8888, false)
        }
    }
    
}
