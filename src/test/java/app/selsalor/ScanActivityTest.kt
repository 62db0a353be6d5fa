/*
 * Checks the QR scanner screen against Robolectric's camera shadow. A preview frame holding a QR
 * code ends the scan with the decoded text as result. A refused camera permission ends it with a
 * toast. A camera whose preview fails to start is released before the screen closes.
 * scanWithSurface grants the permission, builds the activity and hands it its SurfaceView's
 * holder, which opens the camera; frames are then pushed through the shadow's preview callback.
 */
package app.selsalor

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A camera whose driver fails to start the preview. */
    @Implements(Camera::class)
    class FailingPreviewCamera : ShadowCamera() {
        // The shadow stores itself in failed before throwing, so the test can later check that
        // this camera was released.
        @Implementation override fun startPreview() { failed = this; throw RuntimeException("falha do driver") }
        companion object { var failed: FailingPreviewCamera? = null }
    }

    private fun scanWithSurface(): ScanActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // The SurfaceView must be the first child of the layout's root group; surfaceCreated is
        // called by hand because no real surface is made.
        val root = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        a.surfaceCreated((root.getChildAt(0) as SurfaceView).holder)
        return a
    }

    @Test fun returnsTheTextOfAQrCodeInAPreviewFrame() {
        val a = scanWithSurface()
        val camera = ScanActivity::class.java.getDeclaredField("camera").run { isAccessible = true; get(a) } as Camera
        val size = camera.parameters.previewSize
        // NV21: w*h luminance bytes (white, the code black), then the chroma half.
        val side = minOf(size.width, size.height)
        val qr = QRCodeWriter().encode("http://127.0.0.1:1/pair/K7Q2", BarcodeFormat.QR_CODE, side, side)
        // 128 is neutral chroma for the trailing half; luminance is 0 for dark modules and -1, 255
        // unsigned, for white.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width)
            frame[y * size.width + x] = if (x < side && y < side && qr[x, y]) 0 else -1
        // A frame without a code keeps the scan going; frames arriving during a decode are dropped.
        shadowOf(camera).invokePreviewCallback(ByteArray(frame.size) { -1 })
        // Up to 200 rounds of 20 ms; each round idles the main looper so a finished decode can set
        // the result and finish the activity.
        for (i in 0 until 200) {
            shadowOf(camera).invokePreviewCallback(frame)
            shadowOf(Looper.getMainLooper()).idle()
            if (a.isFinishing) break
            Thread.sleep(20)
        }
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("http://127.0.0.1:1/pair/K7Q2", shadowOf(a).resultIntent.getStringExtra(ScanActivity.EXTRA_TEXT))
    }

    @Test fun refusedCameraPermissionEndsTheScan() {
        val a = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // A denial for the same request code finishes the screen with a toast asking the user to
        // type the code.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(a.isFinishing)
        assertEquals("Sem permissão da câmera: digite o código", ShadowToast.getTextOfLatestToast())
    }

    @Test @Config(shadows = [FailingPreviewCamera::class])
    fun aCameraThatFailsToStartIsReleased() {
        val a = scanWithSurface()
        assertTrue(a.isFinishing)
        assertEquals("Não foi possível abrir a câmera: digite o código", ShadowToast.getTextOfLatestToast())
        // failed is set only if startPreview ran, so this checks the camera that threw was
        // released.
        assertTrue(FailingPreviewCamera.failed!!.isReleased)
    }
}
