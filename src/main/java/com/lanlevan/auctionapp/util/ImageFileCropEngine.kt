package com.lanlevan.auctionapp.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import com.luck.picture.lib.config.Crop
import com.luck.picture.lib.engine.CropFileEngine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Crops the picked pictures to a centred square and hands the result back to the picture picker
 * the way a crop screen would (one output Uri, or a JSON list of outputs for several pictures).
 */
class ImageFileCropEngine : CropFileEngine {

    override fun onStartCrop(fragment: Fragment, srcUri: Uri, destinationUri: Uri, dataSource: ArrayList<String>, requestCode: Int) {
        val context = fragment.requireContext()
        // Without a file path for the destination, nothing is cropped and no result is delivered.
        val destination = File(destinationUri.path ?: return)
        val result = Intent()
        // One picture answers with the destination Uri and its size; several answer with a JSON
        // array string under the same extra.
        if (dataSource.size <= 1) {
            val side = cropSquare(context, srcUri, destination)
            result.putExtra(MediaStore.EXTRA_OUTPUT, destinationUri)
                .putExtra(Crop.EXTRA_OUTPUT_IMAGE_WIDTH, side)
                .putExtra(Crop.EXTRA_OUTPUT_IMAGE_HEIGHT, side)
        } else {
            val outputs = JSONArray()
            dataSource.forEachIndexed { i, source ->
                val out = File(destination.parentFile, "crop_${System.currentTimeMillis()}_$i.jpg")
                // Entries may be Uris with a scheme or plain file paths.
                val uri = if (source.contains("://")) Uri.parse(source) else Uri.fromFile(File(source))
                val side = cropSquare(context, uri, out)
                // Width and height are always equal because every output is square.
                outputs.put(JSONObject().put("outPutPath", out.path).put("imageWidth", side).put("imageHeight", side))
            }
            result.putExtra(MediaStore.EXTRA_OUTPUT, outputs.toString())
        }
        // The result goes straight to the fragment, as if a crop screen had finished with
        // RESULT_OK.
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, result)
    }

    /** Writes the centred square of the picture as a JPEG; answers its side in pixels. */
    private fun cropSquare(context: Context, source: Uri, out: File): Int {
        // A picture that can't be opened or decoded writes nothing and reports side 0.
        val bitmap = context.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) } ?: return 0
        val side = minOf(bitmap.width, bitmap.height)
        // Example: a 4000x3000 picture gives side 3000, cut from x 500, y 0.
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        out.parentFile?.mkdirs()
        // Written as JPEG at quality 90, whatever the source format.
        FileOutputStream(out).use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return side
    }
}
