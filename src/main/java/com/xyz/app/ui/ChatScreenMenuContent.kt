/*
 * Builds the entries of a chat screen's dropdown menu: a heading, one item per timer option, a
 * mute toggle, a members or contact item chosen by isGroup, and a clear item. Every click first
 * writes false to menuOpen. Timer changes and unmuting call the Repository directly. The other
 * actions only set the caller's MutableState flags (showMute, showMembers, showContact, askClear)
 * for the caller to act on.
 */
package com.xyz.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.xyz.app.data.AppState
import com.xyz.app.data.GroupRecord
import com.xyz.app.data.Repository

internal class ChatScreenMenuContent(
    private val repo: Repository,
    private val chatKey: String,
    private val isGroup: Boolean,
    private val timerSec: Int,
    private val group: GroupRecord?,
    private val menuOpen: MutableState<Boolean>,
    private val appState: State<AppState>,
    private val showMute: MutableState<Boolean>,
    private val showMembers: MutableState<Boolean>,
    private val showContact: MutableState<Boolean>,
    private val askClear: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "// MENSAJES TEMPORALES",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Neon.muted,
            style = MaterialTheme.typography.labelMedium,
        )
        // Each TIMER_OPTIONS entry destructures into seconds and a label, and timerOptionContent
        // also receives the current timerSec.
        TIMER_OPTIONS.forEach { (sec, label) ->
            DropdownMenuItem(
                text = { timerOptionContent(timerSec, sec, label) },
                onClick = remember(sec, timerSec, group, repo, chatKey) { {
                    menuOpen.value = false
                    // The timer is left unchanged for groups the user has left
                    if (sec != timerSec && group?.left != true) repo.setTimer(chatKey, sec)
                } },
            )
        }
        HorizontalDivider(color = Neon.greenDim)
        // Reading appState here recomposes the menu when AppState changes, keeping the mute
        // label current.
        val mutedNow = repo.isMuted(appState.value, chatKey)
        DropdownMenuItem(
            text = { muteItemContent(mutedNow) },
            onClick = remember(mutedNow, repo, chatKey) { {
                menuOpen.value = false
                // Unmuting is immediate, while muting goes through the dialog behind
                // showMute.
                if (mutedNow) repo.unmute(chatKey) else showMute.value = true
            } },
        )
        if (isGroup) {
            DropdownMenuItem(
                text = { groupMembersLabel() },
                onClick = remember { { menuOpen.value = false; showMembers.value = true } },
            )
        } else {
            DropdownMenuItem(
                text = { contactInfoLabel() },
                onClick = remember { { menuOpen.value = false; showContact.value = true } },
            )
        }
        // Only raises askClear; nothing is cleared here.
        DropdownMenuItem(
            text = { clearChatLabel() },
            onClick = remember { { menuOpen.value = false; askClear.value = true } },
        )
    }
}
