/*
 * Builds the app's top-level navigation and its home screen. AppRoot shows the sign-in gate while
 * no user is present (only when firebaseReady is true), then creates one NavController, reacts to
 * an incoming link or route, asks once for notification permission and maps each route to its
 * destination. HomeScreen draws a header with greeting and next match over a pitch and places one
 * PlayerSpot per lineup entry. FormationLayout looks up each child's position in lineup by child
 * index, so the order of the spots must match lineup. A tapped spot or the match board hands its
 * route string to onOpen.
 */
package de.ixlaria.app.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Feed
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Stadium
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import de.ixlaria.app.R
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.data.MatchItem
import de.ixlaria.app.ui.components.Jersey
import de.ixlaria.app.ui.components.LabelBox
import de.ixlaria.app.ui.components.PitchBackground
import de.ixlaria.app.ui.components.pitch
import de.ixlaria.app.ui.screens.AuthGateScreen
import de.ixlaria.app.ui.theme.ink
import de.ixlaria.app.ui.theme.labelStyle
import de.ixlaria.app.ui.theme.unionWhite
import de.ixlaria.app.util.formatKickoff
import kotlin.math.roundToInt

/** Die Positionen auf dem Spielfeld – in dieser Reihenfolge. */
internal val lineup = listOf(
    Player("Spielplan", Icons.Filled.CalendarMonth, Routes.FIXTURES, 0.32f, 0.11f),
    Player("Union News", Icons.AutoMirrored.Filled.Feed, Routes.NEWS, 0.68f, 0.11f),
    Player("Presse", Icons.Filled.Newspaper, Routes.PRESS, 0.13f, 0.36f),
    Player("Liederbuch", Icons.Filled.LibraryMusic, Routes.SONGS, 0.38f, 0.42f),
    Player("Fotos", Icons.Filled.PhotoLibrary, Routes.PHOTOS, 0.62f, 0.42f),
    Player("Stadion", Icons.Filled.Stadium, Routes.STADIUM, 0.87f, 0.36f),
    Player("Tickets", Icons.Filled.ConfirmationNumber, Routes.TICKETS, 0.13f, 0.63f),
    Player("Treffpunkt", Icons.Filled.Groups, Routes.MEETUPS, 0.38f, 0.69f),
    Player("Mitfahren", Icons.Filled.DirectionsCar, Routes.RIDES, 0.62f, 0.69f),
    Player("Historie", Icons.Filled.EmojiEvents, Routes.HISTORY, 0.87f, 0.63f),
    Player("Konto", Icons.Filled.AccountCircle, Routes.ACCOUNT, 0.50f, 0.89f, keeper = true),
)

