/*
 * Lays out children left to right and wraps to a new row when the next child plus the horizontal
 * gap would pass the available width. The remembered measure policy measures each child once and
 * groups child indices into rows, tracking each row's width and tallest height. It then sizes the
 * layout and places the rows from those lists.
 */
package com.garderel.android.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

@Composable
fun GarderelFlowRow(
  modifier: Modifier = Modifier,
  horizontalSpacing: Dp = 8.dp,
  verticalSpacing: Dp = 8.dp,
  content: @Composable () -> Unit,
) {
  // Keyed on both spacings, so a new policy is built only when either gap changes.
  val measurePolicy = remember(horizontalSpacing, verticalSpacing) {
    flowMeasurePolicy(horizontalSpacing, verticalSpacing)
  }
  Layout(
    content = content,
    modifier = modifier,
    measurePolicy = measurePolicy,
  )
}

private fun flowMeasurePolicy(
  horizontalSpacing: Dp,
  verticalSpacing: Dp,
): MeasurePolicy =
  object : MeasurePolicy {
    override fun MeasureScope.measure(
      measurables: List<Measurable>,
      constraints: Constraints,
    ): MeasureResult {
      val maxWidth = constraints.maxWidth
      val horizontalSpacingPx = horizontalSpacing.roundToPx()
      val verticalSpacingPx = verticalSpacing.roundToPx()

      // Each child gets only a maximum width, so none is measured wider than a row, and its height
      // is left unbounded.
      val placeables = measurables.map { measurable ->
        measurable.measure(Constraints(maxWidth = maxWidth))
      }

      // Indices of the children in each row, with each row's width and height.
      val rows = mutableListOf<MutableList<Int>>()
      val rowWidths = mutableListOf<Int>()
      val rowHeights = mutableListOf<Int>()

      placeables.forEachIndexed { index, placeable ->
        val current = rows.lastOrNull()
        val rowWidth = rowWidths.lastOrNull() ?: 0
        // Example with maxWidth 100, gap 8 and widths 40, 40, 30: the second child joins at 88,
        // and the third would reach 126, so it opens a new row.
        val fitsCurrentRow = current != null &&
          rowWidth + horizontalSpacingPx + placeable.width <= maxWidth

        if (current == null || !fitsCurrentRow) {
          rows += mutableListOf(index)
          rowWidths += placeable.width
          rowHeights += placeable.height
        } else {
          current += index
          rowWidths[rowWidths.lastIndex] = rowWidth + horizontalSpacingPx + placeable.width
          rowHeights[rowHeights.lastIndex] = max(rowHeights.last(), placeable.height)
        }
      }

      // With unbounded width every child fits the first row, so the width falls back to the widest
      // row, or 0 when there are no children.
      val layoutWidth = if (constraints.hasBoundedWidth) {
        maxWidth
      } else {
        rowWidths.maxOrNull() ?: 0
      }
      // Gaps go only between rows, and with no rows the coercion keeps the spacing term at 0.
      val totalHeight = rowHeights.sum() + (verticalSpacingPx * (rows.size - 1).coerceAtLeast(0))
      val layoutHeight = totalHeight.coerceAtMost(constraints.maxHeight)

      return layout(layoutWidth, layoutHeight) {
        var y = 0
        rows.forEachIndexed { rowIndex, row ->
          var x = 0
          row.forEach { placeableIndex ->
            val placeable = placeables[placeableIndex]
            // Centres each child vertically in its row, so a row height of 50 and a child height
            // of 20 give an offset of 15, and x is mirrored in right-to-left layouts.
            placeable.placeRelative(
              x = x,
              y = y + ((rowHeights[rowIndex] - placeable.height) / 2),
            )
            x += placeable.width + horizontalSpacingPx
          }
          y += rowHeights[rowIndex] + verticalSpacingPx
        }
      }
    }
  }
