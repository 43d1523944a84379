/*
 * Renders the message reader: a header with action toolbar and sender, subject and recipient rows,
 * a bar offering to unblock remote content, attachment chips, and the body in a locked-down
 * WebView. ReaderContent reads vm.detail and shows a progress bar while it is null. The REMOTE
 * regex decides whether the remote bar appears. The allow flag from vm.remoteAllowed also reaches
 * HtmlView, which uses it both in the page's Content-Security-Policy and to switch the WebView's
 * network blocking. Attachments are fetched through vm.downloadAttachment, then either handed to
 * an outside viewer through FileProvider or copied into a document the user picks. Status and
 * error text is reported by assigning vm.message.
 */
package br.com.weltedex.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import br.com.weltedex.R
import br.com.weltedex.calendar.DeviceCalendar
import br.com.weltedex.mail.AttachmentInfo
import br.com.weltedex.mail.MessageDetail
import br.com.weltedex.mail.Person
import br.com.weltedex.mail.Role
import br.com.weltedex.mail.TextToHtml
import java.io.File

/** Matches markup that would load content from a remote host. */
val REMOTE = Regex("""\b(?:src|background|srcset|poster)\s*=\s*["']?\s*(?:https?:)?//|url\(\s*["']?\s*(?:https?:)?//|<link\b""", RegexOption.IGNORE_CASE)

@Composable
fun ReaderPane(vm: MailViewModel, modifier: Modifier) {
    val wide = LocalWide.current
    // Narrow layouts go to PhoneReader and return early, so below this line the layout is always
    // wide.
    if (!wide) { PhoneReader(vm, modifier); return }
    ReaderContent(vm, modifier)
}

/** Header, remote bar, attachments and body: the reader of both layouts. */
@Composable
internal fun ReaderContent(vm: MailViewModel, modifier: Modifier) {
    // A null detail means the message is still loading: the header is drawn with disabled buttons
    // and a progress bar stands in for the body.
    val d = vm.detail
    Column(modifier.background(P.pane)) {
        ReaderHead(vm, d)
        if (d == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = P.accent, trackColor = Color.Transparent)
        } else {
            val allow = vm.remoteAllowed(d)
            val html = d.html
            val hasRemote = html != null && !allow && REMOTE.containsMatchIn(html)
            if (hasRemote) RemoteBar(vm, d)
            Attachments(vm, d)
            Box(Modifier.weight(1f).fillMaxWidth().background(Color.White)) {
                // Text-only messages are converted by TextToHtml. allowRemote also requires real
                // HTML, so the network stays blocked for converted text even when the sender is
                // allowed.
                HtmlView(html = html ?: TextToHtml.render(d.text), allowRemote = allow && html != null)
            }
        }
    }
}

