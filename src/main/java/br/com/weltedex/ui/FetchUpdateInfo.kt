package br.com.weltedex.ui

import br.com.weltedex.update.UpdateInfo
import br.com.weltedex.update.Updates

/** Fetches app update metadata from GitHub (network call). */
fun fetchUpdateInfo(): UpdateInfo =
    Updates.fetch("https://raw.githubusercontent.com/example-owner/weltedex-releases/main/latest.json")
