/*
 * Extension helpers for BaseActivity that cover a popup for choosing the PIN length, Glide and
 * subsampling image loading, the grid column count, and saving or reading a pattern string. The
 * image loaders build a Glide signature from the file's last-modified time, or from a
 * caller-supplied key. When a file is rewritten, its new time gives a new cache key, so stale
 * bitmaps are not reused. savePattern and readSavedPattern share the file pattern2 in filesDir,
 * written and read with Java object serialization, so their formats must stay matched.
 */
package app.storage

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.gallery.folder.BaseActivity
import com.andrognito.pinlockview.PinLockView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kk.gallery.LockedGalleryActivity
import app.storage.PreferencesKt.setPinDigitsCount
import app.ui.DialogUtils
import utils.AppLogger

fun BaseActivity.changeDigitsCount(
    mPinLockView: PinLockView, txtDisplay: TextView,
    panelBtnPinLength: View?,
) {
    // The `!!` throws if no anchor view is passed, and the popup is positioned against that view.
    val popupMenu: PopupMenu = PopupMenu(this, panelBtnPinLength!!)
    popupMenu.menuInflater.inflate(2131623945, popupMenu.menu)
    // The listener's Boolean is handed back to PopupMenu, and onPinLengthSelected always returns
    // true, marking the click as consumed.
    popupMenu.setOnMenuItemClickListener { item ->
        onPinLengthSelected(this, mPinLockView, txtDisplay, item)
    }
    popupMenu.show()
}

private fun onPinLengthSelected(
    activity: BaseActivity, mPinLockView: PinLockView, txtDisplay: TextView,
    item: MenuItem,
): Boolean {
    // The label starts from the string resource and gets a digit suffix per choice; an unmatched
    // item id still sets the bare label and resets the view.
    var title: String = activity.getString(2131886181)

    when (item.itemId) {
        2131296776 -> {
            // The count is persisted before the view is updated, so the choice survives a restart
            // even though the view change is immediate.
            setPinDigitsCount(activity, 4)
            mPinLockView.setPinLength(4)
            title += "(4 Digits)"
        }

        2131296777 -> {
            setPinDigitsCount(activity, 5)
            mPinLockView.setPinLength(5)
            title += "(5 Digits)"
        }

        2131296778 -> {
            setPinDigitsCount(activity, 6)
            mPinLockView.setPinLength(6)
            title += "(6 Digits)"
        }

        2131296779 -> {
            setPinDigitsCount(activity, 7)
            mPinLockView.setPinLength(7)
            title += "(7 Digits)"
        }

        2131296780 -> {
            setPinDigitsCount(activity, 8)
            mPinLockView.setPinLength(8)
            title += "(8 Digits)"
        }
    }

    txtDisplay.setText(title)
    // Clears digits already typed, so a partial PIN entered under the old length is not carried
    // into the new one.
    mPinLockView.resetPinLockView()
    return true
}

fun BaseActivity.loadImage(filePath: String, imageView: ImageView, s: String?) {
    // The suffix test is case-sensitive, so "a.GIF" takes the cached center-crop path while
    // "a.gif" skips the disk cache.
    if (filePath.endsWith("webp") || filePath.endsWith("gif")) {
        loadImageNoDiskCache(filePath, imageView, s)
    } else {
        loadCenterCropImage(filePath, imageView, s)
    }
}

/**
 * Each branch maps the grid size to a column count, with size 1 or any unknown value giving the
 * smaller count; for example, not compact, a wide screen and size 2 give 7 columns.
 */
fun BaseActivity.getGridColumnCount(isCompact: Boolean): Int {
    if (isCompact) {
        if (DialogUtils.isWideScreen(this)) {
            when (DialogUtils.getGridSize(this)) {
                1 -> return 3
                2, 3 -> return 4

                else -> return 3
            }
        } else {
            when (DialogUtils.getGridSize(this)) {
                1 -> return 2
                2, 3 -> return 3

                else -> return 2
            }
        }
    } else if (DialogUtils.isWideScreen(this)) {
        when (DialogUtils.getGridSize(this)) {
            1 -> return 6
            2, 3 -> return 7

            else -> return 6
        }
    } else {
        when (DialogUtils.getGridSize(this)) {
            1 -> return 4
            2, 3 -> return 5

            else -> return 4
        }
    }
}

fun BaseActivity.clearImage(view: ImageView) {
    // Cancels any pending load for the view and releases its resource, so a recycled view does not
    // show an old image.
    Glide.with(this).clear(view)
}

fun BaseActivity.hasCameraPermission(): Boolean {
    // Both checks must pass, so a device without a camera reports false even when the permission
    // is granted.
    return DialogUtils.isCameraAvailable(this) && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}

