/*
 * Positions each child of the formation at a relative spot in the full available area, centring it
 * there and pushing it back inside the edges.
 */
package de.ixlaria.app.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Misst jede Figur und legt sie an ihre relative Position (0..1 → Pixel), innerhalb der Fläche gehalten. */
internal object FormationMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Zeroing the minimums lets every figure take its natural size instead of being stretched.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val placeables = measurables.map { it.measure(loose) }
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        return layout(w, h) {
            // Child i is placed from lineup[i], so lineup needs at least as many entries as there
            // are children.
            placeables.forEachIndexed { i, p ->
                val pl = lineup[i]
                // Example: w=1000, x=0.98, width 100 gives 930, clamped to 900. A child wider than
                // the area gets an upper bound of 0 and sits at 0.
                val x = (pl.x * w - p.width / 2f).toInt()
                    .coerceIn(0, (w - p.width).coerceAtLeast(0))
                val y = (pl.y * h - p.height / 2f).toInt()
                    .coerceIn(0, (h - p.height).coerceAtLeast(0))
                p.place(x, y)
            }
        }
    }
}
