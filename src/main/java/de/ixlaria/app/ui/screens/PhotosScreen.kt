/*
 * Lets fans browse the photo board and upload a picture with a caption. PhotosScreen collects the
 * signed-in user and the PHOTOS posts and lists each post with its image, caption, byline and
 * delete-or-report row. Two dialogs can open on top: one after the system picker returns an image,
 * one when a post is reported. The upload dialog hands the work to runUpload together with the
 * shared busy and caption state. RemoteImage fetches and decodes each image URL on Dispatchers.IO
 * with HttpURLConnection and BitmapFactory.
 */
package de.ixlaria.app.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.data.Board
import de.ixlaria.app.data.Post
import de.ixlaria.app.data.authErrorText
import de.ixlaria.app.data.displayName
import de.ixlaria.app.ui.components.EmptyState
import de.ixlaria.app.ui.components.LoadingState
import de.ixlaria.app.ui.components.SectionScaffold
import de.ixlaria.app.ui.components.UnionCard
import de.ixlaria.app.ui.theme.unionRed
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Texte der Fotoseite; Löschen und Melden laufen über dieses Board. */
private val photosSpec = BoardSpec(
    board = Board.PHOTOS,
    title = Board.PHOTOS.displayName,
    intro = "Deine schönsten Bilder vom Spieltag – für alle Fans.",
    empty = "Noch keine Fotos.",
    addLabel = "Foto hochladen",
    fields = emptyList(),
    joinLabel = "",
    leaveLabel = "",
    participantsLabel = "",
)

/**
 * Without a user, the list still shows but neither dialog can open, since both need me below. The
 * upload button also requires user.canPost.
 */
@Composable
fun PhotosScreen(onBack: () -> Unit, toAccount: () -> Unit) {
    val user by ServiceLocator.auth.user.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // posts stays null until the first emission, which shows LoadingState. rememberPosts is given
    // the user's uid and the snackbar.
    val posts by rememberPosts(Board.PHOTOS, user?.uid, snackbar).collectAsState(initial = null)
    var picked by remember { mutableStateOf<Uri?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reporting by remember { mutableStateOf<Post?>(null) }
    // busy and caption are kept as MutableState objects rather than delegated vars, so they can be
    // handed to runUpload as state.
    val busy = remember { mutableStateOf(false) }
    val caption = remember { mutableStateOf("") }
    // A cancelled pick returns null and leaves any earlier selection and error unchanged. A new
    // pick clears the previous error.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { picked = uri; error = null }
    }

    // The floating button launches the system content picker limited to image MIME types.
    SectionScaffold(
        photosSpec.title, onBack, snackbarHostState = snackbar,
        floatingActionButton = {
            if (user?.canPost == true) ExtendedFloatingActionButton(
                onClick = { pick.launch("image/*") },
                icon = { Icon(Icons.Filled.AddAPhoto, contentDescription = null) },
                text = { Text(photosSpec.addLabel) },
            )
        },
    ) { padding ->
        val list = posts
        // Shows a loading state until posts emit. An empty list still shows the board header
        // followed by EmptyState.
        if (list == null) LoadingState(Modifier.padding(padding)) else LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(14.dp, 14.dp, 14.dp, 88.dp), // Platz unter dem FAB
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            boardHeader(user, photosSpec.intro, toAccount)
            if (list.isEmpty()) item { EmptyState(photosSpec.empty) }
            // Posts are keyed by id, so each row's remembered state, such as a loaded image,
            // follows its post when others are added or removed.
            items(list, key = { it.id }) { post ->
                UnionCard {
                    // A post without imageUrl or caption simply leaves out that part.
                    post.str("imageUrl")?.let { RemoteImage(it) }
                    post.str("caption")?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
                    PostByline(post)
                    // The report callback only stores the post. The dialog further down opens from
                    // reporting.
                    Row { DeleteOrReport(post, user, photosSpec, snackbar) { reporting = post } }
                }
            }
        }
    }

    // Both dialogs need a signed-in user. With none, the function returns here and a picked image
    // or reported post shows no dialog.
    val me = user ?: return
    // The dialog is shown while picked holds a URI. A back press or outside tap closes it only
    // while no upload runs, and both buttons are disabled while busy.
    picked?.let { uri ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) picked = null },
            title = { Text(photosSpec.addLabel) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field is locked while busy, so the caption cannot change in the middle
                    // of an upload.
                    OutlinedTextField(caption.value, { caption.value = it },
                        label = { Text("Bildunterschrift") }, enabled = !busy.value)
                    if (busy.value) Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(color = unionRed, modifier = Modifier.padding(end = 12.dp))
                        Text("Wird hochgeladen…")
                    }
                    // Errors from a failed upload show under the field while the dialog stays
                    // open.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(enabled = !busy.value, onClick = {
                    error = null
                    scope.launch {
                        // onUpload clears picked and the caption only after uploadPhoto returns.
                        // If uploadPhoto throws, the dialog stays with the chosen image. onError
                        // maps the exception to text through authErrorText.
                        runUpload(
                            onUpload = { text ->
                                ServiceLocator.community.uploadPhoto(uri, text, me)
                                picked = null
                                caption.value = ""
                            },
                            onError = { e -> error = authErrorText(e) },
                            busy = busy,
                            caption = caption,
                        )
                    }
                }) { Text("Hochladen") }
            },
            dismissButton = {
                TextButton(enabled = !busy.value, onClick = { picked = null }) { Text("Abbrechen") }
            },
        )
    }
    // The dialog is closed before the report starts in the screen scope, so it does not stay up
    // during the call.
    reporting?.let { post ->
        ReportDialog({ reporting = null }) { reason ->
            reporting = null
            scope.launch { reportPost(ServiceLocator.community, photosSpec, post, me, reason, snackbar) }
        }
    }
}

/** Lädt ein Bild aus dem Netz (einmal je Adresse) und zeigt bis dahin einen Platzhalter. */
@Composable
private fun RemoteImage(url: String) {
    // The result is null while loading, success with the bitmap, or failure for any exception.
    // produceState restarts the load when url changes.
    val image by produceState<Result<ImageBitmap>?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // runCatching turns network errors, a malformed URL and the !! on an undecodable
            // stream, where decodeStream returns null, into a failure. The failure shows the
            // unavailable text instead of crashing.
            runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                // 20 s to connect and 60 s per read. A timeout throws and ends as a failure.
                conn.connectTimeout = 20000
                conn.readTimeout = 60000
                // disconnect runs after both success and failure.
                try {
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }!!.asImageBitmap()
                } finally { conn.disconnect() }
            }
        }
    }
    val bitmap = image?.getOrNull()
    if (bitmap != null) {
        // The aspect ratio follows the bitmap, so the image fills the width at its own shape:
        // 1600×1200 gives 1.333.
        Image(bitmap, contentDescription = null, contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().aspectRatio(bitmap.width.toFloat() / bitmap.height))
    } else Box(
        Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // null means still loading. A failure shows the text in the same 4:3 placeholder box.
        if (image == null) CircularProgressIndicator(color = unionRed)
        else Text("Bild nicht verfügbar.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