/** App-Navigation. */
@Composable
fun AppRoot(pendingLink: String?, onLinkConsumed: () -> Unit, openRoute: String? = null, onRouteConsumed: () -> Unit = {}) {
    // Erst einloggen, dann die App. Ohne Firebase entfällt das Tor.
    if (ServiceLocator.firebaseReady) {
        // Collected as state, so signing in or out recomposes AppRoot and switches between the
        // gate and the app.
        val user by ServiceLocator.auth.user.collectAsState()
        if (user == null) {
            // The pending link goes to the gate here; the early return means no NavController,
            // effects or permission prompt exist until a user is signed in.
            AuthGateScreen(pendingLink, onLinkConsumed)
            return
        }
    }
    // One remembered controller shared by every destination and by the back and toAccount lambdas
    // below.
    val nav = rememberNavController()

    // Fiel ein Anmeldelink ein, zeigt die App das Konto – dort liegt das Tor.
    LaunchedEffect(pendingLink) {
        // Keyed on pendingLink, so it runs again for each new link; launchSingleTop avoids
        // stacking a second account screen. The link is not consumed here but handed to
        // AccountRouteContent together with onLinkConsumed.
        if (pendingLink != null) nav.navigate(Routes.ACCOUNT) { launchSingleTop = true }
    }

    // Eine übergebene Route direkt öffnen und danach als erledigt melden.
    LaunchedEffect(openRoute) {
        // onRouteConsumed fires right after navigating so the caller can clear openRoute; when it
        // resets to null the effect reruns and does nothing.
        if (openRoute != null) { nav.navigate(openRoute) { launchSingleTop = true }; onRouteConsumed() }
    }

    // Reached only past the gate, so with firebaseReady the permission prompt never appears on the
    // sign-in screen.
    AskForNotificationPermission()

    // Gemerkte Rückkehr-Schritte pro NavController, damit die Ziele stabile Funktionsreferenzen erhalten.
    val back: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // Given to the tickets, meetups, rides and photos screens so they can send the user to the
    // account screen; launchSingleTop keeps a single copy on top.
    val toAccount = remember(nav) { { nav.navigate(Routes.ACCOUNT) { launchSingleTop = true } } }

    // HOME is the start destination; every other screen is opened by navigate with its route
    // string and left through back.
    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) { HomeRouteContent(nav) }
        composable(Routes.ACCOUNT) { AccountRouteContent(back, pendingLink, onLinkConsumed) }
        composable(Routes.NEWS) { NewsRouteContent(back) }
        composable(Routes.PRESS) { PressRouteContent(back) }
        // These destinations are factories that return a composable function, which is invoked
        // with the animated content scope (this) and the back stack entry (it).
        composable(Routes.STADIUM) { StadiumDestination(back)(this, it) }
        composable(Routes.FIXTURES) { FixturesDestination(back)(this, it) }
        composable(Routes.SONGS) { SongbookDestination(back, nav)(this, it) }
        // The nr argument is parsed as an Int from the route before the song detail destination
        // reads it.
        composable(
            Routes.SONG,
            arguments = listOf(navArgument("nr") { type = NavType.IntType }),
        ) { SongDetailDestination(back, nav)(this, it) }
        composable(Routes.TICKETS) { TicketsRouteContent(back, toAccount) }
        composable(Routes.MEETUPS) { MeetupsRouteContent(back, toAccount) }
        composable(Routes.RIDES) { RidesRouteContent(back, toAccount) }
        composable(Routes.PHOTOS) { PhotosRouteContent(back, toAccount) }
        composable(Routes.HISTORY) { HistoryRouteContent(back, nav) }
        // The back stack entry is passed through so SeasonRouteContent can read the Int index
        // argument.
        composable(
            Routes.SEASON,
            arguments = listOf(navArgument("index") { type = NavType.IntType }),
        ) { SeasonRouteContent(back, nav, it) }
    }
}

/**
 * Reads the current user and the club data snapshot, derives the next match and sends route
 * strings to onOpen from the match board and from each player spot.
 */
@Composable
fun HomeScreen(onOpen: (String) -> Unit) {
    val user by ServiceLocator.auth.user.collectAsState()
    val snap by ServiceLocator.club.data.collectAsState()
    // Recomputed only when the snapshot changes; a null result hides the match board.
    val next = remember(snap) { snap.nextMatch() }

    // Einmal beim Start aktualisieren, falls die Daten veraltet sind.
    LaunchedEffect(Unit) { ServiceLocator.club.refreshIfStale() }

    PitchBackground(Modifier.fillMaxSize(), false) {
        Column(Modifier.fillMaxSize().systemBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            // Kopfzeile oberhalb des Platzes: Markenname + Begrüßung + Nächstes Spiel.
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Rahmenlos direkt auf dem Spielfeld.
                Text(
                    "IXLARIA",
                    color = unionWhite, fontSize = 28.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp,
                )
                // Falls back to the plain greeting when there is no user or no nickname; a
                // nickname X gives "Eisern, X!".
                Text(
                    if (user?.nickname != null) "Eisern, ${user?.nickname}!" else "Eisern Union!",
                    color = unionWhite.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Tapping the board opens the fixtures route through the same onOpen as the spots.
                if (next != null) NextMatchBoard(next, onClick = { onOpen(Routes.FIXTURES) })
            }

            // Das Spielfeld nimmt den Rest der Höhe ein.
            Box(
                Modifier.weight(1f).fillMaxWidth().padding(start = 8.dp, top = 10.dp, end = 8.dp, bottom = 8.dp).pitch(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Das Vereinslogo auf dem Spielfeld.
                Image(
                    painter = painterResource(R.drawable.logo_union),
                    contentDescription = null,
                    modifier = Modifier
                        .align(BiasAlignment(0f, -0.5f)) // horizontal mittig, leicht über der Mitte
                        .width(132.dp)
                        .aspectRatio(2.7497709f), // Seitenverhältnis des Logos
                    contentScale = ContentScale.Fit,
                )
                // Positions come from lineup by child index, not from the children themselves.
                FormationLayout(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 10.dp),
                ) {
                    // Emitting the spots in lineup order is what lets FormationLayout match child
                    // i to lineup[i]; extra children beyond lineup's size would be measured but
                    // never placed.
                    lineup.forEach { p -> PlayerSpot(p, onClick = { onOpen(p.route) }) }
                }
            }
        }
    }
}

