/*
 * Builds a fixed set of two-tone folder icons as Compose vectors when the object is first
 * accessed. Each public property passes a name and one or more Layer values to icon. icon parses
 * each layer's SVG path string with addPathNodes and adds it to a 24dp builder whose viewport is
 * 24 units wide and high. Layers are drawn in argument order, so later layers paint over earlier
 * ones.
 */
package br.com.weltedex.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Ícones de pasta em dois tons: cada camada tem um preenchimento claro e um
 * contorno escuro da mesma cor, montados como [ImageVector] numa grade de 24dp.
 */
object FolderIcons {

    /**
     * Kept as a private constant because the path is long; in this object only the first layer of
     * folder uses it.
     */
    private const val FOLDER = "M20 20a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-7.9a2 2 0 0 1-1.69-.9L9.6 3.9A2 2 0 0 0 7.93 3H4a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2z"

    /**
     * The second layer has a null fill, so only a 1.4-wide line is stroked. That is thinner than
     * the default width of 1.8.
     */
    val folder: ImageVector = icon(
        name = "f-folder",
        Layer(FOLDER, Color(0xFFFFD45C), Color(0xFFD39E1B)),
        Layer("M2 9h20", null, Color(0xFFD39E1B), 1.4f)
    )

    /**
     * Both layers are filled. When a path is open, the fill is closed along a straight line from
     * its end back to its start.
     */
    val inbox: ImageVector = icon(
        name = "f-inbox",
        Layer("M5.45 5.11L2 12v6a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2v-6l-3.45-6.89A2 2 0 0 0 16.76 4H7.24a2 2 0 0 0-1.79 1.11z", Color(0xFFD6E6FF), Color(0xFF0061E0)),
        Layer("M22 12h-6l-2 3h-4l-2-3H2", Color(0xFF7FB2FF), Color(0xFF0061E0))
    )

    val sent: ImageVector = icon(
        name = "f-sent",
        Layer("M22 2l-7 20-4-9-9-4z", Color(0xFFBFEBD0), Color(0xFF1E8E4E)),
        Layer("M22 2L11 13", null, Color(0xFF1E8E4E))
    )

    val drafts: ImageVector = icon(
        name = "f-drafts",
        Layer("M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z", Color(0xFFE9DCFA), Color(0xFF7B3FBF)),
        Layer("M14 2v6h6M8 13h8M8 17h5", null, Color(0xFF7B3FBF))
    )

    /**
     * A single layer is enough when the icon has no separately coloured detail.
     */
    val junk: ImageVector = icon(
        name = "f-junk",
        Layer("M8.5 14.5A2.5 2.5 0 0 0 11 12c0-1.38-.5-2-1-3-1.07-2.14-.22-4.05 2-6 .5 2.5 2 4.9 4 6.5 2 1.6 3 3.5 3 5.5a7 7 0 1 1-14 0c0-1.15.43-2.29 1-3a2.5 2.5 0 0 0 2.5 2.5z", Color(0xFFFFC2B8), Color(0xFFE0382B))
    )

    val trash: ImageVector = icon(
        name = "f-trash",
        Layer("M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6", Color(0xFFDADAE0), Color(0xFF52525E)),
        Layer("M3 6h18M8 6V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2M10 11v6M14 11v6", null, Color(0xFF52525E))
    )

    /**
     * Three layers: the second is drawn after the first, so its fill covers the body wherever they
     * overlap. The third is stroke-only.
     */
    val archive: ImageVector = icon(
        name = "f-archive",
        Layer("M4 8v11a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8", Color(0xFFFFE2B3), Color(0xFFB86E00)),
        Layer("M3 3h18a1 1 0 0 1 1 1v3a1 1 0 0 1-1 1H3a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1z", Color(0xFFFFC266), Color(0xFFB86E00)),
        Layer("M10 12h4", null, Color(0xFFB86E00))
    )

    /**
     * Uses the same fill and stroke colours as folder.
     */
    val starred: ImageVector = icon(
        name = "f-star",
        Layer("M12 2l3.09 6.26L22 9.27l-5 4.87 1.18 6.88L12 17.77l-6.18 3.25L7 14.14 2 9.27l6.91-1.01z", Color(0xFFFFD45C), Color(0xFFD39E1B))
    )

    /**
     * Uma camada de um ícone: o path SVG, o preenchimento e o contorno.
     * `null` deixa a camada sem preenchimento ou sem contorno.
     */
    private class Layer(val path: String, val fill: Color?, val stroke: Color?, val width: Float = 1.8f)

    /** Monta o vetor 24×24 com um path por camada, na ordem dada. */
    private fun icon(name: String, vararg layers: Layer): ImageVector =
        ImageVector.Builder(name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .apply {
                // Iteration order decides paint order; reordering the layers changes which fill is
                // visible on top.
                for (layer in layers) {
                    // A null colour becomes a null brush, so that part of the path is not painted.
                    // The stroke width has an effect only when a stroke brush is present.
                    addPath(
                        pathData = addPathNodes(layer.path),
                        fill = layer.fill?.let { SolidColor(it) },
                        stroke = layer.stroke?.let { SolidColor(it) },
                        strokeLineWidth = layer.width,
                        strokeLineCap = StrokeCap.Round,
                        strokeLineJoin = StrokeJoin.Round,
                    )
                }
            }.build()
}
