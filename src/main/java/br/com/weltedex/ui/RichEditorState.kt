/*
 * Keeps the styled text of an EditText and the formatting state that a Compose toolbar reads.
 * attach loads the initial HTML into the view and then listens for selection and text changes. The
 * toolbar actions edit spans on the view's Editable, then bump version and call refresh, which
 * recomputes the observable active, bullet and quote values. With a collapsed caret, character
 * formats are queued in the pending fields, and the text watcher applies them to the next inserted
 * text. html() and text() export the content, and every action does nothing until attach has set
 * view.
 */
package br.com.weltedex.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.BulletSpan
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.ParagraphStyle
import android.text.style.QuoteSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SuggestionSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.text.HtmlCompat

class RichEditorState(private val initialHtml: String) {

    /**
     * Set only by attach. While it is null, each action returns early and html() returns the
     * initial HTML.
     */
    var view: PomboEditText? = null
        private set

    /**
     * Holds the formats that cover the whole selection, plus any formats queued for the next typed
     * text.
     */
    var active by mutableStateOf<Set<Fmt>>(emptySet())
        private set

    var bullet by mutableStateOf(false)
        private set

    var quote by mutableStateOf(false)
        private set

    /**
     * Incremented on each user edit and each ranged toolbar change, but not while attach loads the
     * initial text.
     */
    var version by mutableIntStateOf(0)
        private set

    /**
     * Holds formats chosen with a collapsed caret. They are applied once, to the next inserted
     * text, and then cleared.
     */
    private val pending = mutableSetOf<Fmt>()
    private var pendingColor: Int? = null
    private var pendingSize: Float? = null
    /**
     * True only while attach sets the initial text, so the watcher neither applies pending formats
     * nor bumps version.
     */
    private var loading = false

