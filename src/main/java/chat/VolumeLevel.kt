package chat

/** The microphone's volume while the user speaks (the recogniser's 0..30). */
data class VolumeLevel(val value: Int)
