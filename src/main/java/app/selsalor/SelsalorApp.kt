package app.selsalor

import android.app.Application
import android.os.UserManager
import java.time.Instant

/**
 * Moves the app's preferences and database into [boxStorage] and records uncaught crashes
 * through [Diagnostics] before handing them on.
 */
class SelsalorApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // the old credential-protected files can only be moved once the user has unlocked
        if (getSystemService(UserManager::class.java).isUserUnlocked) {
            // The files move into device-protected storage so they can be read before the first
            // unlock. This is checked on every launch.
            boxStorage().apply {
                moveSharedPreferencesFrom(this@SelsalorApp, "box")
                moveSharedPreferencesFrom(this@SelsalorApp, "diagnostics")
                moveDatabaseFrom(this@SelsalorApp, "box.db")
            }
        }
        // The previous handler is kept so the default crash handling still runs after recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // recording the crash must never keep the previous handler from running
            runCatching {
                Diagnostics(this).recordCrash("${Instant.now()} [${thread.name}] ${error.stackTraceToString()}")
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