@Composable
private fun ReaderHead(vm: MailViewModel, d: MessageDetail?) {
    val wide = LocalWide.current
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth().background(P.side).padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 10.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Text labels appear only on wide layouts at 760dp or more. A 700dp-wide header
            // therefore shows icons only.
            val showLabels = wide && maxWidth >= 760.dp
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (!wide) Tb(PI.back, "Voltar", vm::closeReader, showLabel = false, iconSize = 20.dp)
                // The weighted Box aligns the toolbar to the right. horizontalScroll lets the
                // buttons scroll instead of clipping when they do not fit.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // summary is null exactly when d is null, and it feeds archive, junk,
                        // delete and move.
                        val summary = d?.let { vm.current(it) }
                        Tb(PI.reply, "Responder", { vm.reply(d!!, false) }, showLabel = showLabels, enabled = d != null, iconSize = if (wide) 18.dp else 20.dp)
                        Tb(PI.replyAll, "Todos", { vm.reply(d!!, true) }, showLabel = showLabels, enabled = d != null, title = "Responder a todos", iconSize = if (wide) 18.dp else 20.dp)
                        Tb(PI.forward, "Encaminhar", { vm.forward(d!!) }, showLabel = showLabels, enabled = d != null, iconSize = if (wide) 18.dp else 20.dp)
                        Tb(PI.archive, "Arquivar", { vm.archive(summary!!) }, showLabel = showLabels, enabled = d != null, iconSize = if (wide) 18.dp else 20.dp)
                        Tb(PI.junk, "Lixo", { vm.junk(summary!!) }, showLabel = showLabels, enabled = d != null, title = "Marcar como lixo eletrônico", iconSize = if (wide) 18.dp else 20.dp)
                        Tb(PI.trash, "Excluir", { vm.delete(summary!!) }, showLabel = showLabels, enabled = d != null, iconSize = if (wide) 18.dp else 20.dp)
                        Box {
                            val menu = remember { mutableStateOf(false) }
                            // move switches the same dropdown between its top level and the "Mover
                            // para" submenu. Dismissing resets both flags, so the menu always
                            // reopens at the top level.
                            val move = remember { mutableStateOf(false) }
                            Tb(PI.more, "Mais", { menu.value = true }, showLabel = false, enabled = d != null, iconSize = 20.dp)
                            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false; move.value = false }, containerColor = P.pane) {
                                if (move.value) {
                                    DropdownMenuItem(text = { Text("‹ Mover para", fontWeight = FontWeight.SemiBold) }, onClick = { move.value = false })
                                    // Targets the first folder whose role is INBOX. If no such
                                    // folder exists, the menu closes and nothing is moved.
                                    DropdownMenuItem(text = { Text("Caixa de entrada") }, onClick = {
                                        menu.value = false; move.value = false
                                        summary?.let { s -> vm.folders.firstOrNull { f -> f.role == Role.INBOX }?.let { f -> vm.moveTo(s, f.fullName) } }
                                    })
                                    // Same as the inbox entry, but it looks for the first folder
                                    // with role ARCHIVE.
                                    DropdownMenuItem(text = { Text("Arquivo") }, onClick = {
                                        menu.value = false; move.value = false
                                        summary?.let { s -> vm.folders.firstOrNull { f -> f.role == Role.ARCHIVE }?.let { f -> vm.moveTo(s, f.fullName) } }
                                    })
                                } else {
                                    DropdownMenuItem(text = { Text("Mover para…") }, leadingIcon = { PIcon(PI.move, size = 18.dp) }, onClick = { move.value = true })
                                    // Opens a device calendar event prefilled with the subject and
                                    // up to 1500 characters of body text from plainForEvent.
                                    DropdownMenuItem(text = { Text("Adicionar ao calendário") }, leadingIcon = { PIcon(PI.star, size = 18.dp) }, enabled = d != null, onClick = {
                                        menu.value = false
                                        if (d != null) DeviceCalendar.newEvent(ctx, d.summary.subject, plainForEvent(d))
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
        if (d != null) {
            // The sender, flag, date, subject and To fields come from vm.current(d), while Cc and
            // Reply-To are read straight from d.
            val s = vm.current(d)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight reaches the Row only through a Box: SelectionContainer keeps it from the Row.
                Box(Modifier.weight(1f, fill = false)) { SelectionContainer {
                    Text(s.from?.toString() ?: "(sem remetente)", color = P.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                } }
                StarButton(s.flagged, { vm.toggleFlag(s) })
                Spacer(Modifier.weight(0.001f))
                // The date is capped at 150dp and left empty when the message has no date.
                Text(s.date?.let { MailViewModel.LONG_DATE.format(it) } ?: "", color = P.muted, fontSize = 12.5.sp,
                    modifier = Modifier.padding(start = 8.dp).widthIn(max = 150.dp))
            }
            SelectionContainer {
                Text(s.subject.ifBlank { "(sem assunto)" }, color = P.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp, bottom = 4.dp))
            }
            AddrRow("Para", s.to)
            // The Cc and Reply-To rows appear only when they have entries. The To row is always
            // shown and falls back to "(ninguém)".
            if (d.cc.isNotEmpty()) AddrRow("Cc", d.cc)
            if (d.replyTo.isNotEmpty()) AddrRow("Resp.", d.replyTo)
        }
    }
    Divider()
}

/** Plain text of the message, cut to 1500 characters. */
fun plainForEvent(d: MessageDetail): String {
    val src = d.text.ifBlank { d.html?.let { MailViewModel.htmlToText(it) } ?: "" }
    return src.take(1500)
}

@Composable private fun AddrRow(k: String, people: List<Person>) {
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 2.dp)) {
        Text(k, color = P.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.widthIn(min = 44.dp).padding(end = 6.dp))
        SelectionContainer {
            // Addresses are joined with ", " and cut off after three lines.
            Text(people.joinToString(", ").ifBlank { "(ninguém)" }, color = P.muted, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable fun RemoteBar(vm: MailViewModel, d: MessageDetail) {
    Column(Modifier.fillMaxWidth().background(P.remoteBar)) {
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Para proteger sua privacidade, o conteúdo remoto desta mensagem foi bloqueado.", color = P.text, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
            BorderButton("Mostrar conteúdo remoto", AllowRemoteOnceAction(vm), bg = P.pane)
            d.summary.from?.email?.let { email ->
                BorderButton("Sempre permitir de $email", { vm.allowRemoteAlways(d) }, bg = P.pane)
            }
        }
        Divider()
    }
}

/**
 * pendingSave carries the downloaded file from the download callback to the document picker's
 * result, because the picker returns only a URI. The picker proposes the attachment's own name as
 * the file name.
 */
@Composable fun rememberAttachmentActions(vm: MailViewModel, d: MessageDetail): AttachmentActions {
    val ctx = LocalContext.current
    val pendingSave = remember { mutableStateOf<File?>(null) }
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val f = pendingSave.value; pendingSave.value = null
        if (uri != null && f != null) {
            runCatching {
                // This runs inside runCatching, so a null output stream (`!!`) or any copy error
                // ends in the failure message rather than a crash.
                ctx.contentResolver.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
                vm.message = "Anexo salvo"
            }.onFailure { vm.message = "Não foi possível salvar o anexo" }
        }
    }
    return AttachmentActions(
        open = { a -> vm.downloadAttachment(d, a) { f -> openFile(ctx, f, a, vm) } },
        save = { a -> vm.downloadAttachment(d, a) { f -> pendingSave.value = f; saveLauncher.launch(a.name) } }
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable private fun Attachments(vm: MailViewModel, d: MessageDetail) {
    // With no attachments, nothing is drawn, not even the divider.
    if (d.attachments.isEmpty()) return
    val act = rememberAttachmentActions(vm, d)
    FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (a in d.attachments) {
            // Each chip keeps its own open/closed menu state, so opening one chip's menu leaves
            // the others closed.
            val menu = remember { mutableStateOf(false) }
            Box {
                // The 999dp corner radius is larger than any chip height, which makes every chip a
                // pill.
                Row(Modifier.clip(RoundedCornerShape(999.dp)).border(1.dp, P.border, RoundedCornerShape(999.dp))
                    .clickable { menu.value = true }.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    PIcon(PI.clip, size = 16.dp, tint = P.text)
                    Spacer(Modifier.width(6.dp))
                    Text("${a.name} · ${size(a)}", color = P.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 260.dp))
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }, containerColor = P.pane) {
                    DropdownMenuItem(text = { Text("Abrir") }, onClick = { menu.value = false; act.open(a) })
                    DropdownMenuItem(text = { Text("Salvar em…") }, onClick = { menu.value = false; act.save(a) })
                }
            }
        }
    }
    Divider()
}

