package de.ixlaria.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.data.UserProfile
import de.ixlaria.app.data.authErrorText
import de.ixlaria.app.ui.screens.PhotosScreen
import de.ixlaria.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoUploadTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer(File("stubs/site")).start()

    @After fun stop() = server.stop()

    /** A verified user with nickname, signed in; uploads go to [uploadPath] of the stand-in server. */
    private fun signIn(uploadPath: String): UserProfile = runBlocking {
        System.setProperty("ixlaria.uploadBase", server.baseUrl + uploadPath)
        System.setProperty("ixlaria.photoBase", server.baseUrl + server.publicPath)
        val mail = "foto-${System.nanoTime()}@example.org"
        ServiceLocator.auth.register(mail, "geheim123", "Fotofan")
        FirebaseAuth.getInstance().run { openLink(mails.last { it.to == mail }.link) }
        ServiceLocator.auth.refresh()
        ServiceLocator.auth.user.value!!
    }

    /** A 3000×2000 JPEG whose EXIF says "rotate 90". */
    private fun photo(): Uri {
        val f = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "p.jpg")
        f.outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(f).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        return Uri.fromFile(f)
    }

    @Test
    fun uploadIsScaledTurnedAndListed() {
        val me = signIn(server.uploadPath)
        runBlocking { ServiceLocator.community.uploadPhoto(photo(), " An der Försterei ", me) }
        val stored = server.uploadDir.listFiles()!!.single()
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        stored.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size, o) }
        assertEquals("image/jpeg", o.outMimeType)
        assertEquals(1600, o.outHeight)
        assertEquals(1066, o.outWidth)
        rule.setContent { PhotosScreen({}, {}) }
        rule.waitUntil(5000) { rule.onAllNodesWithText("An der Försterei").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun refusedPutWritesNoPost() {
        val me = signIn("/refused/")
        val e = runCatching { runBlocking { ServiceLocator.community.uploadPhoto(photo(), "x", me) } }.exceptionOrNull()!!
        assertEquals("Foto-Upload fehlgeschlagen (Fehler 405).", authErrorText(e))
        val mine = runBlocking {
            FirebaseFirestore.getInstance().collection("photos").whereEqualTo("authorUid", me.uid).get().await()
        }
        assertTrue(mine.documents.isEmpty())
    }
}
