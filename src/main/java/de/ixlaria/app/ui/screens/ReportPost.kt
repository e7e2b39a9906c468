/*
 * Files a report on a post for the spec's board, passing the reporting profile and reason to the
 * repository.
 */
package de.ixlaria.app.ui.screens

import androidx.compose.material3.SnackbarHostState

import de.ixlaria.app.data.CommunityRepository
import de.ixlaria.app.data.Post
import de.ixlaria.app.data.UserProfile
import de.ixlaria.app.data.authErrorText

/** Meldet einen Beitrag und bestätigt die Meldung per Snackbar. */
internal suspend fun reportPost(
    repo: CommunityRepository,
    spec: BoardSpec,
    post: Post,
    me: UserProfile,
    reason: String,
    snackbar: SnackbarHostState,
) {
    // The thank-you shows only if report returns normally; any exception shows its error text
    // instead.
    try {
        repo.report(spec.board, post, me, reason)
        snackbar.showSnackbar("Danke, wir schauen uns das an.")
    } catch (e: Exception) { snackbar.showSnackbar(authErrorText(e)) }
}
