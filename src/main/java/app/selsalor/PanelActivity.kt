/*
 * Builds and runs the box's everyday screen, which appears once setup is done. The screen has two
 * views stacked in one FrameLayout. The first is a panel with the status, the clock, the next
 * signal and the last and following signals. The second is a full-screen view shown while a signal
 * plays. onResume posts the refresher, and the refresher calls render on every whole second. Each
 * render reads prefs, the schedule, NowPlaying and the setup facts again, then rewrites the views
 * that buildUi created once. Touches and idle time control dimming through setDim. The gear menu
 * mostly starts BoxService with an action string, and some actions first ask for confirmation.
 */
package app.selsalor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A tela do dia a dia da Box. */
class PanelActivity : Activity() {
  private lateinit var prefs: Prefs
  /**
   * render keeps at most one of panel and playing visible. renderPlaying shows playing and hides
   * panel, and the idle branch does the reverse.
   */
  private lateinit var panel: View
  private lateinit var playing: View

  private lateinit var clock: TextView
  private lateinit var clockDate: TextView
  private lateinit var name: TextView
  private lateinit var statusLine: TextView
  private lateinit var statusBox: LinearLayout
  private lateinit var silencedBox: LinearLayout
  private lateinit var nextBox: LinearLayout
  private lateinit var nextCaption: TextView
  private lateinit var nextCountdown: TextView
  private lateinit var nextDay: TextView

  /** Lido pelo onMeasure do nextBox, que ajusta a altura dele. */
  internal lateinit var nextTime: TextView
  private lateinit var nextLabel: TextView
  private lateinit var offNext: TextView
  private lateinit var lastTime: TextView
  private lateinit var lastLabel: TextView
  private lateinit var lastResult: TextView
  private lateinit var afterTime: TextView
  private lateinit var afterLabel: TextView
  private lateinit var afterDay: TextView
  private lateinit var footer: TextView
  private lateinit var updateNotice: TextView

  private lateinit var playLabel: TextView
  private lateinit var playDetail: TextView
  private lateinit var playBar: ProgressBar
  private lateinit var playElapsed: TextView
  private lateinit var playTotal: TextView
  private lateinit var playNext: TextView

  /**
   * Bound to the main looper, so the refresher and every view update run on the UI thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Mirrors the brightness override that setDim last applied, so setDim can skip repeated calls
   * and touches know whether to wake the screen.
   */
  private var dimmed = false
  /**
   * Measured with elapsedRealtime, so wall-clock changes do not affect the dim timer. It is reset
   * on resume, on each touch down, and on every render while a signal plays.
   */
  private var lastTouch = SystemClock.elapsedRealtime()
  /**
   * renderStatus compares this against a string built from the level, the headline and the issues,
   * and rebuilds the card only when they differ.
   */
  private var shownStatus = "" // assinatura do que o bloco está mostrando, pra não recriar à toa

  private val refresher = object : Runnable {
    override fun run() {
      render()
      // agenda para o próximo segundo cheio do relógio
      val SECOND = 1000L
      // Example: if currentTimeMillis ends in 250 ms, the delay is 1000 - 250 = 750 ms, so the
      // next render lands near the next whole second and the clock's seconds tick in step. A call
      // exactly on a boundary waits the full 1000 ms.
      handler.postDelayed(this, SECOND - System.currentTimeMillis() % SECOND)
    }
  }

