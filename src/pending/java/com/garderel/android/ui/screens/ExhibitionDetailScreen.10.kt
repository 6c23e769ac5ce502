package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelRowSkeleton
import com.garderel.android.ui.components.GarderelShimmerBox
import com.garderel.android.ui.components.garderelPosterHeight
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.exhibitions.ExhibitionDetailUiState

@Composable
private fun CompanySquircle(name: String, logoUrl: String) {
    val colors = LocalGarderelColors.current
    // One shape is shared by the tile and the logo so both have the same 14dp corners; if the logo
    // is missing or transparent, the blue_light fill shows through.
    val shape = RoundedCornerShape(14.dp)

    // Clip comes before background so the fill is drawn inside the rounded shape rather than as a
    // square.
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(shape)
            .background(colors.blue_light),
        contentAlignment = Alignment.Center,
    ) {
        // The image is clipped again because its own content would otherwise draw square corners
        // over the tile.
        GarderelRemoteImage(
            logoUrl,
            Modifier
                .fillMaxSize()
                .clip(shape),
        )
    }
}

@Composable
private fun DetailSkeleton() {
    Column(modifier = Modifier.fillMaxSize()) {
        // Zero-radius corners keep this full-width placeholder square at the shared poster height.
        GarderelShimmerBox(
            modifier = Modifier
                .fillMaxWidth()
                .height(garderelPosterHeight),
            shape = RoundedCornerShape(0.dp),
        )
        Column(
            modifier = Modifier.padding(spacingM),
            verticalArrangement = Arrangement.spacedBy(spacingS),
        ) {
            GarderelShimmerBox(modifier = Modifier.fillMaxWidth(0.7f).height(24.dp))
            GarderelShimmerBox(modifier = Modifier.fillMaxWidth(0.45f).height(14.dp))
            // The radiusFull corners give this bar a pill shape.
            GarderelShimmerBox(
                modifier = Modifier.fillMaxWidth(0.55f).height(24.dp),
                shape = RoundedCornerShape(radiusFull),
            )
            Spacer(modifier = Modifier.height(spacingS))
            repeat(3) {
                GarderelRowSkeleton()
            }
        }
    }
}

// Readers for state values observed by the screen and the participants pane
private fun uiStateOf(state: State<ExhibitionDetailUiState>): ExhibitionDetailUiState = state.value

private fun readBoolean(state: State<Boolean>): Boolean = state.value
