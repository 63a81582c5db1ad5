/*
 * Suspend function object that returns its event input and mode input together as a Pair, leaving
 * both values unchanged.
 */
package com.torrator.qingyan

import app.chat.state.CameraEventInput
import app.chat.state.CameraModeInput

class CameraStateCombiner : suspend (CameraEventInput, CameraModeInput) -> Pair<CameraEventInput, CameraModeInput> {

    override suspend fun invoke(eventInput: CameraEventInput, modeInput: CameraModeInput): Pair<CameraEventInput, CameraModeInput> {

        return eventInput to modeInput
    }
}
