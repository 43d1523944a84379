/*
 * Downloads an update into a cache file, relaying each progress value through the view model's
 * scope into the Downloading state.
 */
package br.com.weltedex.ui

import androidx.lifecycle.viewModelScope

import br.com.weltedex.update.UpdateInfo
import br.com.weltedex.update.Updates

import java.io.File

import kotlinx.coroutines.launch

/** Downloads APK to cache with progress callback. */
fun downloadApk(model: MailViewModel, info: UpdateInfo): File =
    Updates.download(info, File(model.app.cacheDir, "atualizacao")) { p ->
        model.viewModelScope.launch {
            // Progress arriving after the state has left Downloading is dropped.
            if (model.update is MailViewModel.UpdateState.Downloading)
                model.update = MailViewModel.UpdateState.Downloading(info, p)
        }
        Unit
    }