/**
 * Sizes below 1 MiB use integer division. For example, 500 gives "500 B", 2047 gives "1 KB" and
 * 2048 gives "2 KB". 1_572_864 gives 1.5 MB with one decimal, formatted using PtBr. A negative
 * size prints "?".
 */
fun size(a: AttachmentInfo): String = when {
    a.size < 0 -> "?"; a.size < 1024 -> "${a.size} B"
    a.size < 1024 * 1024 -> "${a.size / 1024} KB"
    else -> "%.1f MB".format(PtBr, a.size / 1_048_576.0)
}

private fun openFile(ctx: Context, f: File, a: AttachmentInfo, vm: MailViewModel) {
    // The content URI authority is the package name plus ".files". The read-permission flag below
    // lets the receiving app open that URI.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
    // A blank MIME type falls back to application/octet-stream, so generic handlers still match.
    // Started without a chooser, so that with no handler at all the system throws.
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, a.mime.ifBlank { "application/octet-stream" })
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // When no app can handle the type, the user is pointed to "Salvar em…" through vm.message.
    try { ctx.startActivity(view) }
    catch (e: ActivityNotFoundException) { vm.message = "Nenhum app para abrir este tipo de arquivo. Use \"Salvar em…\"." }
}

/**
 * With allowRemote false, the policy allows images, fonts and media only from data: URIs and
 * inline styles only. With it true, "https: http:" is appended to each of those sources.
 * default-src 'none' blocks everything the policy does not list, and form-action 'none' blocks
 * form submission.
 */
