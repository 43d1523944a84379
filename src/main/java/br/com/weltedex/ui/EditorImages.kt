package br.com.weltedex.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Imagens embutidas no editor visual, guardadas no acervo do app e referenciadas
 * no HTML como `pombo-img:arquivo`.
 */
object EditorImages {
    const val PREFIX = "pombo-img:"
    const val MAX_WIDTH = 600

    fun dir(ctx: Context): File = File(ctx.filesDir, "imagens").apply { mkdirs() }

    /**
     * Names are limited to letters, digits, dot, underscore and hyphen, so no path separator can
     * appear. Only existing regular files are returned.
     */
    fun file(ctx: Context, name: String): File? =
        if (name.matches(Regex("[A-Za-z0-9._-]+"))) File(dir(ctx), name).takeIf { it.isFile } else null

    /** Detecta PNG/JPEG/GIF pela assinatura — o cabeçalho dos bytes manda, não a extensão. */
    fun sniff(b: ByteArray): String? = when {
        b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() &&
            b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte() -> "png"
        b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "jpg"
        b.size > 6 && String(b, 0, 6, Charsets.US_ASCII).let { it == "GIF87a" || it == "GIF89a" } -> "gif"
        else -> null
    }

    /** Importa a imagem da URI para o acervo. */
    fun import(ctx: Context, uri: Uri): String? {
        // Bytes crus primeiro: se o formato for reconhecido, entra sem decodificar.
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readNBytesCompat(40 shl 20) } }
            .getOrNull()?.let { return importBytes(ctx, it) }
        // Plano B: deixa a URI decodificar.
        return (if (Build.VERSION.SDK_INT >= 28) decode(ctx, ImageDecoder.createSource(ctx.contentResolver, uri))
        else null) ?: legacyDecode(ctx) { ctx.contentResolver.openInputStream(uri) }
    }

    private const val KEEP_MAX_BYTES = 3 shl 20

    /** [import] a partir dos bytes; mantém o arquivo original quando já couber. */
    fun importBytes(ctx: Context, bytes: ByteArray): String? {
        // Formato reconhecido e dentro do limite: grava os bytes como estão.
        // Do contrário, decodifica e redimensiona.
        val kind = sniff(bytes)
        // Only PNG, JPEG or GIF files up to 3 MiB (3,145,728 bytes) are stored untouched. Anything
        // else is re-encoded through decoding.
        if (kind != null && bytes.size <= KEEP_MAX_BYTES) {
            // The name is the first 16 hex characters of a random UUID, with the sniffed
            // extension.
            val name = UUID.randomUUID().toString().replace("-", "").take(16) + "." + kind
            File(dir(ctx), name).writeBytes(bytes)
            return name
        }
        return (if (Build.VERSION.SDK_INT >= 28) decode(ctx, ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
        else null) ?: legacyDecode(ctx) { ByteArrayInputStream(bytes) }
    }

    /** Largura e altura de uma imagem do acervo, sem decodificá-la inteira. */
    fun size(ctx: Context, name: String): Pair<Int, Int>? = file(ctx, name)?.let {
        // With inJustDecodeBounds only the dimensions are read. outWidth stays non-positive when
        // the file cannot be parsed.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(it.path, o)
        if (o.outWidth > 0) o.outWidth to o.outHeight else null
    }

    private fun decode(ctx: Context, src: ImageDecoder.Source): String? = runCatching {
        val bmp = ImageDecoder.decodeBitmap(src) { dec, info, _ ->
            dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            if (info.size.width > 1600) {
                // The height keeps the aspect ratio, using integer division. For example,
                // 4000×3000 becomes 1600×1200.
                dec.setTargetSize(1600, info.size.height * 1600 / info.size.width)
            }
        }
        save(ctx, bmp)
    }.getOrNull()

    /** Decodificação sem ImageDecoder: mede primeiro e reduz por amostragem até ficar abaixo de 1600 px. */
    private fun legacyDecode(ctx: Context, open: () -> InputStream?): String? = runCatching {
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, b) }           // aqui só mede
        if (b.outWidth <= 0) return@runCatching null
        var sample = 1
        // Halves the sample size while the halved width still reaches 1600. For example, 5000 px
        // gives sample 2, a decoded width of about 2500, and save() then scales it down to 1600.
        while (b.outWidth / (sample * 2) >= 1600) sample *= 2
        val bmp = open()?.use { i ->
            BitmapFactory.decodeStream(i, null,
                BitmapFactory.Options().apply { inSampleSize = sample })
        }
        if (bmp != null) save(ctx, bmp) else null
    }.getOrNull()

    private fun save(ctx: Context, bmp: Bitmap): String {
        val scaled = if (bmp.width > 1600) Bitmap.createScaledBitmap(bmp, 1600,
            bmp.height * 1600 / bmp.width, true) else bmp
        // Bitmaps with alpha are kept as PNG so transparency survives. Others become JPEG at
        // quality 95.
        val png = scaled.hasAlpha()
        val name = UUID.randomUUID().toString().replace("-", "").take(16) +
            if (png) ".png" else ".jpg"
        FileOutputStream(File(dir(ctx), name)).use {
            scaled.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, it)
        }
        return name
    }

    /** Baixa a imagem de uma URL remota e guarda no acervo. */
    fun download(ctx: Context, url: String): String? = runCatching {
        val u = url.replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "https://")
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = 10000; c.readTimeout = 15000; c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", "WelteDex")
        try {
            // Any status other than 200, or a content type not starting with image/, yields null.
            if (c.responseCode != 200) return@runCatching null
            val ct = c.contentType
            if (ct == null || !ct.startsWith("image/")) return@runCatching null
            c.inputStream.use { it.readNBytesCompat(5 shl 20) }?.let { importBytes(ctx, it) }
        } finally { c.disconnect() }   // libera a conexão em qualquer saída
    }.getOrNull()

    /** HTML para exibição: as referências viram data: para o WebView mostrar direto. */
    fun previewHtml(ctx: Context, html: String): String =
        html.replace(Regex("${Regex.escape(PREFIX)}([A-Za-z0-9._-]+)")) { m ->
            val (mime, data) = bytes(ctx, m.groupValues[1]) ?: return@replace m.value
            "data:" + mime + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP)
        }

    fun mime(name: String) = when {
        // Any name that is not .png or .gif is served as JPEG.
        name.endsWith(".png") -> "image/png"; name.endsWith(".gif") -> "image/gif"
        else -> "image/jpeg"
    }

    /** Bytes de uma imagem do acervo, para embutir no envio. */
    fun bytes(ctx: Context, name: String): Pair<String, ByteArray>? =
        file(ctx, name)?.let { mime(name) to it.readBytes() }

    /** Drawable para exibir a imagem, limitada a [maxWidthPx]. */
    fun drawable(ctx: Context, source: String?, maxWidthPx: Int): Drawable {
        val bmp: Bitmap? = when {
            source == null -> null
            source.startsWith(PREFIX) ->
                file(ctx, source.removePrefix(PREFIX))?.let { BitmapFactory.decodeFile(it.path) }
            source.startsWith("data:image", true) -> runCatching {
                val b = Base64.decode(source.substringAfter("base64,"), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(b, 0, b.size)
            }.getOrNull()
            else -> null          // outras fontes (ex.: remotas) não são carregadas
        }
        // This 48×48 translucent placeholder stands in for missing or undecodable sources.
        if (bmp == null) return ColorDrawable(0x22000000).apply { setBounds(0, 0, 48, 48) }
        val d = BitmapDrawable(ctx.resources, bmp)
        // Largura em CSS limitada a MAX_WIDTH, convertida para px e limitada à
        // largura disponível; a altura segue a proporção.
        val w = minOf(
            (minOf(bmp.width, MAX_WIDTH) * ctx.resources.displayMetrics.density).toInt(),
            maxWidthPx.coerceAtLeast(64),
        )
        d.setBounds(0, 0, w, bmp.height * w / bmp.width)
        return d
    }
}

/** Lê até [max] bytes; devolve null se o fluxo passar do limite. */
internal fun InputStream.readNBytesCompat(max: Int): ByteArray? {
    val out = ByteArrayOutputStream(); val buf = ByteArray(32 * 1024)
    while (true) {
        // Returns null as soon as the total exceeds max, so a stream of exactly max bytes is
        // still accepted.
        val n = read(buf); if (n < 0) return out.toByteArray()
        out.write(buf, 0, n)
        if (out.size() > max) return null
    }
}
