/*
 * Decodes the file into the image view and shares that same file as a FileProvider content URI
 * with a read grant, so receivers need no file access.
 */
package com.wellavia.lsbz.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.wellavia.lsbz.R
import java.io.File

/** Shows the screenshot given as "imgdata" (a JPEG path) and shares it through the system share sheet. */
class ShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        // Without the extra the screen closes at once. finish returns Unit, so it can be returned
        // here.
        val path = intent.getStringExtra("imgdata") ?: return finish()
        findViewById<ImageView>(R.id.share_image).setImageBitmap(BitmapFactory.decodeFile(path))
        findViewById<Button>(R.id.share_button).setOnClickListener {
            // Throws unless a provider with this authority exists and the file lies under one of
            // its paths.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(path))
            val i = Intent(Intent.ACTION_SEND)
            i.putExtra(Intent.EXTRA_STREAM, uri)
            i.type = "image/*"
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(i, "分享到"))
        }
    }
}
