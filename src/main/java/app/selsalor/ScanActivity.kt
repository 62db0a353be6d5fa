/*
 * Scans a QR code through the legacy Camera API and ZXing, and hands the decoded text back to the
 * caller as a result extra. The camera opens only once the preview surface exists and camera
 * permission is granted. openCamera is tried from onResume, surfaceCreated and the permission
 * callback, and its guards make the earlier calls return early. Each preview frame is copied and
 * decoded on one worker thread. busy lets only one frame be decoded at a time, and done makes sure
 * the result is delivered once.
 */
package app.selsalor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Full-screen QR scanner built on android.hardware.Camera + ZXing core; returns the decoded
 * text in [EXTRA_TEXT].
 */
class ScanActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private lateinit var surface: SurfaceView
    /**
     * Set when a frame is handed to the worker and cleared in its finally block, so frames that
     * arrive meanwhile are dropped rather than queued.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Flips once, on the first successful decode, so later frames and any decode that finishes in
     * a race cannot set the result or finish again.
     */
    private val done = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Used only from the single worker thread and reset after every attempt, so decode state never
     * carries over between frames.
     */
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            )
        )
    }
    private var camera: Camera? = null
    /**
     * The preview size actually in effect, which gives the layout of each frame buffer passed to
     * the decoder.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var surfaceReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        surface = SurfaceView(this).apply { holder.addCallback(this@ScanActivity) }

        val hint = TextView(this).apply {
            text = "Aponte para o QR code da página de pareamento"
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0x99000000.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(24, 24, 24, 24)
        }

        setContentView(FrameLayout(this).apply {
            addView(surface)
            addView(hint, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode != REQUEST_CAMERA) return
        // An empty grantResults, as when the request is cancelled, is treated as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            Toast.makeText(this, "Sem permissão da câmera: digite o código", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        releaseCamera()
    }

    private fun openCamera() {
        // These guards make repeated calls harmless, so the camera is opened once and only when
        // both the surface and the permission are ready.
        if (camera != null || !surfaceReady) return
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // Held outside the try so that a failure after open() still releases the camera.
        var cam: Camera? = null
        try {
            // Camera.open() returns null on devices without a back-facing camera, so the code
            // falls back to camera 0.
            cam = Camera.open() ?: Camera.open(0)
            // Preview size example: from 1920x1080, 1280x720 and 640x480, the first is filtered
            // out and 1280x720 wins on area. If nothing fits, the default size stays.
            val p = cam.parameters
            // Largest preview size that fits within 1280x960.
            p.supportedPreviewSizes
                ?.filter { it.width <= 1280 && it.height <= 960 }
                ?.maxByOrNull { it.width * it.height }
                ?.let { p.setPreviewSize(it.width, it.height) }
            val modes = p.supportedFocusModes ?: emptyList()
            // Continuous focus is preferred, then auto focus; if neither is supported, the focus
            // mode is left unchanged.
            when {
                modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ->
                    p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                modes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ->
                    p.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }
            cam.parameters = p
            // Read back after the parameters are set, so the frame dimensions match the size the
            // camera really uses.
            frameWidth = cam.parameters.previewSize.width
            frameHeight = cam.parameters.previewSize.height
            cam.setDisplayOrientation(90) // portrait UI; decoding runs on the raw landscape frame
            cam.setPreviewDisplay(surface.holder)
            cam.setPreviewCallback(this)
            cam.startPreview()
            camera = cam
        } catch (e: Exception) {
            cam?.release()
            Toast.makeText(this, "Não foi possível abrir a câmera: digite o código", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun releaseCamera() {
        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        if (done.get() || !busy.compareAndSet(false, true)) return
        // Copied so the worker decodes its own bytes, apart from the buffer the camera passed in.
        val frame = data.copyOf()
        // Captured now so the worker reads dimensions that match this frame even if the fields
        // change later.
        val w = frameWidth
        val h = frameHeight
        worker.execute {
            try {
                val source = PlanarYUVLuminanceSource(frame, w, h, 0, 0, w, h, false)
                val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
                // Only the first successful decode reaches this point, and setting the result and
                // finishing run on the UI thread.
                if (done.compareAndSet(false, true)) {
                    runOnUiThread {
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_TEXT, result.text))
                        finish()
                    }
                }
            } catch (_: Exception) {
                // No QR in this frame; keep scanning.
            } finally {
                reader.reset()
                // busy is cleared last, so a new frame is accepted only after the reader has been
                // reset.
                busy.set(false)
            }
        }
    }

    companion object {
        const val EXTRA_TEXT = "text"
        private const val REQUEST_CAMERA = 1
    }
}
