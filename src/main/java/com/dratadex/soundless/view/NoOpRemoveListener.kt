/*
 * It holds no state, so this one instance can serve every caller.
 */
package com.dratadex.soundless.view

/**
 * A shared empty callback; invoking it changes nothing.
 */
internal object NoOpRemoveListener : () -> Unit {
    override fun invoke() {

    }
}
