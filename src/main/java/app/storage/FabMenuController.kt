/*
 * Wires the FAB menu views once at construction and keeps one expanded flag in step with the
 * options' visibility and the main button's rotation.
 */
package app.storage

import android.view.View
import kk.gallery.R

/**
 * The gallery's FAB menu (layout fab_menu): the main button opens and closes the options; an
 * option closes the menu and hands its view id to onAction (idfolder / idvideo: default photo or
 * video album, idaddimage: new folder, idcaptureimage: camera capture).
 */
class FabMenuController(root: View, private val onAction: (Int) -> Unit) {
    /**
     * !! fails at construction if the layout lacks any of these ids.
     */
    private val mainFab: View = root.findViewById(R.id.fab_menu_main)!!
    private val options: List<View> = listOf(R.id.idfolder, R.id.idvideo, R.id.idaddimage, R.id.idcaptureimage)
        .map { root.findViewById<View>(it)!! }
    private var expanded = false

    init {
        mainFab.setOnClickListener { if (expanded) hideMenu() else showMenu() }
        // The menu closes before onAction runs, so it is already collapsed when the action opens a
        // screen or dialog.
        options.forEach { option -> option.setOnClickListener { hideMenu(); onAction(option.id) } }
        // Starts collapsed whatever visibility the layout declares.
        hideMenu()
    }

    fun isExpanded(): Boolean = expanded

    fun showMenu() = setExpanded(true)

    fun hideMenu() = setExpanded(false)

    private fun setExpanded(value: Boolean) {
        expanded = value
        options.forEach { it.visibility = if (value) View.VISIBLE else View.GONE }
        mainFab.animate().rotation(if (value) 45f else 0f).setDuration(150).start()
    }
}