@Composable fun HtmlView(html: String, allowRemote: Boolean) {
    val remote = if (allowRemote) " https: http:" else ""
    val csp = "default-src 'none'; img-src data:$remote; style-src 'unsafe-inline'$remote; font-src data:$remote; media-src data:$remote; form-action 'none'"
    // The message HTML is inserted as-is inside body. The CSP meta tag and the no-referrer setting
    // come before it in head, so they apply to all of its content.
    val page = """<!doctype html><html><head><meta charset="utf-8">
        <meta http-equiv="Content-Security-Policy" content="$csp">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <meta name="referrer" content="no-referrer">
        <style>
          body{margin:0;padding:14px 16px;font:15px/1.45 system-ui,-apple-system,Roboto,sans-serif;color:#15141a;background:#fff;overflow-wrap:anywhere}
          img{max-width:100%;height:auto} a{color:#0061e0}
          .pt blockquote{border-left:2px solid #0061e0;margin:4px 0 4px 4px;padding-left:12px;color:#555}
        </style>
        </head><body>$html</body></html>"""
    // factory builds the WebView once: JavaScript, file and content access, DOM storage,
    // databases, geolocation, popups and caching are all turned off.
    AndroidView(modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            CookieManager.getInstance().setAcceptCookie(false)
            WebView(ctx).apply {
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                setBackgroundColor(android.graphics.Color.WHITE)
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false; settings.allowContentAccess = false
                settings.domStorageEnabled = false; settings.databaseEnabled = false
                settings.setGeolocationEnabled(false)
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.setSupportMultipleWindows(false)
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.builtInZoomControls = true; settings.displayZoomControls = false
                settings.loadWithOverviewMode = true; settings.useWideViewPort = true
                // Links open outside the reader instead of navigating it.
                webViewClient = HtmlViewClient()
            }
        },
        update = { w ->
            if ((w.tag != allowRemote) || (w.getTag(R.id.pombo_page) != html)) {
                w.tag = allowRemote
                w.setTag(R.id.pombo_page, html)
                // Both network blocks are set before the load, so the new page is fetched under
                // the matching policy. They act as a second barrier alongside the CSP.
                w.settings.blockNetworkLoads = !allowRemote; w.settings.blockNetworkImage = !allowRemote
                // With a null base URL, relative links in the message resolve against no host.
                w.loadDataWithBaseURL(null, page, "text/html", "utf-8", null)
            }
        },
        onRelease = { it.destroy() })
}
