/*
 * Tests photo uploads on PhotosScreen against a StandInServer. The upload and public photo bases
 * are set as system properties and an account is created. A registry whose launch dispatches a
 * prepared JPEG at once answers the picker. One test checks that the stored file is turned, scaled
 * and listed with its caption. Another points uploads at a refusing path and expects the error
 * text and no photos document for the user. The last calls runUpload directly and cancels it
 * mid-upload.
 */
package de.ixlaria.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.newAccount
import de.ixlaria.app.ui.screens.PhotosScreen
import de.ixlaria.app.ui.screens.runUpload
import de.ixlaria.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Picking a photo on the photo page and uploading it to the stand-in WebDAV share. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoUploadTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    /**
     * Every test instance starts its own server, which stop shuts down after each test.
     */
    private val server = StandInServer(File("stubs/site")).start()

    @After fun stop() = server.stop()

    /** Signs in a verified user with nickname, shows the photo page and uploads a photo picked there. */
    private fun upload(uploadPath: String, caption: String): String = runBlocking {
        // The upload base varies per test, so the same helper serves both the accepting and the
        // refusing path.
        System.setProperty("ixlaria.uploadBase", server.baseUrl + uploadPath)
        System.setProperty("ixlaria.photoBase", server.baseUrl + server.publicPath)
        newAccount("Fotofan")
        // The picker answers with a 3000×2000 JPEG whose EXIF says "rotate 90".
        val f = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "p.jpg")
        // A blank 3000×2000 bitmap at JPEG quality 90 is enough to check size and format, not
        // content.
        f.outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(f).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Every launch, whatever the contract, is answered at once with the file's Uri;
                // dispatchResult hands it to the callback registered under code.
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, Uri.fromFile(f))
                }
            }
        }
        // Through the composition local the screen's launcher uses this registry instead of an
        // activity's.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { PhotosScreen({}, {}) } }
        rule.onAllNodesWithText("Foto hochladen", useUnmergedTree = true).onFirst().performClick()
        rule.onNodeWithText("Bildunterschrift").performTextInput(caption)
        rule.onNodeWithText("Hochladen").performClick()
        // Returns the uid of the account newAccount left signed in, for querying its posts.
        ServiceLocator.auth.user.value!!.uid
    }

    @Test
    fun uploadIsScaledTurnedAndListed() {
        upload(server.uploadPath, "An der Försterei")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Fotofan", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("An der Försterei").assertExists()
        // single requires exactly one file in the upload directory.
        val stored = server.uploadDir.listFiles()!!.single()
        // inJustDecodeBounds fills in size and MIME type without decoding pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        stored.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size, o) }
        assertEquals("image/jpeg", o.outMimeType)
        // Turned by the EXIF rotation the 3000×2000 image becomes 2000×3000. Scaled to a long side
        // of 1600, the short side is 2000 × 1600 / 3000 = 1066.7, stored as 1066.
        assertEquals(1600, o.outHeight)
        assertEquals(1066, o.outWidth)
    }

    @Test
    fun refusedPutShowsTheErrorAndWritesNoPost() {
        val uid = upload("/refused/", "x")
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("Foto-Upload fehlgeschlagen (Fehler 405).").fetchSemanticsNodes().isNotEmpty()
        }
        val mine = runBlocking {
            // Queries photos for documents by this author; after the refused PUT there must be
            // none.
            FirebaseFirestore.getInstance().collection("photos").whereEqualTo("authorUid", uid).get().await()
        }
        assertTrue(mine.documents.isEmpty())
    }

    /** Leaving the screen cancels a running upload: no error is shown for it and the cancellation goes on. */
    @Test
    fun leavingTheScreenCancelsTheUploadWithoutError() = runBlocking {
        val errors = mutableListOf<Throwable>()
        val busy = mutableStateOf(false)
        var afterUpload = false
        // The upload lambda never returns, so only cancellation ends runUpload.
        val job = launch {
            runUpload({ awaitCancellation() }, { errors += it }, busy, mutableStateOf("x"))
            afterUpload = true
        }
        // yield lets the launched coroutine start and suspend inside the upload before it is
        // cancelled.
        yield()
        job.cancelAndJoin()
        assertTrue(errors.isEmpty())
        // afterUpload stays false because the cancellation leaves runUpload by exception, and busy
        // must be false after the cancel.
        assertFalse(afterUpload || busy.value)
    }
}
