package app.text

/** The first max characters, with "…" when the text is longer (for log lines). */
fun String.preview(max: Int): String = if (length <= max) this else take(max) + "…"
