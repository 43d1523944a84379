/*
 * A lifecycle pause-or-dispose result whose callback is empty, so pausing or leaving composition
 * runs no cleanup.
 */
package br.com.weltedex.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeEffectResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    // Nada a fazer ao pausar ou descartar.
    override fun runPauseOrOnDisposeEffect() {
    }
}
