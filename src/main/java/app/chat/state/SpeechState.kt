/*
 * Four stateless speech states: idle, started, stopped and paused.
 */
package app.chat.state

sealed class SpeechState {
  object SpeechIdle : SpeechState()
  object SpeechStart : SpeechState()
  object SpeechStop : SpeechState()
  object SpeechPause : SpeechState()
}
