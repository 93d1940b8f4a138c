/*
 * Lists the image files in an intruder folder under the app's storage root, newest first, each
 * with its last-modified time, a delete button and a tap-to-enlarge view. onCreate shows a banner
 * with the count of new intruders and resets that count, or shows an interstitial when there are
 * none, then calls loadIntruders. loadIntruders reads the folder on the IO dispatcher and swaps
 * the result into the shared items list on the main thread. The inner adapter draws from that same
 * list, and its click handlers either switch the screen to full-image mode or delete a file and
 * reload. A banner ad is loaded in onStart and released in onStop.
 */
package kk.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gallery.folder.BaseActivity
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.loadImageWithCallback
import app.storage.loadCenterCropImage
import app.storage.PreferencesKt.setNewIntruderCount
import utils.AppLogger
import app.files.FileStorage
import databinding.ItemIntruderBinding
import databinding.ActivityIntruderViewBinding
import ads.AdsHelper
import kk.gallery.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IntruderViewActivity : BaseActivity() {

    private lateinit var binding: ActivityIntruderViewBinding
    /**
     * The adapter reads this list object directly, so it is refilled in place after each load
     * rather than replaced.
     */
    private val items: MutableList<IntruderItems> = ArrayList()
    private var adapter: IntruderAdapter? = null
    /**
     * True while fullImage1 covers the list, and handleBackPressed checks it to decide whether
     * back returns to the list or leaves the screen.
     */
    private var showingFullImage = false
    /**
     * Set only by the interstitial call in onCreate, read and cleared by the next onResume, so it
     * affects a single resume.
     */
    private var adShown = false
    private lateinit var sdf: SimpleDateFormat

    private data class IntruderItems(
        var imagepath: String = "",
        var imagetime: String = ""
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntruderViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        setupActionBar(supportActionBar)
        supportActionBar?.title = getString(R.string.intruder_selfie)

        /**
         * A count of 1 or more fills the banner with that number and then stores 0, so reopening
         * the screen shows no banner and takes the interstitial branch instead.
         */
        if (getNewIntruderCount(this) >= 1) {
            binding.countBanner.visibility = View.VISIBLE
            binding.countText.text = String.format(
                getString(R.string.intruders_found), getNewIntruderCount(this)
            )
            setNewIntruderCount(this, 0)
        } else {
            binding.countBanner.visibility = View.GONE
            adShown = AdsHelper.showInterstitial(this)
        }

        /**
         * Locale.ENGLISH keeps month and AM/PM names in English whatever the device locale is. The
         * formatter must exist before loadIntruders, because the IO block uses it.
         */
        sdf = SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.ENGLISH)
        loadIntruders()
    }

    private fun loadIntruders() {
        lifecycleScope.launch(Dispatchers.Main) {
            val loaded = withContext(Dispatchers.IO) {
                // The list is rebuilt from disk on every load, including after each delete.
                // It replaces the adapter's list on the main thread.
                val items = ArrayList<IntruderItems>()
                val location = FileStorage.getRootPath(this@IntruderViewActivity) +
                        "//.acme_gallerylocker/intruder"
                val file = File(location)
                // listFiles returns null when the path is not a readable directory, which leaves
                // the list empty and shows the empty view.
                val list = file.listFiles()
                if (list != null) {
                    AppLogger.log("files :: " + list.size)
                    // With zero or one file there is nothing to order, so the sort is skipped.
                    if (list.size > 1) {
                        list.sortWith(NewestFirstComparator())
                    }
                    for (item in list) {
                        val intruderItem = IntruderItems()
                        intruderItem.imagepath = item.toString()
                        intruderItem.imagetime =
                            sdf.format(Date(item.lastModified()))
                        items.add(intruderItem)
                    }
                }
                items
            }
            // Clearing and refilling on the main thread keeps getItemCount and the list contents
            // in step for the RecyclerView.
            items.clear()
            items.addAll(loaded)

            // The first load creates the adapter and attaches it with its layout manager. Later
            // loads, such as the one after a delete, only signal a full data change.
            if (adapter == null) {
                adapter = IntruderAdapter()
                binding.list.layoutManager = LinearLayoutManager(this@IntruderViewActivity)
                binding.list.adapter = adapter
            } else {
                adapter?.notifyDataSetChanged()
            }

            binding.emptyView.visibility =
                if (items.isNotEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun showList() {
        showingFullImage = false
        binding.fullImage1.visibility = View.GONE
        binding.list.visibility = View.VISIBLE
    }

    fun setShowingFullImage(showing: Boolean) {
        showingFullImage = showing
    }

    override fun onResume() {
        super.onResume()
        // The argument is false only on the resume that follows an interstitial shown in onCreate,
        // and true on every other resume.
        setLockOnResume(!adShown)
        adShown = false
    }

    override fun onStart() {
        super.onStart()
        AdsHelper.loadBanner(binding.adViewContainer, this, true)
    }

    override fun onStop() {
        super.onStop()
        AdsHelper.releaseBanner(binding.adViewContainer)
    }

    /**
     * A back press while the full image is shown just returns to the list, and only a second press
     * goes to the base class.
     */
    override fun handleBackPressed() {
        if (showingFullImage) {
            showList()
            return
        }
        super.handleBackPressed()
    }

    private inner class IntruderAdapter : RecyclerView.Adapter<IntruderAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemIntruderBinding.inflate(layoutInflater, parent, false)
            return ViewHolder(binding)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            bindItem(holder, position)
        }

        internal inner class ViewHolder(binding: ItemIntruderBinding) : RecyclerView.ViewHolder(binding.root) {
            internal val binding: ItemIntruderBinding

            init {
                this.binding = binding
            }
        }

        fun bindItem(holder: ViewHolder, position: Int) {
            // The listeners capture this entry, so a click acts on the file bound at this
            // position.
            val item = items[position]

            this@IntruderViewActivity.loadCenterCropImage(
                item.imagepath,
                holder.binding.imageView
            )

            holder.binding.timeText.text = item.imagetime

            holder.binding.imageView.setOnClickListener { view ->
                showFullImage(
                    this@IntruderViewActivity,
                    item,
                    view
                )
            }
            holder.binding.deleteButton.setOnClickListener { view ->
                deleteIntruder(
                    item,
                    this@IntruderViewActivity,
                    view
                )
            }
        }

        private fun showFullImage(
            intruderViewActivity: IntruderViewActivity,
            item: IntruderItems,
            view: View
        ) {
            // This hides both the list and the count banner. showList later restores the list but
            // leaves the banner hidden.
            intruderViewActivity.setShowingFullImage(true)
            intruderViewActivity.binding.list.visibility = View.GONE
            intruderViewActivity.binding.countBanner.visibility = View.GONE
            intruderViewActivity.binding.fullImage1.visibility = View.VISIBLE
            val imageView = intruderViewActivity.binding.fullImage1

            intruderViewActivity.loadImageWithCallback(
                item.imagepath,
                imageView
            )
        }

        private fun deleteIntruder(
            item: IntruderItems,
            intruderViewActivity: IntruderViewActivity,
            view: View?
        ) {
            // The result of delete is not checked. The reload rebuilds the list from disk, so a
            // file that is still there stays in the list.
            File(item.imagepath).delete()
            intruderViewActivity.loadIntruders()
        }
    }
}
