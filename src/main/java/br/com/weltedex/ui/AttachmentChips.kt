/*
 * Renders one bordered pill per attachment in the draft held in the shared MutableState. Each pill
 * shows the name and a button whose click writes a new Draft without that attachment, so the chips
 * recompose from the new list.
 */
package br.com.weltedex.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Conteúdo do FlowRow de anexos: um chip por anexo, com botão para removê-lo do rascunho.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AttachmentChips(
    draft: MutableState<Draft>,
) {
    // The list is read again on every recomposition. An empty list emits no chips.
    draft.value.attachments.forEach { att ->
        val pill = RoundedCornerShape(999.dp)
        // One pill shape both clips and borders the row. The end padding is small so the button
        // sits near the edge.
        Row(
            Modifier
                .clip(pill)
                .border(1.dp, P.border, pill)
                .padding(start = 10.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Long names stay on one line and end in an ellipsis past 220 dp.
            Text(
                att.name,
                color = P.text,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 220.dp),
            )
            // List minus removes only the first element equal to att. If two entries are
            // identical, one click drops just one of them.
            Tb(PI.x, "Remover ${att.name}", filled = false, iconSize = 14.dp, onClick = {
                draft.value = draft.value.copy(attachments = draft.value.attachments - att)
            })
        }
    }
}