  /**
   * If setup is not done, this redirects to MainActivity and returns before buildUi. The views
   * therefore stay uninitialized, and nothing else may touch them on that path.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    prefs = Prefs(this)

    if (!prefs.setupDone) {
      startActivity(Intent(this, MainActivity::class.java))
      finish()
      return
    }

    // Keeps the screen on while this activity is shown, so idle time only lowers brightness
    // through setDim instead of letting the screen turn off.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.statusBarColor = Ui.BG
    window.navigationBarColor = Ui.BG

    setContentView(buildUi())
    BoxService.start(this, reason = "app aberto")
  }

  override fun onResume() {
    super.onResume()
    // Checked again on every resume because setupDone can turn false while this activity is in the
    // background, for example through the menu's setup item.
    if (!prefs.setupDone) {
      startActivity(Intent(this, MainActivity::class.java))
      finish()
      return
    }
    // Resuming counts as activity, so the dim timer restarts and any dim override is cleared
    // before the first render.
    lastTouch = SystemClock.elapsedRealtime()
    setDim(false)
    BoxService.start(this, "app.selsalor.CHECK")
    // Uses post rather than postDelayed, so the first render happens right away. onPause removes
    // the callback, so only one refresh chain runs at a time.
    handler.post(refresher)
  }

  override fun onPause() {
    handler.removeCallbacks(refresher)
    super.onPause()
  }

  /**
   * Sees every touch before the child views do, and only ACTION_DOWN counts. A touch on a dimmed
   * screen restores brightness and is still passed on through super, so the same tap can also
   * press a button.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
      lastTouch = SystemClock.elapsedRealtime()
      if (dimmed) {
        setDim(false)
        screenWoken()
      }
    }
    return super.dispatchTouchEvent(ev)
  }

  /**
   * Assigns every lateinit view field. It must finish before the refresher's first render, which
   * onResume schedules after onCreate.
   */
  private fun buildUi(): View {
    val root =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(dp(20), dp(16), dp(20), dp(20))

          // Falls back to a fixed name when prefs has no boxName.
          name = label(this@PanelActivity, prefs.boxName ?: "Selsalor Box", 14f, Ui.MUTED, bold = true)
          val header =
              row(
                      name,
                      // Alvo de toque de 48 dp.
                      label(this@PanelActivity, "⚙", 26f, Ui.MUTED).apply {
                        gravity = Gravity.CENTER
                        minWidth = dp(48)
                        minHeight = dp(48)
                        contentDescription = "Configurações da Selsalor Box"
                        setOnClickListener { showMenu() }
                      })
                  .apply { setPadding(0, dp(4), 0, dp(4)) }
          add(header)

          // Status à esquerda, relógio à direita.
          statusLine =
              label(this@PanelActivity, "", 22f, Ui.OK, Ui.MEDIUM).apply {
                maxLines = 1
                gravity = Gravity.CENTER_VERTICAL
                compoundDrawablePadding = dp(10)
              }
          clock = label(this@PanelActivity, "", 34f, Ui.INK, Ui.LIGHT).apply { maxLines = 1 }
          clockDate = label(this@PanelActivity, "", 13f, Ui.MUTED).apply { maxLines = 1 }
          // Right-aligned column holding the clock and the date under it. render rewrites both
          // every second.
          val clockBox =
              LinearLayout(this@PanelActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                setPadding(dp(12), 0, 0, 0)
                add(clock, height = ViewGroup.LayoutParams.WRAP_CONTENT)
                add(clockDate, dp(2), ViewGroup.LayoutParams.WRAP_CONTENT)
              }
          add(row(statusLine, clockBox), dp(4))

          // Starts empty. renderStatus fills it with one card or clears it.
          statusBox = LinearLayout(this@PanelActivity).apply { orientation = LinearLayout.VERTICAL }
          add(statusBox, dp(12))

          // Sempre montado; render só troca a visibilidade.
          silencedBox =
              card(this@PanelActivity, SILENCED_BG).apply {
                // mutate gives this icon its own drawable state, so the tint does not change other
                // users of the same resource.
                val bell =
                    getDrawable(R.drawable.ic_bell_off)!!.mutate().apply {
                      setTint(SILENCED_INK)
                      setBounds(0, 0, dp(26), dp(26))
                    }
                val text =
                    label(this@PanelActivity, "Silenciado hoje", 18f, SILENCED_INK, Ui.MEDIUM).apply {
                      gravity = Gravity.CENTER_VERTICAL
                      compoundDrawablePadding = dp(10)
                      setCompoundDrawablesRelative(bell, null, null, null)
                    }
                add(text)
              }
          add(silencedBox, dp(12))

          // Measures in two passes so that the large time shrinks to fit when the screen is short,
          // instead of pushing the rest of the block out.
          nextBox =
              object :
                  LinearLayout(this@PanelActivity) { // O bloco ocupa o resto da altura
                override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                  // nextTime is assigned in the apply below, before the view is added to the
                  // layout, so it is set by the time any measure pass runs.
                  val time = nextTime.layoutParams as LayoutParams
                  // Reset to the ceiling on every pass, so each pass starts from the same height
                  // and earlier shrinking does not pile up.
                  time.height = dp(TIME_MAX_DP)
                  if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                    // Mede sem limite; se o bloco estoura a altura dada, o horário encolhe o
                    // que faltou, sem descer do piso.
                    super.onMeasure(
                        widthSpec,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    )
                    // The overflow in pixels between the unconstrained height and the size
                    // offered. Example: with dp(TIME_MAX_DP) at 264 px and dp(TIME_MIN_DP) at 112
                    // px, an overflow of 80 px gives the time 184 px. An overflow of 200 px would
                    // give 64 px, so the 112 px floor is used instead.
                    val missing = measuredHeight - MeasureSpec.getSize(heightSpec)
                    if (missing > 0) {
                      time.height = (dp(TIME_MAX_DP) - missing).coerceAtLeast(dp(TIME_MIN_DP))
                    }
                  }
                  // The real measure, using the offered spec and the adjusted time height. With an
                  // UNSPECIFIED spec the time keeps its ceiling height.
                  super.onMeasure(widthSpec, heightSpec)
                }
              }
                  .apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(20), dp(16), dp(20), dp(16))
                    nextCaption =
                        label(this@PanelActivity, "Próximo sinal", 13f, Ui.MUTED, bold = true)
                            .apply { maxLines = 1 }
                    nextCountdown =
                        label(this@PanelActivity, "", 14f, Ui.NEXT, Ui.MEDIUM).apply {
                          maxLines = 1
                          background = rounded(NEXT_BG, radius = dp(16))
                          setPadding(dp(12), dp(5), dp(12), dp(5))
                        }
                    add(row(nextCaption, nextCountdown))
                    nextDay = label(this@PanelActivity, "", 20f, Ui.INK, Ui.MEDIUM).apply { maxLines = 1 }
                    add(nextDay, dp(16))
                    // Auto-sizing picks the largest text size between 40 and 120 sp that fits the
                    // height set by onMeasure. The gravity set just below overrides the CENTER
                    // that oneLine applies.
                    nextTime =
                        oneLine(label(this@PanelActivity, "", 110f, Ui.NEXT, Ui.MEDIUM), minSp = 40, maxSp = 120)
                            .apply {
                              gravity = Gravity.START or Gravity.CENTER_VERTICAL
                              includeFontPadding = false
                            }
                    // Added with explicit LayoutParams because onMeasure casts and rewrites
                    // exactly this object's height.
                    addView(
                        nextTime,
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(TIME_MAX_DP)).apply {
                          topMargin = dp(4)
                        },
                    )
                    nextLabel = label(this@PanelActivity, "", 26f, Ui.INK).apply {
                      maxLines = 1
                      ellipsize = TextUtils.TruncateAt.END
                    }
                    add(nextLabel, dp(4))
                    offNext = label(this@PanelActivity, "", 20f, OFF_DIM).apply { maxLines = 1 }
                    add(offNext, dp(12))
                  }
          // Zero height with weight 1 gives nextBox the leftover vertical space. This bounded spec
          // is what lets onMeasure detect overflow.
          addView(
              nextBox,
              LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = dp(12)
              },
          )

          val last = card(this@PanelActivity, Ui.CARD2)
          last.add(label(this@PanelActivity, "Último", 12f, Ui.MUTED, bold = true))
          lastTime = label(this@PanelActivity, "", 22f, Ui.INK, Ui.MEDIUM).apply { maxLines = 1 }
          last.add(lastTime, dp(6))
          lastLabel = label(this@PanelActivity, "", 14f, Ui.MUTED).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
          }
          last.add(lastLabel)
          lastResult = label(this@PanelActivity, "", 14f, Ui.OK, Ui.MEDIUM).apply { maxLines = 1 }
          last.add(lastResult, dp(8))

          val after = card(this@PanelActivity, Ui.CARD2)
          after.add(label(this@PanelActivity, "Depois", 12f, Ui.MUTED, bold = true))
          afterTime = label(this@PanelActivity, "", 22f, Ui.INK, Ui.MEDIUM).apply { maxLines = 1 }
          after.add(afterTime, dp(6))
          afterLabel = label(this@PanelActivity, "", 14f, Ui.MUTED).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
          }
          after.add(afterLabel)
          afterDay = label(this@PanelActivity, "", 14f, Ui.MUTED).apply { maxLines = 1 }
          after.add(afterDay, dp(8))

          // The two cards split the width equally. With baseline alignment off, the cards are not
          // shifted to line up their text baselines.
          val cards =
              LinearLayout(this@PanelActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = false
                addView(last, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
                addView(
                    after,
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                      marginStart = dp(12)
                    },
                )
              }
          add(cards, dp(12))

          // render shows this only when the status is OK and the box is not off.
          footer =
              label(this@PanelActivity, "Não ouve o som do pátio.", 12f, Ui.FAINT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
              }
          add(footer, dp(16))

          updateNotice = label(this@PanelActivity, "", 13f, Ui.ACCENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
          }
          add(updateNotice, dp(8))

          setBackgroundColor(Ui.BG)
        }
    // The panel and the playing view overlap in the FrameLayout. playing starts hidden until
    // NowPlaying reports a sound.
    panel = root
    playing = buildPlaying()
    playing.visibility = View.GONE

    return FrameLayout(this).apply {
      fitsSystemWindows = true // respeita as barras do sistema
      setBackgroundColor(Ui.BG)
      addView(panel)
      addView(playing)
    }
  }

  /** Tela mostrada enquanto um sinal está tocando. */
  private fun buildPlaying(): View {
    // Only static labels are built here. renderPlaying writes every dynamic field on each tick
    // while a signal plays.
    val root =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          gravity = Gravity.CENTER_HORIZONTAL
          setPadding(dp(28), dp(24), dp(28), dp(24))
          setBackgroundColor(Ui.PLAY_BG)
        }

    root.add(
        label(this, "Tocando agora", 15f, Ui.ACCENT, bold = true).apply { gravity = Gravity.CENTER_HORIZONTAL },
        dp(120),
    )
    playLabel = label(this, "", 32f, Ui.INK, Ui.MEDIUM).apply { gravity = Gravity.CENTER_HORIZONTAL }
    root.add(playLabel, dp(16))
    playDetail = label(this, "", 16f, Ui.MUTED).apply { gravity = Gravity.CENTER_HORIZONTAL }
    root.add(playDetail, dp(8))

    // renderPlaying writes progress as thousandths, from 0 to 1000.
    playBar = bar(this, Ui.ACCENT).apply { progressBackgroundTintList = ColorStateList.valueOf(0xFF1D3A5C.toInt()) }
    root.add(playBar, dp(64))
    playElapsed = label(this, "", 13f, Ui.MUTED)
    playTotal = label(this, "", 13f, Ui.MUTED)
    root.add(row(playElapsed, playTotal), dp(4))

    playNext = label(this, "", 17f, Ui.INK)
    root.add(
        card(this, 0xFF0A1F36.toInt()).apply {
          add(label(this@PanelActivity, "Depois", 12f, Ui.MUTED, bold = true))
          add(playNext, dp(4))
        },
        dp(56),
    )

    return root
  }

  // Chamado a cada segundo pelo refresher.
  private fun render() {
    // Read once, so the clock, the countdown, the status and the cards all use the same instant.
    val now = Instant.now()
    val schedule = prefs.schedule()
    // Without a schedule the device zone is used, and next stays null.
    val zone = schedule?.zone ?: ZoneId.systemDefault()
    val next = schedule?.nextAfter(now)
    val playing = NowPlaying.current
    if (playing != null) {
      // Som saindo: a tela não pode apagar no meio do sinal.
      lastTouch = SystemClock.elapsedRealtime()
      setDim(false)
      renderPlaying(playing, now, next, zone)
    } else {
      this.playing.visibility = View.GONE
      panel.visibility = View.VISIBLE
      // Dims only while nothing plays and after DIM_AFTER_MS without a touch. Example: with the
      // last touch at 10 000 ms of elapsed time, the screen dims on the first render after 70 000
      // ms.
      if (!dimmed && SystemClock.elapsedRealtime() - lastTouch > DIM_AFTER_MS) setDim(true)
    }

    // Os mesmos checks da tela de preparação.
    val facts = Setup.read(this, prefs)
    // Combines the setup checks, pairing, whether a schedule exists, the last sync result, the
    // time and the battery level into one level with its issues.
    val status =
        StatusRules.of(
            Setup.checks(facts),
            facts.paired,
            schedule != null,
            prefs.lastSyncOk,
            now,
            facts.batteryLevel,
        )
    val date = now.atZone(zone).toLocalDate()
    // True only when a schedule exists and is marked off. A missing schedule counts as not off.
    val off = schedule?.off == true

    renderStatus(status, off)

    footer.visibility = if (status.level == Level.OK && !off) View.VISIBLE else View.GONE

    val latest = prefs.apkAvailable
    // The notice is hidden unless Updater reports that apkAvailable is newer. The text is
    // refreshed either way.
    updateNotice.visibility = if (Updater.isNewer(latest)) View.VISIBLE else View.GONE
    updateNotice.text = "Atualização $latest disponível"

    // Os segundos menores e apagados.
    val timeNow = HHMMSS.withZone(zone).format(now)
    // The span starts at index 5, just after "HH:mm". Example: "14:05:09" gets ":09" at 53% size
    // in the muted colour.
    clock.text =
        SpannableString(timeNow).apply {
          setSpan(RelativeSizeSpan(0.53f), 5, timeNow.length, 0)
          setSpan(ForegroundColorSpan(Ui.MUTED), 5, timeNow.length, 0)
        }
    clockDate.text = "${weekday(date)}, ${DDMM.format(date)}"

    if (off) {
      renderOff(schedule!!, next, zone)
    } else {
      // The views are shared with renderOff, so this branch restores every background, caption and
      // colour that renderOff may have changed.
      nextBox.background = rounded(Ui.CARD, radius = dp(20))
      nextCaption.text = "Próximo sinal"
      nextCaption.setTextColor(Ui.MUTED)
      nextTime.setTextColor(Ui.NEXT)
      nextLabel.setTextColor(Ui.INK)
      offNext.visibility = View.GONE
      // The label tells a missing schedule apart from a schedule that simply returned no next
      // occurrence.
      if (next == null) {
        nextCountdown.visibility = View.GONE
        nextDay.visibility = View.GONE
        nextTime.text = "—"
        nextLabel.text = if (schedule == null) "Sem grade" else "Nenhum sinal em 14 dias"
      } else {
        nextCountdown.visibility = View.VISIBLE
        // Counts down from this render's now to the occurrence. It is recomputed every second.
        nextCountdown.text = StatusRules.countdown(Duration.between(now, next.at))
        nextDay.visibility = View.VISIBLE
        nextDay.text = longDay(next.at.atZone(zone).toLocalDate(), date)
        nextTime.text = HHMM.withZone(zone).format(next.at)
        // A blank signal label is shown as "Sinal", the same fallback used throughout this screen.
        nextLabel.text = next.signal.label.ifBlank { "Sinal" }
      }
    }

    // Shown only when the box is on and the schedule reports today, in the schedule's zone, as
    // silenced.
    silencedBox.visibility =
        if (!off && schedule != null && schedule.silencedOn(date)) View.VISIBLE else View.GONE

    renderLast(schedule, zone, date)
    renderAfter(schedule, next, zone, date, off)
  }

  /**
   * Called only when off is true, which implies the schedule is non-null. zone therefore equals
   * schedule.zone here.
   */
  private fun renderOff(schedule: Schedule, next: Occurrence?, zone: ZoneId) {
    nextBox.background = rounded(Ui.OFF, radius = dp(20))
    nextCaption.text = "⏻  Selsalor Box"
    nextCaption.setTextColor(Color.WHITE)
    nextCountdown.visibility = View.GONE
    nextDay.visibility = View.GONE
    nextTime.text = "DESLIGADA"
    nextTime.setTextColor(Color.WHITE)
    // The time the power last changed, formatted as weekday and time. Without it the label is
    // empty.
    nextLabel.text = schedule.powerChangedAt?.let { "desde ${DAY_HHMM.withZone(schedule.zone).format(it)}" }.orEmpty()
    nextLabel.setTextColor(Color.WHITE)
    // With no next occurrence the struck-out line is hidden and its icon is left as it was.
    if (next == null) {
      offNext.visibility = View.GONE
      return
    }
    offNext.visibility = View.VISIBLE
    // The time is struck through and drawn at 1.5× size, so the skipped signal stays readable
    // while showing it will not play. The spans cover only the time, not the label.
    val time = HHMM.withZone(zone).format(next.at)
    offNext.text =
        SpannableString("$time  ${next.signal.label.ifBlank { "Sinal" }}").apply {
          setSpan(StrikethroughSpan(), 0, time.length, 0)
          setSpan(RelativeSizeSpan(1.5f), 0, time.length, 0)
        }
    offNext.setCompoundDrawablesRelative(
        getDrawable(R.drawable.ic_bell_off)!!.mutate().apply {
          setTint(OFF_DIM)
          setBounds(0, 0, dp(28), dp(28))
        },
        null,
        null,
        null,
    )
    offNext.compoundDrawablePadding = dp(10)
  }

  /**
   * The status line is redrawn on every call, while the card below is rebuilt only when the status
   * signature changes.
   */
  private fun renderStatus(status: BoxStatus, off: Boolean) {
    val tint = Ui.color(status.level)

    // Desligada e sem problema, "Ativa" seria falso: a linha some mas guarda o espaço.
    statusLine.visibility = if (off && status.level == Level.OK) View.INVISIBLE else View.VISIBLE
    // Each level maps to a fixed word and icon, and the whole line takes the level's colour.
    val (text, icon) =
        when (status.level) {
          Level.OK -> "Ativa" to R.drawable.ic_status_ok
          Level.WARN -> "Atenção" to R.drawable.ic_status_warn
          Level.BAD -> "Problema" to R.drawable.ic_status_bad
        }
    statusLine.text = text
    statusLine.setTextColor(tint)
    statusLine.setCompoundDrawablesRelative(
        getDrawable(icon)!!.mutate().apply {
          setTint(tint)
          setBounds(0, 0, dp(30), dp(30))
        },
        null,
        null,
        null,
    )

    // The box is hidden at level OK, which is also when renderStatus returns early below.
    statusBox.visibility = if (status.level == Level.OK) View.GONE else View.VISIBLE

    // Example: a WARN level with one issue becomes "WARN" + headline + title + action. Any change
    // in these strings forces a rebuild.
    val signature = status.level.name + status.headline + status.issues.joinToString { it.title + it.action }
    if (signature == shownStatus) return
    shownStatus = signature
    statusBox.removeAllViews()
    // The OK signature is stored before returning, so a later non-OK status always differs from it
    // and rebuilds the card.
    if (status.level == Level.OK) return

    val box = card(this, Ui.background(status.level), stroke = tint)
    // Assumes that a non-OK status carries at least one issue, because first() throws on an empty
    // list.
    val first = status.issues.first()
    // Only BAD shows the headline. The first title then switches to ink and gets a 6 px-style top
    // margin of dp(6) below the headline, while WARN shows the title in the tint with no margin.
    if (status.level == Level.BAD) {
      box.add(label(this, status.headline, 16f, tint, Ui.MEDIUM))
    }
    box.add(
        label(
            this,
            first.title,
            17f,
            if (status.level == Level.BAD) Ui.INK else tint,
            Ui.MEDIUM,
        ),
        if (status.level == Level.BAD) dp(6) else 0,
    )
    box.add(label(this, first.action, 14f, Ui.INK).apply { maxLines = 4 }, dp(4))
    // Example: three issues show only the first one, followed by "+2 outros problemas".
    val others = status.issues.size - 1
    if (others > 0) {
      box.add(
          label(
              this,
              if (others == 1) "+1 outro problema" else "+$others outros problemas",
              13f,
              Ui.MUTED,
          ),
          dp(8),
      )
    }
    statusBox.addView(box)
  }

  /** O último sinal tocado e como ele foi. */
  private fun renderLast(schedule: Schedule?, zone: ZoneId, today: LocalDate) {
    // The latest signal record stored in Db. With no record, or a record without a scheduled time,
    // the card shows placeholders.
    val last = Db.get(this).lastSignal()
    val at = last?.scheduledAt
    if (last == null || at == null) {
      lastTime.text = "—"
      lastLabel.text = "nenhum ainda"
      lastResult.text = ""
      return
    }
    val local = at.atZone(zone)
    lastTime.text = HHMM.withZone(zone).format(at)
    // Finds the first schedule signal whose time of day matches the record and whose label is not
    // blank. Otherwise "Sinal" is used.
    val name =
        schedule
            ?.signals
            ?.firstOrNull { it.time == local.toLocalTime() && !it.label.isNullOrBlank() }
            ?.label
    // Today's signals show only the name. Yesterday's show "ontem · Sinal", and older ones show
    // the weekday and dd/MM before the name.
    lastLabel.text =
        listOfNotNull(
                local.toLocalDate().let {
                  when (it) {
                    today -> null
                    today.minusDays(1) -> "ontem"
                    else -> "${weekday(it)} ${DDMM.format(it)}"
                  }
                },
                name ?: "Sinal",
            )
            .joinToString(" · ")

    // A missing delay counts as zero, which makes the result "no horário".
    val delay = last.delayMs ?: 0L
    // Order matters: a missed signal wins over any delay. Example: 12 500 ms gives "atrasou 12 s",
    // while exactly 10 000 ms still counts as on time.
    when {
      last.type == "missed" -> {
        lastResult.text = "✘ não tocou"
        lastResult.setTextColor(Ui.BAD)
      }
      delay > TOLERANCE_MS -> {
        lastResult.text = "✔ atrasou ${delay / 1000} s"
        lastResult.setTextColor(Ui.WARN)
      }
      else -> {
        lastResult.text = "✔ no horário"
        lastResult.setTextColor(Ui.OK)
      }
    }
  }

  /** O próximo depois do próximo. */
  private fun renderAfter(schedule: Schedule?, next: Occurrence?, zone: ZoneId, today: LocalDate, off: Boolean) {
    // Looks one occurrence past next, so this card is empty whenever next is null or there is no
    // schedule.
    val following = if (next != null && schedule != null) schedule.nextAfter(next.at) else null
    if (following == null) {
      afterTime.text = "—"
      afterLabel.text = ""
      afterDay.text = ""
      return
    }
    // The strike flag is both set and cleared, so the flag from an earlier off render does not
    // linger on the reused view.
    afterTime.text = HHMM.withZone(zone).format(following.at)
    // Desligada: o horário aparece riscado.
    afterTime.paintFlags =
        if (off) afterTime.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        else afterTime.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    afterLabel.text = following.signal.label.ifBlank { "Sinal" }
    // The day is relative to today: "hoje", "amanhã", or otherwise the weekday and dd/MM.
    afterDay.text =
        when (val day = following.at.atZone(zone).toLocalDate()) {
          today -> "hoje"
          today.plusDays(1) -> "amanhã"
          else -> "${weekday(day)} ${DDMM.format(day)}"
        }
  }

  /**
   * Examples: today gives "Hoje"; tomorrow gives "Amanhã, sexta 12/07"; a later day gives "Sábado
   * 13/07", capitalised.
   */
  private fun longDay(day: LocalDate, today: LocalDate): String =
      when (day) {
        today -> "Hoje"
        today.plusDays(1) -> "Amanhã, ${weekday(day)} ${DDMM.format(day)}"
        else -> weekday(day).replaceFirstChar { it.uppercase() } + " ${DDMM.format(day)}"
      }

  /**
   * Drops the "-feira" suffix of pt-BR weekday names, so "segunda-feira" becomes "segunda", while
   * "sábado" stays as it is.
   */
  private fun weekday(day: LocalDate) = WEEKDAY.format(day).removeSuffix("-feira")

  /**
   * Runs on every tick while NowPlaying is non-null, so the bar and times advance once per second.
   */
  private fun renderPlaying(playing: Playing, now: Instant, next: Occurrence?, zone: ZoneId) {
    panel.visibility = View.GONE
    this.playing.visibility = View.VISIBLE
    playLabel.text = playing.label
    playDetail.text = "começou às ${HHMMSS.withZone(zone).format(playing.startedAt)}"
    // elapsed is clamped at zero in case startedAt is after now. total is at least 1, so the
    // division below never divides by zero.
    val elapsed = Duration.between(playing.startedAt, now).toMillis().coerceAtLeast(0)
    val total = playing.durationMs.coerceAtLeast(1)
    // Example: 15 000 ms of a 60 000 ms sound gives 15 000 × 1000 / 60 000 = 250.
    playBar.progress = (elapsed * 1000 / total).toInt().coerceIn(0, 1000)
    // Capped at total, so an overrun never shows more time elapsed than the length.
    playElapsed.text = mmss(elapsed.coerceAtMost(total))
    playTotal.text = mmss(total)
    playNext.text =
        if (next == null) {
          "—"
        } else {
          val time = HHMM.withZone(zone).format(next.at)
          time + " · " + next.signal.label.ifBlank { "Sinal" }
        }
  }

  /**
   * Reassigning window.attributes is what applies the change. BRIGHTNESS_OVERRIDE_NONE hands
   * brightness back to the system.
   */
  private fun setDim(dim: Boolean) {
    if (dim == dimmed) return
    dimmed = dim
    window.attributes = window.attributes.apply { screenBrightness = if (dim) DIM_BRIGHTNESS else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
  }

  /**
   * Writes a "screen_woken" event at most once per WOKEN_EVERY_MS. The timestamp lives in the
   * companion, so the limit spans every instance of this activity in the process.
   */
  private fun screenWoken() {
    val now = SystemClock.elapsedRealtime()
    // Zero means nothing has been recorded yet, so the first wake is always logged. Example: after
    // a log at 100 000 ms, a wake at 250 000 ms is skipped and one at 400 000 ms is logged.
    if (lastWokenEvent != 0L && now - lastWokenEvent < WOKEN_EVERY_MS) return
    lastWokenEvent = now
    Db.get(this).addEvent("screen_woken")
  }

  private fun showMenu() {
    // Conta as pendências da preparação; se a leitura falhar, conta zero.
    val problems = runCatching { Setup.problems(Setup.read(this, prefs)).size }.getOrDefault(0)
    val setupLabel =
        when (problems) {
          0 -> "Preparação"
          1 -> "Preparação (1 pendente)"
          else -> "Preparação ($problems pendentes)"
        }
    // Desligada, o primeiro item vira Religar.
    val schedule = prefs.schedule()
    val off = schedule?.off == true
    // Silencing is checked against today's date in the schedule's zone, and only while the box is
    // on.
    val silenced = !off && schedule != null && schedule.silencedOn(LocalDate.now(schedule.zone))
    val latest = prefs.apkAvailable
    val updateLabel =
        if (Updater.isNewer(latest)) "Atualizar para $latest"
        else "Procurar atualização"
    // Each title is paired with its action, so the dialog's position index maps straight to the
    // lambda to run.
    val items =
        buildList<Pair<String, () -> Unit>> {
          add(
              if (off) "Religar" to { BoxService.start(this@PanelActivity, "app.selsalor.POWER_ON"); Toast.makeText(this@PanelActivity, "Religada", Toast.LENGTH_LONG).show() }
              else "Desligar" to { confirmOff() },
          )
          if (silenced) add("Reativar hoje" to { confirmUnsilence() })
          add("Tocar teste" to { confirmTest() })
          add("Sincronizar" to {
            BoxService.start(this@PanelActivity, "app.selsalor.SYNC")
            Toast.makeText(this@PanelActivity, "Sincronizando…", Toast.LENGTH_SHORT).show()
          })
          // Clearing setupDone makes both onCreate and onResume redirect, so this panel will not
          // come back until setup is finished again.
          add(
              setupLabel to {
                prefs.setupDone = false
                startActivity(Intent(this@PanelActivity, MainActivity::class.java))
                finish()
              },
          )
          add("Diagnóstico" to { startActivity(Intent(this@PanelActivity, MainActivity::class.java).putExtra("diagnostics", true)) })
          // Wrapped in runCatching, so a device without a settings screen leaves the menu closed
          // instead of crashing.
          add("Configurações do Android" to { runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) } })
          add(updateLabel to { confirmUpdate() })
        }
    // The titles array keeps the same order as items, which the click handler relies on.
    val titles = items.map { it.first }.toTypedArray()
    AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("Menu da Box")
        .setItems(titles) { _, i -> items[i].second() }
        .setNegativeButton("Fechar", null)
        .show()
  }

  private fun confirmUnsilence() {
    AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("Reativar hoje?")
        .setMessage("Os próximos sinais de hoje voltam a tocar.")
        .setPositiveButton("Reativar") { _, _ ->
          BoxService.start(this@PanelActivity, "app.selsalor.UNSILENCE_TODAY")
          Toast.makeText(this@PanelActivity, "Reativado", Toast.LENGTH_LONG).show()
        }
        .setNegativeButton("Cancelar", null)
        .show()
  }

  private fun confirmUpdate() {
    // Checked again at tap time rather than reusing the menu's label. If nothing newer is
    // available, this starts a sync and reports that the app is up to date.
    val latest = prefs.apkAvailable
    if (!Updater.isNewer(latest)) {
      BoxService.start(this, "app.selsalor.SYNC")
      Toast.makeText(this, "Já atualizada", Toast.LENGTH_LONG).show()
      return
    }
    // Avisa quanto falta para o próximo sinal.
    val schedule = prefs.schedule()
    val zone = schedule?.zone ?: ZoneId.systemDefault()
    val next = schedule?.nextAfter(Instant.now())
    // Adds the countdown to the next signal only when there is one, so the user can judge whether
    // to update now.
    val soon =
        if (next == null) ""
        else
            "\n\nPróximo sinal ${StatusRules.countdown(Duration.between(Instant.now(), next.at))}."
    AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("Atualizar para $latest?")
        .setMessage("Leva cerca de 1 min. Toque em Instalar e depois reabra o app.$soon")
        .setPositiveButton("Atualizar") { _, _ ->
          BoxService.start(this@PanelActivity, "app.selsalor.UPDATE")
          Toast.makeText(this@PanelActivity, "Baixando…", Toast.LENGTH_LONG).show()
        }
        .setNegativeButton("Cancelar", null)
        .show()
  }

  // Desligar pede confirmação.
  private fun confirmOff() {
    AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("Desligar?")
        .setMessage("Nada toca até alguém religar.")
        .setPositiveButton("Desligar") { _, _ -> BoxService.start(this@PanelActivity, "app.selsalor.POWER_OFF") }
        .setNegativeButton("Cancelar", null)
        .show()
  }

  /** Uma linha só, com o tamanho do texto ajustado entre minSp e maxSp. */
  private fun oneLine(text: TextView, minSp: Int, maxSp: Int): TextView =
      text.apply {
        // Callers can override gravity afterwards, as nextTime does.
        gravity = Gravity.CENTER
        maxLines = 1
        // Auto-size steps in 2 sp increments between the given bounds.
        setAutoSizeTextTypeUniformWithConfiguration(minSp, maxSp, 2, TypedValue.COMPLEX_UNIT_SP)
      }

  private fun confirmTest() {
    AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("Tocar teste?")
        .setMessage("Toca na escola inteira.")
        .setPositiveButton("Tocar") { _, _ -> BoxService.start(this@PanelActivity, "app.selsalor.TEST") }
        .setNegativeButton("Cancelar", null)
        .show()
  }

  /**
   * Example: 125 000 ms gives "2:05". Minutes are not wrapped into hours.
   */
  private fun mmss(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
  }

  companion object {
    /**
     * Idle time with no touch and nothing playing before render dims the screen.
     */
    private const val DIM_AFTER_MS = 60_000L

    /**
     * Window brightness override used while dimmed, on the 0 to 1 scale of screenBrightness.
     */
    private const val DIM_BRIGHTNESS = 0.01f

    // No máximo um registro de tela acordada a cada 5 min.
    private const val WOKEN_EVERY_MS = 5 * 60_000L

    // Atraso acima disso conta como "atrasou".
    private const val TOLERANCE_MS = 10_000L

    // Altura do horário do próximo sinal: teto e piso.
    private const val TIME_MAX_DP = 132
    private const val TIME_MIN_DP = 56
    private const val NEXT_BG = 0xFF33290F.toInt()
    private const val SILENCED_BG = 0xFF221632.toInt()
    private const val SILENCED_INK = 0xFFC9A7F5.toInt()
    private const val OFF_DIM = 0xB3FFFFFF.toInt()
    /**
     * Elapsed-realtime time of the last "screen_woken" event. It is shared by every instance
     * because it lives in the companion.
     */
    private var lastWokenEvent = 0L

    private val PT: Locale = Locale.forLanguageTag("pt-BR")
    /**
     * Formatting an Instant needs a zone, so every use applies withZone with the schedule's zone
     * or the device zone.
     */
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
    private val HHMMSS = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * Uses the pt-BR locale, so weekday names come out in Portuguese.
     */
    private val DAY_HHMM = DateTimeFormatter.ofPattern("EEE HH:mm", PT)
    private val WEEKDAY = DateTimeFormatter.ofPattern("EEEE", PT)
    private val DDMM = DateTimeFormatter.ofPattern("dd/MM", PT)
  }
}
