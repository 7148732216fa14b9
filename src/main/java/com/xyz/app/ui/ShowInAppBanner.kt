/*
 * Shows a banner for four seconds, keeps it in last, then clears current while last keeps it.
 */
package com.xyz.app.ui

import androidx.compose.runtime.MutableState
import com.xyz.app.data.IncomingBanner
import kotlinx.coroutines.delay

suspend fun showInAppBanner(
    banner: IncomingBanner,
    current: MutableState<IncomingBanner?>,
    last: MutableState<IncomingBanner?>
) {
    current.value = banner
    last.value = banner
    delay(4000)
    // If the coroutine is cancelled during the delay, current is not cleared.
    current.value = null
}