fun BaseActivity.loadImageWithCallback(
    imagePath: String,
    imageView: ImageView,
    callback: (() -> Unit)? = null,
) {
    // The signature changes when the file's modification time changes, so an edited image is
    // fetched again instead of served from cache.
    Glide.with(this)
        .load(imagePath)
        .transition(DrawableTransitionOptions.withCrossFade())
        .useAnimationPool(true)
        .signature(ObjectKey(File(imagePath).lastModified().toString()))
        .listener(object : RequestListener<Drawable?> {
            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable?>?,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean {
                // Returning false lets Glide still set the drawable on the view itself; the
                // callback only observes readiness.
                callback?.invoke()
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>,
                isFirstResource: Boolean,
            ): Boolean {
                // Failures never run the callback, so a caller waiting on it gets no signal.
                return false
            }
        })
        .into(imageView)
}

fun BaseActivity.showLargeImage(
    imagePath: String,
    imageView: SubsamplingScaleImageView, callback: (() -> Unit)?,
) {
    imageView.setOrientation(-1)
    // The path string is passed as a URI; only onReady is acted on, and load errors are silently
    // ignored.
    imageView.setImage(ImageSource.uri(imagePath))
    imageView.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener {
        override fun onReady() {
            callback?.invoke()
        }

        override fun onImageLoaded() {
        }

        override fun onPreviewLoadError(e: Exception) {
        }

        override fun onImageLoadError(e: Exception) {
        }


        override fun onTileLoadError(e: Exception) {
        }

        override fun onPreviewReleased() {
        }
    })
}

fun BaseActivity.loadCenterCropImage(
    imagePath: String,
    imageView: ImageView,
    s: String? = null,
) {
    // A non-null s replaces the timestamp as the cache key, letting callers force or share cache
    // entries; the placeholder shows until the image arrives.
    Glide.with(this)
        .load(imagePath)
        .centerCrop()
        .transition(DrawableTransitionOptions.withCrossFade())
        .useAnimationPool(true)
        .placeholder(2131231026)
        .signature(ObjectKey(s ?: File(imagePath).lastModified().toString()))
        .into(imageView)
}

fun BaseActivity.loadImageNoDiskCache(
    imagePath: String,
    imageView: ImageView,
    s: String?,
) {
    // With no disk cache, animated webp and gif files are decoded from the file whenever they are
    // not in memory. optionalCenterCrop skips the crop, rather than failing, for resource types
    // that can't be transformed.
    Glide.with(this)
        .load(imagePath)
        .optionalCenterCrop()
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .transition(DrawableTransitionOptions.withCrossFade())
        .useAnimationPool(true)
        .signature(ObjectKey(s ?: File(imagePath).lastModified().toString()))
        .into(imageView)
}

/** Fits the whole image into the view (slideshow); the signature follows the file's change time. */
fun BaseActivity.loadImageAutoSize(imagePath: String, imageView: ImageView) {
    Glide.with(this)
        .load(imagePath)
        .fitCenter()
        .transition(DrawableTransitionOptions.withCrossFade())
        .signature(ObjectKey(File(imagePath).lastModified().toString()))
        .into(imageView)
}

/**
 * Returns "" both when no pattern was saved and when reading fails, so callers cannot tell the two
 * apart.
 */
fun BaseActivity.readSavedPattern(): String {
    try {
        if (!File(filesDir.toString() + "/pattern2").exists()) return ""

        // `use` closes the stream even when returning from inside the lambda; a non-String object
        // fails the cast and falls into the catch, yielding "".
        ObjectInputStream(FileInputStream(filesDir.toString() + "/pattern2"))
            .use { input -> return input.readObject() as String }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return ""
}

fun BaseActivity.restartToLockedGallery() {
    val i: Intent = DialogUtils.createIntent(this, LockedGalleryActivity::class.java)
    // CLEAR_TOP plus finishAffinity closes the current activity stack, so Back does not return to
    // a screen that existed before the restart.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    startActivity(i)
    finishAffinity()
}

fun BaseActivity.openAllFilesAccessSettings(callback: () -> Unit) {
    try {
        // Opens this app's own settings page; if building or launching that intent throws, the
        // catch falls back to the general list screen.
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setData(Uri.parse(String.format("package:%s", applicationContext.packageName)))
        // The result code is ignored, so the callback must check on its own whether access was
        // granted.
        launchForResult(intent) { callback() }
    } catch (ex: Exception) {
        // Fall back to the general all-files access screen
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
        launchForResult(intent) { callback() }
    }
}

fun Context.applyAppTheme(prefAppThemeValue: Int) {
    AppLogger.log("prefAppThemeValue: $prefAppThemeValue")
    // Values other than 0, 1 and 2 leave the current night mode unchanged.
    when (prefAppThemeValue) {
        0 ->                 //Day Mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        1 ->                 //Night Mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        2 ->                 //Follow System
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}

fun BaseActivity.savePattern(pattern: String) {
    try {
        // Each save overwrites the whole file; errors are only printed, so the caller is not told
        // that saving failed.
        ObjectOutputStream(FileOutputStream(filesDir.toString() + "/pattern2"))
            .use { output -> output.writeObject(pattern) }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
