package br.com.weltedex

import android.content.Context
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
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
