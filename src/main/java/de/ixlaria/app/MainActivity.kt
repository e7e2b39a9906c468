/*
 * Hosts the Compose UI and turns launch and new intents into two observable values: a route to
 * open and an email sign-in link to handle. handleIntent fills them, AppRoot reads them and clears
 * each through its consumed callback, so each value is acted on once and a later intent can set it
 * again.
 */
package de.ixlaria.app

import android.content.Intent
import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import de.ixlaria.app.ui.AppRoot
import de.ixlaria.app.ui.theme.IxlaRiaTheme

class MainActivity : ComponentActivity() {

    /** Eingehender E-Mail-Anmeldelink, der noch verarbeitet werden muss. */
    private val pendingLink = mutableStateOf<String?>(null)

    /** Route, die aus dem Start-Intent geöffnet werden soll. */
    private val openRoute = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App zeichnet unter Statusleiste und Navigationsleiste (Edge-to-Edge).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(AndroidColor.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(AndroidColor.TRANSPARENT),
        )
        // Runs before setContent, so the first composition already sees any route or link from the
        // launch intent.
        handleIntent(intent)
        setContent {
            IxlaRiaTheme {
                AppRoot(
                    pendingLink = pendingLink.value,
                    onLinkConsumed = { pendingLink.value = null },
                    openRoute = openRoute.value,
                    onRouteConsumed = { openRoute.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.getStringExtra(EXTRA_ROUTE)?.let { openRoute.value = it }
        // A route extra is still taken when the intent has no data URI; only the link handling
        // stops here.
        val link = intent?.data?.toString() ?: return
        // Checking firebaseReady first keeps ServiceLocator.auth, and with it FirebaseAuth, from
        // being created without a Firebase app; links failing either check are dropped.
        if (ServiceLocator.firebaseReady && ServiceLocator.auth.isLoginLink(link)) {
            pendingLink.value = link
        }
    }

    companion object {
        /** Intent-Extra mit der zu öffnenden Route. */
        const val EXTRA_ROUTE = "route"
    }
}
