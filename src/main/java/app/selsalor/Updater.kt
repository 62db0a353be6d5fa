package app.selsalor

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.content.pm.PackageInstaller
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Self-update for the box: download the APK from the server and hand it to
 * the system installer through a PackageInstaller session.
 *
 * Versions are integers here: the last segment of the version string.
 */
object Updater {
    private const val NOTIFICATION_ID = 3

    /** The versionCode embedded in a version string like "0.2.39". */
    fun codeOf(version: String?): Int? =
        version?.substringAfterLast('.')?.toIntOrNull()

    /** Whether [version] is newer than the build running right now. */
    fun isNewer(version: String?): Boolean =
        (codeOf(version) ?: 0) > BuildConfig.VERSION_CODE

    /** Download and install [Prefs.apkAvailable]. Run off the main thread. */
    fun update(ctx: Context, prefs: Prefs) {
        val db = Db.get(ctx)
        if (!isNewer(prefs.apkAvailable)) {
            // Already on the newest build; record that the check happened.
            db.addEvent("update_checked",
                detail = "já está na versão mais nova (${BuildConfig.VERSION_NAME})")
            return
        }
        // No server configured: nothing to download from.
        val base = prefs.serverUrl ?: return
        try {
            val apk = download(ctx, "$base/box.apk")
            // Refuse anything that is not this app, or not newer, before the
            // installer sees it.
            val pkg = ctx.packageManager.getPackageArchiveInfo(apk.path, 0)
            // A file that cannot be parsed as a package comes back null and is rejected here.
            if (pkg == null || pkg.packageName != ctx.packageName)
                throw IllegalArgumentException("o arquivo baixado não é o app da Selsalor Box")
            if (pkg.longVersionCode <= BuildConfig.VERSION_CODE)
                throw IllegalArgumentException("o arquivo baixado não é mais novo")
            db.addEvent(
                "update_started",
                detail = "${BuildConfig.VERSION_NAME} → ${pkg.versionName}",
            )
            install(ctx, apk)
        } catch (e: Exception) {
            Log.w(Engine.TAG, "update failed", e)
            // When the exception has no message, the class name is used so the event still has
            // text.
            db.addEvent("update_failed", detail = e.message ?: e.javaClass.simpleName)
        }
    }

    private fun download(ctx: Context, url: String): File {
        // Downloaded into the cache directory of the box storage.
        val file = File(ctx.boxStorage().cacheDir, "update.apk")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        try {
            if (conn.responseCode != 200)
                throw IllegalStateException("download respondeu ${conn.responseCode}")
            conn.inputStream.use { input ->
                FileOutputStream(file).use { input.copyTo(it) }
            }
        } finally {
            conn.disconnect()
        }
        return file
    }

    /**
     * Install it. PackageInstaller delivers its status to a receiver rather
     * than returning it; [UpdateReceiver] gets the result of this session.
     */
    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val session = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(ctx.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Ask to update without a confirmation prompt where the
                    // system allows it.
                    setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
                    )
                }
            },
        )
        installer.openSession(session).use { s ->
            apk.inputStream().use { input ->
                s.openWrite("box.apk", 0, apk.length()).use { out ->
                    input.copyTo(out)
                    // This flushes the written bytes to storage before commit hands the session to
                    // the installer.
                    s.fsync(out)
                }
            }
            val callback = Intent(ctx, UpdateReceiver::class.java)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite an earlier session's
            // callback. FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            val pending = PendingIntent.getBroadcast(ctx, session, callback, flags)
            s.commit(pending.intentSender)
        }
        // The session has its own copy; the download can go.
        apk.delete()
    }

    /** What [UpdateReceiver] does when the system wants somebody to press a button. */
    fun askToInstall(ctx: Context, confirm: Intent) {
        Db.get(ctx).addEvent("update_waiting", detail = "toque em Instalar na tela da Selsalor Box")
        // Starting an activity from a receiver's context requires a new task.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Try to open the confirmation screen right away.
        runCatching { ctx.startActivity(confirm) }

        // And carry it in the notification too, in case the direct start is
        // refused.
        val pending = PendingIntent.getActivity(
            ctx, NOTIFICATION_ID, confirm,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val note = Notification.Builder(ctx, "box")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Atualização da Selsalor Box pronta")
            .setContentText("Toque para instalar")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, note)
    }
}
