/*
 * Renders playback controls for one meeting's audio clip: a play/pause button, an optional loader
 * and delete icon, and a seek slider with position and duration captions. The slider part appears
 * only when this meeting's clip is the one described by the shared MeetingAudioUiState. No
 * playback happens here. Taps, seeks and deletes go out through onPlay, onSeek and onDelete, and
 * the progress and labels shown are read back from the state passed in. The only local state is
 * the slider value while it is being dragged.
 */
package com.garderel.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.contacts.MeetingAudioLabels
import com.garderel.shared.contacts.MeetingAudioUiState
import com.garderel.shared.contacts.MeetingCard
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

@Composable
fun MeetingAudioControls(
    meeting: MeetingCard,
    state: MeetingAudioUiState,
    labels: MeetingAudioLabels,
    loading: Boolean,
    onPlay: () -> Unit,
    onSeek: (Float) -> Unit,
    onDelete: (() -> Unit)? = null,
    showUnavailable: Boolean = false,
) {
    val colors = LocalGarderelColors.current

    // With no audio id, nothing is drawn except an optional caption. That caption appears only
    // when the caller sets showUnavailable and the meeting is flagged audioUnavailable.
    if (meeting.audioId == null) {
        if (showUnavailable && meeting.audioUnavailable) {
            Text(
                text = labels.unavailable,
                color = colors.text_secondary,
                style = GarderelType.caption,
            )
        }
        return
    }

    // The state describes a single clip at a time, so comparing ids decides whether this card
    // shows live progress. For example, state.audioId "a" and meeting.audioId "b" gives false, so
    // the slider block is hidden and the button reads listen.
    val isCurrent = state.audioId == meeting.audioId
    // Slider position while the user drags; committed through onSeek on release.
    var draftProgress by remember(meeting.audioId) { mutableStateOf<Float?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(spacingXs)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.Top,
        ) {
            // The label has three cases: pause while this clip plays, resume when it is current
            // but paused, and listen otherwise. The icon has only two, so resume and listen share
            // the play icon.
            val playLabel = if (isCurrent && state.playing) labels.pause else if (isCurrent) labels.resume else labels.listen
            val playIcon = if (isCurrent && state.playing) GarderelIcon.Pause else GarderelIcon.Play
            GarderelOutlinedButton(
                text = playLabel,
                onClick = onPlay,
                enabled = !loading,
                icon = playIcon,
                size = GarderelButtonSize.Small,
                fullWidth = false,
            )

            // While loading, the play and delete buttons are disabled and the loader sits beside
            // the play button.
            if (loading) {
                GarderelLoader()
            }

            // The weighted spacer takes the leftover width, pushing the delete icon to the row's
            // end.
            Spacer(Modifier.weight(1f))

            // The delete icon needs both the meeting's canDeleteAudio flag and a handler, so a
            // null onDelete hides it even when deletion is allowed.
            if (meeting.canDeleteAudio && onDelete != null) {
                IconButton(onClick = onDelete, enabled = !loading) {
                    Icon(
                        painter = painterResource(resId(GarderelIcon.Delete)),
                        contentDescription = labels.deleteAudio,
                        modifier = Modifier.size(20.dp),
                        tint = colors.text_secondary,
                    )
                }
            }
        }

        if (isCurrent) {
            // A draft value overrides state.progress so the thumb follows the finger while the
            // state keeps updating. Once the draft is cleared, the state value shows again.
            val progress = draftProgress ?: state.progress
            // Dragging only updates draftProgress. On release, the last draft is sent to onSeek
            // once and then cleared, and if no value change occurred the draft is null and onSeek
            // is not called.
            Slider(
                value = progress,
                onValueChange = { draftProgress = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = labels.seek },
                onValueChangeFinished = {
                    draftProgress?.let(onSeek)
                    draftProgress = null
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = state.positionLabel,
                    color = colors.text_secondary,
                    style = GarderelType.caption,
                )
                // This spacer separates the position caption at the start from the duration
                // caption at the end.
                Spacer(Modifier.weight(1f))
                Text(
                    text = state.durationLabel,
                    color = colors.text_secondary,
                    style = GarderelType.caption,
                )
            }
            // The local hint is shown only under the current clip, together with the slider and
            // the time captions.
            Text(
                text = labels.localHint,
                color = colors.text_secondary,
                style = GarderelType.caption,
            )
        }
    }
}
