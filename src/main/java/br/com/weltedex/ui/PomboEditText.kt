package br.com.weltedex.ui

import android.content.Context
import android.widget.EditText

/** EditText que avisa cada mudança de seleção por [onSelection]. */
class PomboEditText(ctx: Context) : EditText(ctx) {
    var onSelection: ((Int, Int) -> Unit)? = null
    /**
     * Fires on every cursor move or selection change, not only on text edits.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Runs after super, so the listener sees the updated selection; does nothing while null.
        onSelection?.invoke(selStart, selEnd)
    }
}
