/*
 * One attached file. Data-class equality over all four fields decides which chip removal drops.
 */
package br.com.weltedex.ui

import android.net.Uri

data class DraftAttachment(
    val name: String,
    val mime: String,
    val size: Long,
    val uri: Uri,
)
