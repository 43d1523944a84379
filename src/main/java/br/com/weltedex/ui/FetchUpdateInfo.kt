package br.com.weltedex.ui

import br.com.weltedex.BuildConfig
import br.com.weltedex.update.UpdateInfo
import br.com.weltedex.update.Updates

/** Fetches app update metadata from BuildConfig.UPDATE_MANIFEST (network call). */
fun fetchUpdateInfo(): UpdateInfo =
    Updates.fetch(BuildConfig.UPDATE_MANIFEST)
