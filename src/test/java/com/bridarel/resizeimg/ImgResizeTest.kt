/*
 * Checks that ImgResize.ResizeImageAndSaveAspect scales a JPEG so its longer side equals the given
 * maximum, turns it as its EXIF orientation says, and returns null for a file that is missing or
 * is not an image. Each test writes its photo into a temporary folder and decodes the returned
 * bytes to read their size.
 */
package com.bridarel.resizeimg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImgResizeTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun landscapeJpeg(orientation: Int): String {
        val file = File(folder.root, "photo-$orientation.jpg")
        // Writes a blank 400×200 landscape JPEG, so that the width is the longer side before any
        // rotation.
        file.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The orientation tag is written after compressing, because the Bitmap encoder writes no
        // EXIF orientation of its own.
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file.path
    }

    /**
     * Decodes the returned bytes and gives their size as width to height.
     */
    private fun size(path: String, max: Int) =
        ImgResize.ResizeImageAndSaveAspect(path, max).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            .let { it.width to it.height }

    @Test
    fun longerSideBecomesMaxWithAspectKept() {
        // 400×200 with a maximum of 100: the scale is 100/400 = 0.25, so the result is 100×50.
        assertEquals(100 to 50, size(landscapeJpeg(ExifInterface.ORIENTATION_NORMAL), 100))
    }

    @Test
    fun exifRotationIsApplied() {
        // Rotating by 90 degrees swaps the sides, so the same 400×200 photo comes back as 50×100.
        assertEquals(50 to 100, size(landscapeJpeg(ExifInterface.ORIENTATION_ROTATE_90), 100))
    }

    @Test
    fun missingOrUndecodableFileGivesNull() {
        val text = File(folder.root, "notes.jpg").apply { writeText("not an image") }
        // One call for a path with no file behind it, one for a readable file that holds only
        // text.
        assertNull(ImgResize.ResizeImageAndSaveAspect(File(folder.root, "missing.jpg").path, 100))
        assertNull(ImgResize.ResizeImageAndSaveAspect(text.path, 100))
    }
}
