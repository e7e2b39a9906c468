package de.ixlaria.app

import android.content.ContentProvider
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf

/**
 * The host's part under Robolectric: Android creates the manifest's content providers (androidx
 * startup with WorkManager, FirebaseInitProvider) before Application.onCreate; Robolectric does
 * not, so this does it, then IxlaRiaApp.onCreate runs as written.
 */
class HostApp : IxlaRiaApp() {
    override fun onCreate() {
        val info = packageManager.getPackageInfo(
            packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA,
        )
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach { p ->
            (Class.forName(p.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, p)
        }
        // WorkManager is a static singleton: each test gets its own, running work synchronously.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // What ui-test-manifest adds to a test build's manifest, for createComposeRule().
        shadowOf(packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = this@HostApp.packageName },
        )
        super.onCreate()
    }
}
