/*
 * Removes a post from the board named by the spec, through the repository.
 */
package de.ixlaria.app.ui.screens

import androidx.compose.material3.SnackbarHostState

import de.ixlaria.app.data.CommunityRepository
import de.ixlaria.app.data.Post
import de.ixlaria.app.data.authErrorText

internal suspend fun deletePost(
    repo: CommunityRepository,
    spec: BoardSpec,
    post: Post,
    snackbar: SnackbarHostState,
) {
    // Failures become a snackbar message instead of propagating; success shows nothing.
    try { repo.delete(spec.board, post) } catch (e: Exception) { snackbar.showSnackbar(authErrorText(e)) }
}
