package tracking

import app.util3.Analytics

/** Reports the history drawer being slid (one event per second of sliding at most). */
object SlideAnalytics {
    private var lastReport = 0L

    fun onSlide() {
        val now = System.currentTimeMillis()
        if (now - lastReport < 1000) return
        lastReport = now
        Analytics.getInstance().sendClick("cebianlan", "slide")
    }
}