/** Tafel mit dem nächsten Spiel. */
@Composable
private fun NextMatchBoard(match: MatchItem, onClick: () -> Unit) {
    // The same shape clips the click ripple and draws the surface, so both share the rounded
    // corners.
    val shape = RoundedCornerShape(6.dp)
    Surface(
        modifier = Modifier.padding(top = 10.dp).fillMaxWidth()
            .clip(shape).clickable(onClick = onClick),
        shape = shape,
        color = ink.copy(alpha = 0.55f),
        contentColor = unionWhite,
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The round name is uppercased to match the label style of the header line.
            Text(
                "NÄCHSTES SPIEL · ${match.round.uppercase()}",
                color = unionWhite.copy(alpha = 0.75f),
                style = labelStyle.copy(fontSize = 10.sp),
            )
            // Limited to one line so a long pairing cannot grow the board.
            Text(
                match.label, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                maxLines = 1, style = MaterialTheme.typography.titleMedium,
            )
            Text(formatKickoff(match.date), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Eine Position auf dem Spielfeld: Trikot mit Beschriftung darunter; der Torwart trägt eigene Farben. */
@Composable
internal fun PlayerSpot(player: Player, onClick: () -> Unit) {
    // Clip before clickable bounds the ripple to the rounded shape; padding after clickable puts
    // the 2dp inside the touch area.
    Column(
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (player.keeper) {
            // The keeper's jersey gets explicit colours; every other player uses Jersey's
            // defaults.
            Jersey(player.icon, Modifier, ink, unionWhite, unionWhite)
        } else {
            Jersey(player.icon)
        }
        LabelBox(player.label, Modifier.padding(top = 3.dp), compact = true)
    }
}

/** Setzt die Kinder an die relativen Feldpositionen aus [lineup], jeweils mittig. */
@Composable
private fun FormationLayout(modifier: Modifier, content: @Composable () -> Unit) {
    // Children are measured with zero minimums so each keeps its own size, while the layout itself
    // takes the full maximum width and height.
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEachIndexed { i, placeable ->
                val p = lineup.getOrNull(i) ?: return@forEachIndexed
                // Each child is centred on its relative point: with width 1000 px, a 200 px spot
                // and x 0.32 gives 320 - 100 = 220 px; y works the same way against maxHeight.
                placeable.place(
                    (p.x * constraints.maxWidth - placeable.width / 2f).roundToInt(),
                    (p.y * constraints.maxHeight - placeable.height / 2f).roundToInt(),
                )
            }
        }
    }
}

/** Fragt einmalig nach der Erlaubnis für Benachrichtigungen (API 33+). */
@Composable
private fun AskForNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33; the SDK check never changes at
    // runtime, so the early return keeps the composable's shape stable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // Remembered so the preferences are fetched once per composition, not on each recomposition.
    val prefs = remember { context.getSharedPreferences("notify", android.content.Context.MODE_PRIVATE) }
    // The result callback is empty; later checks rely on notifier.permissionGranted and the stored
    // flag instead of this result.
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    LaunchedEffect(Unit) {
        // Runs once per composition and asks only if the permission is missing and no earlier
        // attempt was recorded.
        if (!ServiceLocator.notifier.permissionGranted && !prefs.getBoolean("asked", false)) {
            // The flag is stored before launching, so a denied or dismissed dialog is not shown
            // again, even after a restart.
            prefs.edit().putBoolean("asked", true).apply()
            ask.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
