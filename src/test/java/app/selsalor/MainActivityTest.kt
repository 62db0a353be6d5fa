/*
 * Drives the setup screen under Robolectric. It checks that the setup items appear in a fixed
 * order and that a Corrigir button opens the matching Android settings. It checks that Concluir is
 * refused until every required item passes, then opens the panel. It pairs against a local
 * Backend, by typed text or by a scanned QR result, runs the sound test with its confirmation
 * dialog, and opens the diagnostics view. Each test builds the activity fresh, reads the screen
 * through visibleTexts and presses buttons by their visible label. It then checks Prefs, started
 * services and started activities for the effects.
 */
package app.selsalor

import Backend
import android.app.Activity
import android.app.NotificationManager
import android.app.NotificationManager.Policy
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import java.io.File
import java.time.Instant
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes this folder before each test and deletes it afterwards; the pairing test gives
     * it to the Backend as its data directory.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = freshApp()
    /**
     * Built on the same app object, so a test can seed values the activity reads and check what
     * the activity stored.
     */
    private val prefs = Prefs(app)

    private fun Activity.texts() = visibleTexts(window.decorView)
    /**
     * Only a shown Button whose label matches exactly counts. first throws when none does, so a
     * missing or hidden button fails the test.
     */
    private fun Activity.tap(text: String) =
        window.decorView.tree().first { it is Button && it.isShown && it.text.toString() == text }.performClick()
    private fun Activity.awaitPairing() {
        // Polls up to 400 times with 25 ms sleeps, about 10 s, idling between checks. It returns
        // as soon as the in-progress text is gone. The answer arrives asynchronously, so one idle
        // alone is not enough.
        repeat(400) { idle(); if ("Pareando…" !in texts()) return; Thread.sleep(25) }
        fail("pairing never answered")
    }

    @Test fun setupListsChecksAndConcludesOnlyWhenRequiredOnesPass() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        val titles = listOf("Pareada com o servidor", "Notificações do app", "Fora da economia de bateria",
            "Alarmes no horário exato", "Outros sons silenciados", "Sem chip de celular", "Ligada na tomada",
            "Data e hora automáticas", "Atualizar pelo app", "Abrir sozinha", "Teste de som no amplificador")
        // Filtering keeps only the known titles, so the comparison checks both that all eleven
        // appear and that they appear in this order.
        assertEquals(titles, a.texts().filter { it in titles })
        a.tap("Corrigir") // the first fix: battery optimization
        val fix = shadowOf(a).nextStartedActivity
        // The request is addressed to this app by a package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, fix.action)
        assertEquals("package:app.selsalor", fix.dataString)
        // With required items still failing, Concluir leaves setupDone false and starts nothing.
        a.tap("Concluir")
        assertFalse(prefs.setupDone)
        assertNull(shadowOf(a).nextStartedActivity)

        // The following lines make the required checks pass: pairing data, a confirmed sound test,
        // battery exemption and exact alarms. They also set a do-not-disturb policy that lets only
        // media through and turn the system and alarm streams down to their minimum.
        prefs.serverUrl = "http://127.0.0.1:9"
        prefs.token = "t"
        prefs.soundConfirmedAt = Instant.now()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        nm.notificationPolicy = Policy(Policy.PRIORITY_CATEGORY_MEDIA, 0, 0)
        val audio = app.getSystemService(AudioManager::class.java)
        for (s in listOf(AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM)) audio.setStreamVolume(s, audio.getStreamMinVolume(s), 0)
        c.pause().resume() // back from Android's settings: re-read
        assertFalse("Conclua os itens obrigatórios (✘ em vermelho)." in a.texts())
        a.tap("Concluir")
        assertTrue(prefs.setupDone)
        // Success starts the panel and finishes setup.
        assertEquals(PanelActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test fun pairingByTypedAddressOrQrCodeAndItsRefusals() {
        // The Backend reads its name from this file; the expected boxName later shows the trailing
        // newline is trimmed.
        File(tmp.root, "name").writeText("Escola Norte\n")
        // Port 0 asks for any free port, read back through port(); K7Q2 is the code this Backend
        // accepts, while XXXX below gets a 404.
        val backend = Backend(0, tmp.root.toPath(), "K7Q2").apply { start() }
        try {
            val base = "http://127.0.0.1:${backend.port()}"
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val field = a.window.decorView.tree().filterIsInstance<EditText>().single()
            // Blank input is refused before any request: an error text shows and no service
            // starts.
            field.setText("  ")
            a.tap("Parear")
            assertTrue("Digite o código de pareamento." in a.texts())
            assertNull(shadowOf(app).nextStartedService)

            a.tap("Ler QR code")
            // The QR button starts ScanActivity for a result; receiveResult hands back a pair URL
            // with a wrong code, as if the scan had read it.
            val scan = shadowOf(a).nextStartedActivityForResult
            assertEquals(ScanActivity::class.java.name, scan.intent.component?.className)
            shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
                Intent().putExtra(ScanActivity.EXTRA_TEXT, "$base/pair/XXXX"))
            a.awaitPairing()
            // The scanned text lands in the field, and the server's 404 body is shown verbatim
            // after the prefix. Nothing is stored and no sync starts.
            assertEquals("$base/pair/XXXX", field.text.toString())
            assertTrue("Não pareou: HTTP 404: {\"error\": \"código inválido\"}" in a.texts())
            assertNull(prefs.serverUrl)
            assertNull(prefs.token)
            assertNull(shadowOf(app).nextStartedService)

            // From the full pair URL, only the part before /pair/ is stored as serverUrl. Success
            // also stores a token and the trimmed name, and starts the service with SYNC.
            field.setText("$base/pair/K7Q2")
            a.tap("Parear")
            a.awaitPairing()
            assertEquals(base, prefs.serverUrl)
            assertFalse(prefs.token.isNullOrBlank())
            assertEquals("Escola Norte", prefs.boxName)
            assertEquals(BoxService.SYNC, shadowOf(app).nextStartedService.action)
            assertTrue("Recebe a grade e avisa o responsável quando algo falha." in a.texts())
        } finally {
            backend.stop()
        }
    }

    @Test fun soundTestPlaysAndItsConfirmationIsStored() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The confirmation time stays null until the dialog's positive button is pressed.
        a.tap("Tocar teste")
        assertEquals(BoxService.TEST, shadowOf(app).nextStartedService.action)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Ouviu o sinal?", shadowOf(dialog).title)
        assertNull(prefs.soundConfirmedAt)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle runs the pending main-looper work before prefs and screen are read.
        idle()
        assertNotNull(prefs.soundConfirmedAt)
        assertTrue("Alguém ouviu o sinal de teste no som da escola." in a.texts())
    }

    @Test fun diagnosticsShowFactsAndRecentEvents() {
        prefs.serverUrl = "http://127.0.0.1:9"
        prefs.lastSyncError = "HTTP 401: token inválido"
        val db = Db.get(app)
        // One missed event stays unsent and one played event is marked sent, so the count shown
        // must be 1.
        val missed = db.addEvent("missed", detail = "box_off")
        val played = db.addEvent("played", deltaMs = 120)
        db.markSent(listOf(played.id))
        // The diagnostics extra opens the diagnostics view instead of the setup list, which is why
        // Concluir must be absent.
        val intent = Intent(app, MainActivity::class.java).putExtra("diagnostics", true)
        val t = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().texts()
        // An event line is the formatted time, the type and the detail, separated by two spaces
        // each; a played event shows its delay as "atraso de N ms".
        assertTrue(t.containsAll(listOf("Diagnóstico", BuildConfig.VERSION_NAME, "http://127.0.0.1:9", "HTTP 401: token inválido",
            "${Engine.fmt(missed.createdAt)}  missed  box_off", "${Engine.fmt(played.createdAt)}  played  atraso de 120 ms")))
        // The count is the text right after its label in screen order.
        assertEquals("1", t[t.indexOf("Eventos por enviar") + 1])
        assertFalse("Concluir" in t)
    }
}
