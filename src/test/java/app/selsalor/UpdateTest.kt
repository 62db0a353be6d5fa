package app.selsalor

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : WithBackend() {
    /** A real APK (manifest only), built with aapt, served as box.apk. */
    private fun serveApk(pkg: String, code: Int) {
        val src = tmp.newFolder()
        File(src, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="$pkg" android:versionCode="$code" android:versionName="0.2.$code"/>""")
        val aapt = ProcessBuilder("/usr/bin/aapt", "package", "-M", "$src/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-f", "-F", "$dir/box.apk").inheritIO().start()
        assertEquals(0, aapt.waitFor())
    }

    /** The one event that [action] records. */
    private fun eventOf(action: () -> Unit): Pair<String, String?> {
        val db = Db.get(app)
        val before = db.recent(100).map { it.id }.toSet()
        action()
        return db.recent(100).single { it.id !in before }.let { it.type to it.reason }
    }

    @Test fun updateActionInstallsTheNewerApk() {
        serveApk("app.selsalor", 42)
        prefs.apkAvailable = "0.2.42"
        Robolectric.buildService(BoxService::class.java, Intent(app, BoxService::class.java).setAction(BoxService.UPDATE))
            .create().startCommand(0, 1)
        val started = until { Db.get(app).recent(100).firstOrNull { it.type.startsWith("update_") } }
        assertEquals("update_started" to "0.2.41 → 0.2.42", started.type to started.reason)
        // Robolectric's session reports the commit at once to the PendingIntent that Updater gave it.
        until { shadowOf(app).broadcastIntents.firstOrNull { it.component?.className == UpdateReceiver::class.java.name } }
        assertEquals("app.selsalor", app.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test fun receiverAsksToConfirmTheInstall() {
        // The channel "box" comes from the service, which runs before any update.
        Robolectric.buildService(BoxService::class.java).create()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val event = eventOf {
            UpdateReceiver().onReceive(app, Intent(app, UpdateReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm))
        }
        assertEquals("update_waiting" to "toque em Instalar na tela da Selsalor Box", event)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == "box" && it.extras.getString(Notification.EXTRA_TITLE) != "Selsalor Box" }
        assertEquals("Atualização da Selsalor Box pronta", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    // Robolectric caches a parsed APK by its path (ApkAssetsCache), and Updater always downloads to
    // the same one: one download per test.
    @Test fun updateRefusesAnOlderApk() {
        prefs.apkAvailable = "0.2.42"
        serveApk("app.selsalor", 41)
        assertEquals("update_failed" to "o arquivo baixado não é mais novo", eventOf { Updater.update(app, prefs) })
    }

    @Test fun updateRefusesWhatItShouldNotInstall() {
        prefs.apkAvailable = "0.2.42"
        serveApk("app.outro", 42)
        assertEquals("update_failed" to "o arquivo baixado não é o app da Selsalor Box", eventOf { Updater.update(app, prefs) })
        prefs.apkAvailable = "0.2.41"
        assertEquals("update_checked" to "já está na versão mais nova (0.2.41)", eventOf { Updater.update(app, prefs) })
        assertEquals("update_failed" to "INSTALL_FAILED_UPDATE_INCOMPATIBLE", eventOf {
            UpdateReceiver().onReceive(app, Intent(app, UpdateReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"))
        })
    }
}
