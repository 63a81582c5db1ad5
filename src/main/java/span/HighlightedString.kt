package span

import android.text.SpannableString

/** A text whose parts can be coloured with setSpan (the hint of the periodic task's email row). */
class HighlightedString(text: CharSequence) : SpannableString(text)
