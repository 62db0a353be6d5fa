package app.selsalor

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import java.time.Instant
import kotlin.math.roundToInt

/**
 * Plays the bundled sounds from res/raw and audio files by path, one play at a time on its own
 * audio thread.
 */
class SignalPlayer(private val ctx: Context, private val onVolumeLimited: (String) -> Unit) {

    sealed class Clip {
        /** a named sound from SOUNDS, played [repeat] times as one unit */
        data class Sound(val name: String, val repeat: Int = 1) : Clip()
        /** an audio file given by its path */
        data class File(val path: String) : Clip()
    }

    companion object {
        val SOUNDS = mapOf(
            "allegro_18s" to R.raw.allegro_18s,
            "allegro_30s" to R.raw.allegro_30s,
            "allegro_45s" to R.raw.allegro_45s,
            "primavera_15s" to R.raw.primavera_15s,
            "primavera_30s" to R.raw.primavera_30s,
            "primavera_45s" to R.raw.primavera_45s,
            "aviso_1" to R.raw.aviso_1,
            "aviso_2" to R.raw.aviso_2,
        )
    }

    private val thread = HandlerThread("audio").apply { start() }
    private val handler = Handler(thread.looper)
    private val audio = ctx.getSystemService(AudioManager::class.java)
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .build()
    // written on the audio thread only
    @Volatile private var current: MediaPlayer? = null
    private var onInterrupted: (() -> Unit)? = null

    val busy: Boolean get() = current != null

    fun play(spec: String, label: String, repeat: Int, volumePercent: Int,
             onStart: (Instant) -> Unit, onError: (String) -> Unit) {
        // A single sound that never hears about a later play displacing it, and whose completion
        // is ignored.
        playClips(listOf(Clip.Sound(spec, repeat)), volumePercent, { _, at -> onStart(at) },
            onDone = {}, onError, reportInterruption = false, label = label)
    }

    /**
     * Plays [clips] back to back, replacing whatever is playing, and notifies when each clip
     * actually starts.
     */
    fun playClips(clips: List<Clip>, volumePercent: Int,
                  onStart: (index: Int, at: Instant) -> Unit, onDone: () -> Unit,
                  onError: (String) -> Unit, reportInterruption: Boolean = true,
                  label: String = "Recado") {
        // All player state is touched only on this thread, so overlapping calls run one at a time,
        // in the order they were posted.
        handler.post {
            // This runs before this play installs its own onInterrupted, so only the displaced
            // play is told.
            stopCurrent()
            // The volume is set before the first clip starts, so the sound never plays at the old
            // level.
            setVolume(volumePercent)
            // whatever interrupts a play lands here exactly once, and leaves the completion
            // callback below disabled so it cannot complete the play afterwards
            var finished = false
            val interrupted = { reason: String ->
                if (!finished) { finished = true; onInterrupted = null; onError(reason) }
            }
            // only a play that reports interruption learns that a later play displaced it
            onInterrupted = if (reportInterruption) {
                { interrupted("interrompido por outro som") }
            } else null
            startClip(clips, 0, label, onStart, {
                if (!finished) { finished = true; onInterrupted = null; onDone() }
            }, interrupted)
        }
    }

    private fun startClip(clips: List<Clip>, index: Int, label: String,
                          onClipStarted: (Int, Instant) -> Unit,
                          onDone: () -> Unit, onError: (String) -> Unit) {
        try {
            val player = MediaPlayer()
            player.setAudioAttributes(attributes)
            current = player  // set first so the error path below can release it
            // Plays left for the current clip. A File clip plays once. A Sound with repeat 3
            // replays twice, then moves on at the third completion. A repeat of 0 or less still
            // plays once.
            var pending = 1
            when (val clip = clips[index]) {
                is Clip.Sound -> {
                    val resource = SOUNDS[clip.name] ?: throw IllegalArgumentException("som desconhecido: ${clip.name}")
                    ctx.resources.openRawResourceFd(resource).use {
                        player.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    }
                    pending = clip.repeat.coerceAtLeast(1)
                }
                is Clip.File -> player.setDataSource(clip.path)
            }
            // prepare() is synchronous, so it holds up this thread until the source is ready.
            player.prepare()
            // a sound replays until its repeats are used up, then the next clip starts
            player.setOnCompletionListener { mp ->
                if (--pending > 0) {
                    mp.seekTo(0); mp.start()
                } else {
                    // Releasing clears current, NowPlaying and focus before the next clip takes
                    // them again.
                    release(mp)
                    if (index + 1 < clips.size) startClip(clips, index + 1, label, onClipStarted, onDone, onError)
                    else onDone()
                }
            }
            // Returning true marks the error handled, so the completion listener does not also run
            // for this player.
            player.setOnErrorListener { mp, what, extra ->
                release(mp)
                onError("erro de áudio durante a reprodução ($what/$extra)"); true
            }
            audio.requestAudioFocus(focus)
            player.start()
            val startedAt = Instant.now()
            NowPlaying.current =
                Playing(label, startedAt, player.duration.toLong() * pending)
            onClipStarted(index, startedAt)
        } catch (e: Exception) {
            // release() clears NowPlaying and focus only if this player is still current.
            current?.let { release(it) }
            onError("erro de áudio: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    fun volumePercent(): Int {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A max of 0 would divide by zero. With 7 of 15, the result is 46.67, which rounds to 47.
        return if (max == 0) 0 else (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0 / max).roundToInt()
    }

    /** Sets the media stream and reports when the system granted less than was asked. */
    private fun setVolume(percent: Int) {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // With a max of 15, 50% gives 7.5, which rounds to 8. Values outside 0..100 are clamped to
        // the stream range.
        val target = (max * percent / 100.0).roundToInt().coerceIn(0, max)
        try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) }
        catch (e: SecurityException) { /* the readback below reports any shortfall */ }
        // the system may leave the stream below the requested level without throwing
        val actual = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Only a lower level is reported. It is given as a share of max: 10 of 15 gives 67%.
        if (actual < target) {
            val pct = (actual * 100.0 / max).roundToInt()
            onVolumeLimited("volume pedido $percent%, o Android deixou ${pct}%")
        }
    }

    /** Interrupts whatever is playing and tells a displaced play that asked to know. */
    private fun stopCurrent() {
        current?.let { release(it) }
        // The callback is cleared before it runs, so it fires at most once even if it leads to
        // another play.
        onInterrupted?.let { onInterrupted = null; it() }
    }

    private fun release(mp: MediaPlayer) {
        runCatching { mp.stop() }
        mp.release()
        // A player released after being replaced leaves the newer play's NowPlaying and focus
        // alone.
        if (current === mp) { current = null; NowPlaying.current = null; audio.abandonAudioFocusRequest(focus) }
    }
}
