/*
 * Application startup initialises the service locator first, then schedules the sync and
 * notification background workers.
 */
package de.ixlaria.app

import android.app.Application
import de.ixlaria.app.data.NotifyWorker
import de.ixlaria.app.data.SyncWorker

open class IxlaRiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        SyncWorker.schedule(this)
        NotifyWorker.schedule(this)
    }
}
