package com.example.tennink.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File

object ShareUtils {
    /**
     * Writes the bitmap as a PNG into the app's cache and offers it to other apps through the
     * FileProvider (R.xml.file_paths).
     */
    fun shareBitmap(context: Context, bitmap: Bitmap) {
        val file = File(context.cacheDir, "match_summary.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Share Match"))
    }
}
