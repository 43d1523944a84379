package br.com.weltedex.ui

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * Bloqueio real de conteúdo remoto: o WebView não baixa NADA http(s) salvo quando
 * o usuário libera. Enquanto bloqueado, só data: (recursos inline) passa —
 * pixel de tracking, imagem e fonte externa ficam fora.
 */
internal class HtmlViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // links abrem no navegador, nunca dentro do leitor
        val u = request.url
        // startActivity throws when no app handles the intent; the failure is swallowed.
        if (u.scheme in setOf("http", "https", "mailto", "tel")) runCatching {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Always true: the WebView itself never navigates, and other schemes are silently dropped.
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // A missing or non-Boolean tag counts as blocked.
        val allow = view.tag as? Boolean ?: false // tag setada conforme o usuário libera
        val scheme = request.url.scheme
        // Returning null lets the WebView load the request normally.
        if (scheme == "data" || (allow && (scheme == "https" || scheme == "http"))) return null
        // bloqueado: resposta vazia (não trava a request)
        return WebResourceResponse(
            "text/plain", "utf-8", 403, "Bloqueado", emptyMap(), ByteArrayInputStream(ByteArray(0)),
        )
    }
}
