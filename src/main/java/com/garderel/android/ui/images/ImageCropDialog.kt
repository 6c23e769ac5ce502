/*
 * Shows a full-screen crop editor for the image at a uri, where the user picks the part that
 * matches the target's aspect ratio. The bitmap is decoded off the main thread. Each recomposition
 * turns the scale and normalised center state into a crop rect through ImageCropGeometry, and that
 * rect drives both the drawing and the export. Pinch and drag gestures and the zoom slider update
 * the same three state values. While rotation or export runs, busy blocks dismissal, gestures and
 * the buttons.
 */
package com.garderel.android.ui.images

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelLoaderCentered
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.images.ImageCropGeometry
import com.garderel.shared.images.ImageCropLabels
import com.garderel.shared.images.ImageCropTarget
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The dialog never removes itself: cancel, failure and apply only invoke callbacks, and closing is
 * left to the caller.
 */
@Composable
fun ImageCropDialog(
  uri: Uri,
  target: ImageCropTarget,
  labels: ImageCropLabels,
  onCancel: () -> Unit,
  onFailure: () -> Unit,
  onApply: (CroppedUpload) -> Unit,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // State keyed on uri starts fresh for a new image; busy is not keyed, so it survives a uri
  // change.
  var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
  var busy by remember { mutableStateOf(false) }
  var scale by remember(uri) { mutableStateOf(1.0) }
  // Centers are fractions of the bitmap's width and height, since rect values are multiplied by
  // the bitmap size when drawing; 0.5 starts the crop centered.
  var centerX by remember(uri) { mutableStateOf(0.5) }
  var centerY by remember(uri) { mutableStateOf(0.5) }
  LaunchedEffect(uri) {
    try {
      bitmap = withContext(Dispatchers.IO) { ImageCropProcessor.decode(context, uri) }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so that leaving the dialog or changing the uri mid-decode is not
      // reported as a failure.
      throw e
    } catch (_: Exception) {
      // A decode failure first asks to close, then reports the failure.
      onCancel()
      onFailure()
    }
  }
  // Recycles the bitmap that was current when this effect started, once it is replaced or left.
  DisposableEffect(bitmap) {
    // The bitmap is captured when the effect starts, so the rotated replacement is not the one
    // recycled.
    val old = bitmap
    onDispose { old?.recycle() }
  }
  Dialog(
    onDismissRequest = { if (!busy) onCancel() },
    properties = DialogProperties(
      dismissOnBackPress = !busy,
      dismissOnClickOutside = false,
      usePlatformDefaultWidth = false,
    ),
  ) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
      Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(spacingM),
        verticalArrangement = Arrangement.spacedBy(spacingS),
      ) {
        Text(labels.title, style = MaterialTheme.typography.titleLarge)
        Text(
          labels.hint,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The local copy lets the state be smart-cast to non-null and fixes the bitmap that the
        // lambdas below capture.
        val current = bitmap
        if (current == null) {
          Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GarderelLoaderCentered()
          }
          // Until decoding finishes, only the title, hint and loader are shown.
          return@Column
        }
        // The rect is recomputed from scale and center on every recomposition and is reused by the
        // Apply button.
        val rect =
          ImageCropGeometry.rect(
            current.width,
            current.height,
            target.aspect,
            scale,
            centerX,
            centerY,
          )
        BoxWithConstraints(
          modifier = Modifier.fillMaxWidth().weight(1f),
          contentAlignment = Alignment.Center,
        ) {
          // The canvas fills the largest box of the target aspect. For aspect 1.0 in a 360×500 dp
          // area, 500 exceeds 360, so the width is 360 dp.
          val boxWidth =
            if (maxHeight * target.aspect.toFloat() <= maxWidth)
              maxHeight * target.aspect.toFloat()
            else maxWidth
          Canvas(
            Modifier
              .width(boxWidth)
              .aspectRatio(target.aspect.toFloat())
              .pointerInput(current, target) {
                detectTransformGestures { _, pan, zoom, _ ->
                  if (busy) return@detectTransformGestures
                  val previous =
                    ImageCropGeometry.rect(
                      current.width,
                      current.height,
                      target.aspect,
                      scale,
                      centerX,
                      centerY,
                    )
                  // Scale 1.0 is the widest crop; each pinch multiplies it, kept within 1 to 8
                  // like the slider.
                  scale = (scale * zoom).coerceIn(1.0, 8.0)
                  // Pan in pixels becomes a shift in image fractions. With a previous rect of left
                  // 0.25 and width 0.5, a 100 px drag on a 400 px canvas moves the center from 0.5
                  // to 0.5 − 0.25·0.5 = 0.375, so the image follows the finger.
                  val next =
                    ImageCropGeometry.rect(
                      current.width,
                      current.height,
                      target.aspect,
                      scale,
                      previous.left + previous.width / 2 - pan.x / size.width * previous.width,
                      previous.top + previous.height / 2 - pan.y / size.height * previous.height,
                    )
                  // The center is read back from the returned rect, so it keeps whatever bounds
                  // the geometry applies rather than the raw pan.
                  centerX = next.left + next.width / 2
                  centerY = next.top + next.height / 2
                }
              },
          ) {
            drawImage(
              current.asImageBitmap(),
              srcOffset = IntOffset(
                (rect.left * current.width).toInt(),
                (rect.top * current.height).toInt(),
              ),
              srcSize = IntSize(
                (rect.width * current.width).roundToInt().coerceAtLeast(1),
                (rect.height * current.height).roundToInt().coerceAtLeast(1),
              ),
              dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
            )
            // The outline only marks the target shape; the image itself is drawn as the full
            // rectangle.
            if (target.circular) {
              drawCircle(
                Color.White,
                style = Stroke(2.dp.toPx()),
              )
            } else {
              drawRect(
                Color.White,
                style = Stroke(2.dp.toPx()),
              )
            }
          }
        }
        Text(labels.zoom, style = MaterialTheme.typography.labelMedium)
        Slider(
          value = scale.toFloat(),
          onValueChange = {
            scale = it.toDouble()
            val next = ImageCropGeometry.rect(current.width, current.height, target.aspect, scale, centerX, centerY)
            centerX = next.left + next.width / 2
            centerY = next.top + next.height / 2
          },
          valueRange = 1f..8f,
          enabled = !busy,
          modifier = Modifier.semantics { contentDescription = labels.zoom },
        )
        GarderelOutlinedButton(
          labels.rotate,
          {
            busy = true
            scope.launch {
              try {
                // Assigning the rotated bitmap triggers the effect above to recycle the old one;
                // zoom and center reset because the old values refer to the previous orientation.
                bitmap = withContext(Dispatchers.Default) { ImageCropProcessor.rotate(current) }
                scale = 1.0
                centerX = 0.5
                centerY = 0.5
              } catch (_: Exception) {
                onFailure()
              } finally {
                // busy clears on success or failure, re-enabling controls.
                busy = false
              }
            }
          },
          enabled = !busy,
          size = GarderelButtonSize.Small,
          fullWidth = false,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(spacingS)) {
          GarderelOutlinedButton(
            labels.cancel,
            onCancel,
            Modifier.weight(1f),
            enabled = !busy,
            size = GarderelButtonSize.Medium,
            fullWidth = true,
          )
          GarderelPrimaryButton(
            labels.apply,
            {
              busy = true
              scope.launch {
                try {
                  val result = withContext(Dispatchers.Default) {
                    // Export uses the rect from the composition in which the button was tapped.
                    ImageCropProcessor.export(current, rect, target)
                  }
                  // onApply runs on the composition scope's thread after the background export,
                  // and busy stays on until it returns.
                  onApply(result)
                } catch (_: Exception) {
                  onFailure()
                } finally {
                  busy = false
                }
              }
            },
            Modifier.weight(1f),
            enabled = !busy,
            loading = busy,
            size = GarderelButtonSize.Medium,
            fullWidth = true,
          )
        }
      }
    }
  }
}
