/*
 * Loads the image at the intent's file path into a crop view; choosing the crop menu item crops it
 * asynchronously, and the completion callback writes the crop as a JPEG to the output path,
 * records it in the locked-file database under "Cropped images", then shows a dialog that closes
 * the activity. Whether an interstitial was shown at creation decides what the first resume passes
 * to setLockOnResume.
 */
package kk.gallery

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.gallery.folder.VaultImportActivity
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ads.AdsHelper
import app.ui.DialogUtils
import databinding.ActivityCropperBinding
import utils.AppLogger

class CropperActivity : VaultImportActivity() {

  private lateinit var binding: ActivityCropperBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = ActivityCropperBinding.inflate(layoutInflater)
    setContentView(binding.root)

    setSupportActionBar(binding.toolbar)
    setupActionBar(supportActionBar)

    supportActionBar?.title = "Image Cropper"

    val filePath = intent.getStringExtra("filePath") ?: ""
    val outputPath = intent.getStringExtra("outputPath") ?: ""
    val cropFileName = intent.getStringExtra("crop_file_name") ?: ""

    binding.loadingView.visibility = View.GONE

    binding.cropImageView.setImageUriAsync(Uri.fromFile(File(filePath)))
    // The load listener only logs, so a failed load is not shown to the user.
    binding.cropImageView.setOnSetImageUriCompleteListener(::onImageLoaded)
    binding.cropImageView.setOnCropImageCompleteListener { view: CropImageView,
      result: CropImageView.CropResult ->
      onImageCropped(this, outputPath, cropFileName, view, result)
    }

    // Only the first resume after creation sees this value, because onResume clears it.
    adShown = AdsHelper.showInterstitial(this)
  }

  private var adShown = false

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_cropper, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.crop) {
      // The crop result comes back through the crop-complete listener set in onCreate, which hands
      // it to onImageCropped.
      binding.cropImageView.getCroppedImageAsync()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    super.onResume()

    // If the interstitial was reported shown, this resume passes false; the flag is then reset, so
    // every later resume passes true.
    setLockOnResume(!adShown)
    adShown = false
  }

  companion object {

    private fun onImageLoaded(
      view: CropImageView,
      uri: Uri?,
      error: Exception?
    ) {
      AppLogger.log("Image uri loaded")
    }

    private fun onImageCropped(
      activity: CropperActivity,
      outputPath: String,
      cropFileName: String,
      view: CropImageView,
      result: CropImageView.CropResult
    ) {
      // The loading view stays visible until both the file write and the database insert have
      // finished.
      activity.binding.loadingView.visibility = View.VISIBLE

      activity.lifecycleScope.launch(Dispatchers.Main) {
        // Writing the file and inserting the record both run off the main thread; the code after
        // this block runs back on Main.
        withContext(Dispatchers.IO) {
          FileOutputStream(File(outputPath)).use { outputStream ->
            result.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
            outputStream.flush()
          }

          // The record's fileId is the bare crop name, while fileName adds the ".jpg" extension.
          LockedFileDatabase.insertLockedFile(
            activity,
            LockedFileBean(
              fileId = cropFileName,
              fileName = "$cropFileName.jpg",
              folderName = "Cropped images",
              isImage = true
            )
          )
        }

        activity.binding.loadingView.visibility = View.GONE

        // The activity finishes only from the dialog's callback.
        DialogUtils.showDialog(
          activity,
          "Success", "Cropped photo saved in \"Cropped images\" folder"
        ) { activity.finish() }
      }
    }
  }
}