    fun attach(v: PomboEditText) {
        view = v
        loading = true
        v.setText(fromHtml(v.context, initialHtml, v))
        loading = false
        v.onSelection = { _, _ -> refresh() }
        v.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, a: Int, b: Int, c: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A count of zero means a pure deletion, which leaves no new text to style.
                if (loading || count <= 0) return
                val e = v.text ?: return
                val end = start + count
                // EXCLUSIVE_INCLUSIVE lets text typed right after this range extend the same span.
                pending.forEach { e.setSpan(spanFor(it), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE) }
                pendingColor?.let { e.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE) }
                pendingSize?.let { e.setSpan(RelativeSizeSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE) }
                pending.clear(); pendingColor = null; pendingSize = null
            }
            override fun afterTextChanged(s: Editable) {
                if (!loading) version++
            }
        })
        refresh()
    }

    private fun spanFor(f: Fmt): CharacterStyle = when (f) {
        Fmt.BOLD -> StyleSpan(Typeface.BOLD)
        Fmt.ITALIC -> StyleSpan(Typeface.ITALIC)
        Fmt.UNDERLINE -> UnderlineSpan()
        Fmt.STRIKE -> StrikethroughSpan()
    }

    /**
     * UNDERLINE compares the exact class, so subclasses of UnderlineSpan are not counted as
     * underline.
     */
    private fun matches(span: Any, f: Fmt): Boolean = when (f) {
        Fmt.BOLD -> span is StyleSpan && span.style == Typeface.BOLD
        Fmt.ITALIC -> span is StyleSpan && span.style == Typeface.ITALIC
        Fmt.UNDERLINE -> span.javaClass == UnderlineSpan::class.java
        Fmt.STRIKE -> span is StrikethroughSpan
    }

    /**
     * For a caret at a, the format counts as on only if a matching span covers the character
     * before a; at position 0 it is always off. For a range, every character except '\n' must lie
     * inside some matching span. For example, in "ab\ncd" with bold on 0..2 and 3..5, the range
     * 0..5 counts as bold.
     */
    private fun covered(e: Spanned, f: Fmt, a: Int, b: Int): Boolean {
        if (a == b) {
            return a > 0 && e.getSpans(a - 1, a, Any::class.java)
                .any { matches(it, f) && e.getSpanStart(it) < a && e.getSpanEnd(it) >= a }
        }
        val spans = e.getSpans(a, b, Any::class.java).filter { matches(it, f) }
        return (a until b).all { i -> e[i] == '\n' || spans.any { e.getSpanStart(it) <= i && e.getSpanEnd(it) > i } }
    }

    private fun refresh() {
        val v = view ?: return
        val e = v.text ?: return
        // A selection index of -1 (no selection) becomes 0.
        val a = v.selectionStart.coerceAtLeast(0)
        val b = v.selectionEnd.coerceAtLeast(0)
        active = Fmt.values().filterTo(mutableSetOf()) { covered(e, it, minOf(a, b), maxOf(a, b)) || it in pending }

        fun hasSpan(type: Class<out ParagraphStyle>): Boolean {
            val (ps, _) = paragraph(e, minOf(a, b), maxOf(a, b))
            // Only the first character of the paragraph holding the selection is checked.
            return e.getSpans(ps, ps + 1, type).isNotEmpty()
        }
        bullet = hasSpan(BulletSpan::class.java)
        quote = hasSpan(QuoteSpan::class.java)
    }


    private fun changed() { version++; refresh() }

    /**
     * With a collapsed caret, only pending and active change, apart from splitting an existing
     * span at the caret. With a range, the span is removed or added, and then changed() runs.
     */
    fun toggle(f: Fmt) {
        val v = view ?: return
        val e = v.text ?: return
        val min = minOf(v.selectionStart, v.selectionEnd); val max = maxOf(v.selectionStart, v.selectionEnd)
        val a = min.coerceAtLeast(0); val b = max.coerceAtLeast(0)
        val on = covered(e, f, a, b) || f in pending
        if (a == b) {
            when {
                f in pending -> pending.remove(f)
                // Splits the span at the caret so that text typed there is left unstyled.
                on -> cut(e, a, a) { matches(it, f) }
                else -> pending += f
            }
            // active is set directly because this branch skips refresh.
            active = if (on) active - f else active + f
            return
        }
        if (on) cut(e, a, b) { matches(it, f) } else e.setSpan(spanFor(f), a, b, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        changed()
    }

    /**
     * Removes matching spans that touch [a, b] and puts back the parts outside it. For example,
     * italic on 2..10 cut at 4..6 leaves 2..4 and 6..10. The left piece is EXCLUSIVE_EXCLUSIVE, so
     * typing at a does not grow it.
     */
    private fun cut(e: Editable, a: Int, b: Int, test: (Any) -> Boolean) {
        e.getSpans(maxOf(0, a - 1), b, Any::class.java).filter(test).forEach { s ->
            val st = e.getSpanStart(s); val en = e.getSpanEnd(s)
            // With a == b, a span starting at or after the caret is kept, so only a span running
            // up to or across the caret is split.
            if (en < a || st > b || (a == b && st >= a)) return@forEach
            e.removeSpan(s)
            if (st < a) e.setSpan(clone(s), st, a, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (en > b) e.setSpan(clone(s), b, en, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    /**
     * Setting the same span object again would move it rather than copy it, so each kept piece
     * needs a fresh instance.
     */
    private fun clone(s: Any): Any = when (s) {
        is StyleSpan -> StyleSpan(s.style)
        is StrikethroughSpan -> StrikethroughSpan()
        is ForegroundColorSpan -> ForegroundColorSpan(s.foregroundColor)
        is RelativeSizeSpan -> RelativeSizeSpan(s.sizeChange)
        is URLSpan -> URLSpan(s.url)
        else -> UnderlineSpan()
    }

    fun setColor(color: Int?) {
        val v = view ?: return
        val e = v.text ?: return
        val a = minOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        val b = maxOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        // With a caret, the color is stored for the next typed text, and null also splits any
        // color span at the caret.
        if (a == b) { pendingColor = color; if (color == null) cut(e, a, a) { it is ForegroundColorSpan } ; return }
        cut(e, a, b) { it is ForegroundColorSpan }
        if (color != null) e.setSpan(ForegroundColorSpan(color), a, b, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        changed()
    }

    fun setSize(rel: Float) {
        val v = view ?: return
        val e = v.text ?: return
        val a = minOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        val b = maxOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        // A factor of 1f means normal size, so it is stored as no pending size and any size span
        // at the caret is split.
        if (a == b) { pendingSize = if (rel == 1f) null else rel; if (rel == 1f) cut(e, a, a) { it is RelativeSizeSpan }; return }
        cut(e, a, b) { it is RelativeSizeSpan }
        if (rel != 1f) e.setSpan(RelativeSizeSpan(rel), a, b, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        changed()
    }

    /**
     * Widens [a, b] out to the surrounding newlines; the result leaves out the newlines
     * themselves. For example, in "ab\ncd\nef" a caret at 4 gives (3, 5).
     */
    private fun paragraph(e: CharSequence, a: Int, b: Int): Pair<Int, Int> {
        var s = a.coerceIn(0, e.length)
        while (s > 0 && e[s - 1] != '\n') s--
        var t = b.coerceIn(0, e.length)
        while (t < e.length && e[t] != '\n') t++
        return s to t
    }

    /**
     * Spans of [type] over [a, b] that reach past [a]. A span ending at [a] belongs to the line
     * before, and a zero-width query at an empty line's start returns it too.
     */
    private fun <T> spansFrom(e: Spanned, a: Int, b: Int, type: Class<T>): List<T> =
        e.getSpans(a, b, type).filter { e.getSpanEnd(it) > a }

    private fun toggleParagraph(type: Class<out ParagraphStyle>, make: () -> ParagraphStyle) {
        val v = view ?: return
        val e = v.text ?: return
        val (s, t) = paragraph(e, minOf(v.selectionStart, v.selectionEnd), maxOf(v.selectionStart, v.selectionEnd))
        val existing = spansFrom(e, s, maxOf(s, t), type)
        // Any span that starts at or before the first paragraph switches the style off for every
        // selected paragraph; otherwise each line without the style gets one.
        if (existing.isNotEmpty() && existing.any { e.getSpanStart(it) <= s }) {
            existing.forEach { e.removeSpan(it) }
            changed()
            return
        }
        // an empty paragraph gets a zero-width space so the span has something to cover
        if (s == t) e.insert(s, "\u200b")
        // The paragraph bounds are recomputed because the text may have changed above.
        val (s2, t2) = paragraph(e, minOf(v.selectionStart, v.selectionEnd), maxOf(v.selectionStart, v.selectionEnd))
        var i = s2
        // Walks each line from i to j. The span takes in the trailing newline, capped at the text
        // length, so that its ends sit on the paragraph boundaries that SPAN_PARAGRAPH requires.
        while (i <= t2) {
            var j = i; while (j < t2 && e[j] != '\n') j++
            // A paragraph that already has the style keeps its span and gets no second one.
            if (spansFrom(e, i, j, type).isEmpty())
                e.setSpan(make(), i, minOf(j + 1, e.length), Spanned.SPAN_PARAGRAPH or Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i = j + 1
        }
        changed()
    }

    /**
     * 14 is the gap width between the bullet and the text.
     */
    fun toggleBullet() = toggleParagraph(BulletSpan::class.java) { BulletSpan(14, 0xFF5B5B66.toInt()) }
    fun toggleQuote() = toggleParagraph(QuoteSpan::class.java) { QuoteSpan(0xFF0061E0.toInt()) }

    fun insertLink(url: String, label: String) {
        val v = view ?: return
        val e = v.text ?: return
        var u = url.trim()
        if (!u.contains(Regex("^(https?|mailto):", RegexOption.IGNORE_CASE))) {
            u = if (u.contains('@') && !u.contains(' ')) "mailto:$u" else "https://$u"
        }
        val a = minOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        val b = maxOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        if (a == b) {
            // The visible text is the label, or the trimmed URL without the added scheme when the
            // label is blank.
            val txt = label.ifBlank { url.trim() }
            e.insert(a, txt)
            e.setSpan(URLSpan(u), a, a + txt.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            // Any links in the range are removed first, so the new URL replaces them instead of
            // overlapping them.
            cut(e, a, b) { it is URLSpan }
            e.setSpan(URLSpan(u), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        changed()
    }

    fun insertImage(name: String) {
        val v = view ?: return
        val e = v.text ?: return
        // The image goes at the selection's end, so selected text is kept.
        val pos = maxOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        val d = EditorImages.drawable(v.context, EditorImages.PREFIX + name, maxWidth(v))
        val ss = SpannableStringBuilder("\uFFFC")
        // The ImageSpan's source is the prefixed name, and that source is what the HTML export
        // writes as the img src.
        ss.setSpan(ImageSpan(d, EditorImages.PREFIX + name), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        e.insert(pos, ss)
        changed()
    }

    fun clearFormat() {
        val v = view ?: return
        val e = v.text ?: return
        val a0 = minOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        val b0 = maxOf(v.selectionStart, v.selectionEnd).coerceAtLeast(0)
        // A collapsed caret clears formatting from the whole text. Links and paragraph styles are
        // kept.
        val a = if (a0 == b0) 0 else a0; val b = if (a0 == b0) e.length else b0
        cut(e, a, b) { it is StyleSpan || it is StrikethroughSpan || it is ForegroundColorSpan || it is RelativeSizeSpan || it.javaClass == UnderlineSpan::class.java }
        pending.clear(); pendingColor = null; pendingSize = null
        changed()
    }

    /**
     * Works on a copy, so the view's text and spans are not touched. Composing, suggestion and
     * spell-check spans are dropped so they do not reach the HTML.
     */
    fun html(): String {
        val e = view?.text ?: return initialHtml
        val clean = SpannableStringBuilder(e).apply {
            BaseInputConnection.removeComposingSpans(this)
            getSpans(0, length, Any::class.java).forEach { s ->
                if (s is SuggestionSpan ||
                    s.javaClass.name.contains("SpellCheckSpan")) removeSpan(s)
            }
            // Deleting from the end backwards keeps the indices still to be visited valid. This
            // removes the zero-width spaces that toggleParagraph inserted.
            for (i in length - 1 downTo 0) if (this[i] == '\u200b') delete(i, i + 1)
        }
        return HtmlCompat.toHtml(clean, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
            .replace("\uFFFC", "").trim()
    }


    /**
     * Builds plain text line by line, putting "> " before quoted lines and a bullet sign before
     * bullet lines. The loop runs to i == length so a trailing empty line is still emitted, and
     * the i < length checks skip span lookups there.
     */
    fun text(): String {
        val e = view?.text ?: return ""
        val out = StringBuilder()
        var i = 0
        while (i <= e.length) {
            var b = i; while (b < e.length && e[b] != '\n') b++
            val par = e.subSequence(i, b).toString()
                .replace("\uFFFC", "").replace("\u200b", "")
            val q = i < e.length && spansFrom(e, i, minOf(b, e.length).coerceAtLeast(i),
                QuoteSpan::class.java).isNotEmpty()
            val bul = i < e.length && spansFrom(e, i, minOf(b, e.length).coerceAtLeast(i),
                BulletSpan::class.java).isNotEmpty()
            out.append(if (q) "> " else "").append(if (bul) "\u2022 " else "").append(par)
            if (b < e.length) out.append('\n')
            i = b + 1
        }
        return out.toString()
    }

    /**
     * Zero-width spaces do not count as content. Before attach, the raw initial HTML string is
     * checked instead.
     */
    fun isEmpty(): Boolean = (view?.text?.toString()?.replace("\u200b", "") ?: initialHtml).isBlank()

    companion object {
        // Before layout the width is 0, so the screen width is used instead. The result is never
        // below 120.
        fun maxWidth(v: EditText): Int =
            ((if (v.width > 0) v.width else v.resources.displayMetrics.widthPixels)
                - v.paddingLeft - v.paddingRight).coerceAtLeast(120)

        fun fromHtml(ctx: Context, html: String, v: EditText?): Spanned {
            val w = if (v != null) maxWidth(v)
                else ctx.resources.displayMetrics.widthPixels
            val spanned = HtmlCompat.fromHtml(
                html,
                HtmlCompat.FROM_HTML_MODE_COMPACT or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH,
                { src -> EditorImages.drawable(ctx, src, w) },
                null
            )
            val b = SpannableStringBuilder(spanned)
            // Trailing newlines from the conversion are removed so the editor does not start with
            // empty lines at its end.
            while (b.isNotEmpty() && b[b.length - 1] == '\n') b.delete(b.length - 1, b.length)
            return b
        }
    }
}
