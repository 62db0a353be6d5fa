/*
 * Reads the device and app state that decides whether the Box is ready, then turns it into
 * pass/fail checks. read queries system services, the sticky battery broadcast, global settings
 * and the stored prefs once, and freezes the answers into a SetupFacts snapshot. checks maps that
 * snapshot to Check entries in a fixed order, each with a key, title, pass flag, hint text, a Fix
 * action, a required flag and a problem label. problems keeps only the failing entries. Because
 * checks reads only the snapshot, it can be rerun on the same facts without touching Android
 * again.
 */
package app.selsalor

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager

object Setup {
    /**
     * Upper bound, in percent, for the schedule's signal volume: 50 passes the volume check and 51
     * fails it.
     */
    const val MAX_VOLUME = 50

    /**
     * Every value is read at call time, so each call gives a fresh snapshot. Below API 31
     * exactAlarms is reported as true without asking AlarmManager, because canScheduleExactAlarms
     * exists only from S. A missing AUTO_TIME setting defaults to 1, so it counts as automatic.
     * soundConfirmed is true as soon as any confirmation timestamp is stored.
     */
    fun read(ctx: Context, prefs: Prefs): SetupFacts {
        val powerManager = ctx.getSystemService(PowerManager::class.java)
        val notificationManager = ctx.getSystemService(NotificationManager::class.java)
        val alarmManager = ctx.getSystemService(AlarmManager::class.java)
        // With a null receiver, registerReceiver only returns the last sticky
        // ACTION_BATTERY_CHANGED intent and registers nothing. The result may be null, in which
        // case charging becomes false and batteryLevel becomes null.
        val batteryIntent: Intent? =
            ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // If the telephony service is missing, the SIM is treated as absent, so simPresent is
        // false. An UNKNOWN SIM state is also counted as not present.
        val simState = ctx.getSystemService(TelephonyManager::class.java)?.simState
            ?: TelephonyManager.SIM_STATE_ABSENT
        // Built here only to ask about access and the current quiet state.
        val guard = SoundGuard(ctx)
        return SetupFacts(
            paired = prefs.configured,
            notificationsEnabled = notificationManager.areNotificationsEnabled(),
            batteryExempt = powerManager.isIgnoringBatteryOptimizations(ctx.packageName),
            exactAlarms = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                alarmManager.canScheduleExactAlarms(),
            charging = (batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            batteryLevel = batteryIntent?.let {
                val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // Integer percentage: level 45 with scale 50 gives 90. A missing level (-1) or a
                // zero scale yields null, which also avoids dividing by zero.
                if (level >= 0 && scale > 0) level * 100 / scale else null
            },
            quietAccess = guard.hasAccess(),
            quietOn = guard.isQuiet(),
            simPresent =
                simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN,
            autoTime = Settings.Global.getInt(
                ctx.contentResolver,
                Settings.Global.AUTO_TIME,
                1
            ) == 1,
            signalVolume = prefs.schedule()?.volume,
            soundConfirmed = prefs.soundConfirmedAt != null,
            canInstall = ctx.packageManager.canRequestPackageInstalls(),
            canReopen = Settings.canDrawOverlays(ctx),
        )
    }

    /**
     * Entries appear in the order added. The volume entry exists only when the schedule has a
     * volume, so the list holds 12 entries with it and 11 without. Six entries are marked
     * required: paired, notifications, battery optimization, exact alarms, quiet mode and the
     * sound test.
     */
    fun checks(f: SetupFacts): List<Check> = buildList {
        add(
            Check(
                "paired",
                "Pareada com o servidor",
                f.paired,
                if (f.paired) "Recebe a grade e avisa o responsável quando algo falha."
                else "Digite o código ou leia o QR code.",
                Fix.PAIR,
                required = true,
                problem = "Não pareada",
            )
        )
        add(
            Check(
                "notifications",
                "Notificações do app",
                f.notificationsEnabled,
                if (f.notificationsEnabled) "O aviso fixo da Box fica visível."
                else "Sem elas, o Android pode encerrar a Box.",
                Fix.NOTIFICATIONS,
                required = true,
                problem = "Notificações desligadas",
            )
        )
        add(
            Check(
                "battery_optimization",
                "Fora da economia de bateria",
                f.batteryExempt,
                if (f.batteryExempt) "O Android não para a Box para economizar bateria."
                else "O Android pode parar a Box.",
                Fix.BATTERY,
                required = true,
                problem = "Na economia de bateria",
            )
        )
        add(
            Check(
                "exact_alarms",
                "Alarmes no horário exato",
                f.exactAlarms,
                if (f.exactAlarms) "A Box acorda o aparelho na hora de cada sinal."
                else "Sem isso, o sinal pode atrasar.",
                Fix.EXACT_ALARMS,
                required = true,
                problem = "Sem alarme no horário exato",
            )
        )
        // Passes only when access is granted and quiet mode is on. The QUIET_ACCESS fix is offered
        // only while access is missing; with access granted but quiet off, Fix.NONE is used and
        // the hint says it turns back on within 30 s.
        add(
            Check(
                "quiet_mode",
                "Outros sons silenciados",
                f.quietAccess && f.quietOn,
                when {
                    // Missing access is tested before the off state, so a device lacking both is
                    // told to grant access.
                    !f.quietAccess -> "Permita o acesso ao Não Perturbe."
                    !f.quietOn -> "Desligado. Religa em até 30 s."
                    else ->
                        "Notificações, chamadas, alarmes, timers e sons do sistema não saem no amplificador."
                },
                if (f.quietAccess) Fix.NONE else Fix.QUIET_ACCESS,
                required = true,
                problem = "Outros sons liberados",
            )
        )
        // The pass flag is inverted: this check passes when no SIM is present.
        add(
            Check(
                "sim_card",
                "Sem chip de celular",
                !f.simPresent,
                if (f.simPresent) "Tire o chip: chamadas sairiam no som."
                else "Sem chamadas nem alertas da operadora.",
                Fix.NONE,
                required = false,
                problem = "Com chip de celular",
            )
        )
        add(
            Check(
                "power",
                "Ligada na tomada",
                f.charging,
                if (f.charging) "A Box fica sempre na tomada." else "Ligue o carregador.",
                Fix.NONE,
                required = false,
                problem = "Fora da tomada",
            )
        )
        add(
            Check(
                "auto_time",
                "Data e hora automáticas",
                f.autoTime,
                if (f.autoTime) "O relógio do aparelho se acerta sozinho."
                else "Com a hora manual, os sinais atrasam.",
                Fix.DATE_SETTINGS,
                required = false,
                problem = "Hora manual",
            )
        )
        // With a null schedule or volume, no entry is added. Volume 60 fails and its hint asks to
        // lower it to 50 in the panel.
        f.signalVolume?.let { volume ->
            add(
                Check(
                    "volume",
                    "Volume do sinal até $MAX_VOLUME%",
                    volume <= MAX_VOLUME,
                    if (volume <= MAX_VOLUME) "A grade pede $volume%. O ganho fica no amplificador."
                    else "A grade pede $volume%. Baixe para $MAX_VOLUME% no painel e suba no amplificador.",
                    Fix.NONE,
                    required = false,
                    problem = "Volume acima de $MAX_VOLUME%",
                )
            )
        }
        add(
            Check(
                "updates",
                "Atualizar pelo app",
                f.canInstall,
                if (f.canInstall) "Dá para atualizar a Box pelo menu dela."
                else "Permita instalar apps desta origem.",
                Fix.UPDATES,
                required = false,
                problem = "Sem permissão para atualizar",
            )
        )
        add(
            Check(
                "reopen",
                "Abrir sozinha",
                f.canReopen,
                if (f.canReopen) "Depois de atualizar ou religar, o painel abre sozinho."
                else "Permita sobrepor a outros apps.",
                Fix.REOPEN,
                required = false,
                problem = "Não abre sozinha",
            )
        )
        // Stays failing until a confirmation timestamp is saved in prefs, regardless of every
        // other check.
        add(
            Check(
                "sound_test",
                "Teste de som no amplificador",
                f.soundConfirmed,
                if (f.soundConfirmed) "Alguém ouviu o sinal de teste no som da escola."
                else "Toque o teste e confirme no som da escola.",
                Fix.TEST_SOUND,
                required = true,
                problem = "Som não testado no amplificador",
            )
        )
    }

    /**
     * Keeps the order of checks and includes failing optional entries as well as required ones.
     */
    fun problems(f: SetupFacts): List<Check> = checks(f).filter { !it.ok }
}
