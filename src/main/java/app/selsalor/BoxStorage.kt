package app.selsalor

import android.content.Context

/**
 * A device-protected storage context, which is available before the first unlock after a boot.
 */
fun Context.boxStorage(): Context = applicationContext.createDeviceProtectedStorageContext()
