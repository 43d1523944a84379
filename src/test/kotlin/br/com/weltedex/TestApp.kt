package br.com.weltedex

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.weltedex.stubs.FakeAndroidKeyStore
import org.junit.rules.ExternalResource

/** The keystore stand-in and WorkManager's test driver, set up before the activity starts. */
class TestApp : ExternalResource() {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    public override fun before() {
        FakeAndroidKeyStore.install()
        // Robolectric keeps AndroidViewModelFactory's singleton, and with it the previous test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
