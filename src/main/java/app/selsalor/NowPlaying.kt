package app.selsalor

/** What the box is playing this very second. */
object NowPlaying {
    /**
     * Volatile, so readers on other threads see the latest write; null means nothing is playing.
     */
    @Volatile var current: Playing? = null
}
