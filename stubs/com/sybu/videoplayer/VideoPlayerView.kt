// Stand-in for the video player library's VideoPlayerView (com.sybu.videoplayer, not served):
// a FrameLayout holding a VideoView with simple controls (back, rotate, previous, play/pause,
// next), completion callback and vertical swipe reporting. Only the members the app uses.
package com.sybu.videoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.VideoView

class VideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val videoView = VideoView(context)
    private val backButton = button(android.R.drawable.ic_menu_revert)
    private val rotateButton = button(android.R.drawable.ic_menu_rotate)
    private val previousButton = button(android.R.drawable.ic_media_previous)
    private val playButton = button(android.R.drawable.ic_media_pause)
    private val nextButton = button(android.R.drawable.ic_media_next)
    private val topBar = LinearLayout(context)
    private val bottomBar = LinearLayout(context)
    private var swipeListener: SwipeListener? = null
    private var swiping = false
    private var resumePosition = 0
    private var hasVideo = false

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val show = bottomBar.visibility != View.VISIBLE
            bottomBar.visibility = if (show) View.VISIBLE else View.GONE
            topBar.visibility = bottomBar.visibility
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (Math.abs(dy) <= Math.abs(dx)) return false
            swiping = true
            if (e2.x < width / 2f) swipeListener?.onLeftSwipe(dy > 0) else swipeListener?.onRightSwipe(dy > 0)
            return true
        }
    })

    init {
        setBackgroundColor(0xFF000000.toInt())
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        topBar.addView(backButton)
        topBar.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        topBar.addView(rotateButton)
        addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        bottomBar.gravity = Gravity.CENTER
        listOf(previousButton, playButton, nextButton).forEach { bottomBar.addView(it) }
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        playButton.setOnClickListener {
            if (videoView.isPlaying) videoView.pause() else videoView.start()
            updatePlayIcon()
        }
    }

    private fun button(icon: Int) = ImageButton(context).apply {
        setImageResource(icon)
        setBackgroundColor(0)
    }

    private fun updatePlayIcon() {
        playButton.setImageResource(
            if (videoView.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
    }

    fun getNextButton(): ImageButton? = nextButton

    fun getPreviousButton(): ImageButton? = previousButton

    fun setSwipeListener(listener: SwipeListener) {
        swipeListener = listener
    }

    /** Loads the file at [path]; starts playing at once when [autoPlay]. */
    fun setVideo(path: String, autoPlay: Boolean) {
        hasVideo = true
        resumePosition = 0
        videoView.setVideoPath(path)
        if (autoPlay) videoView.start()
        updatePlayIcon()
    }

    fun onVideoCompleted(callback: () -> Unit) {
        videoView.setOnCompletionListener {
            updatePlayIcon()
            callback()
        }
    }

    fun onVideoBackClicked(callback: () -> Unit) {
        backButton.setOnClickListener { callback() }
    }

    fun onVideoRotateClicked(callback: () -> Unit) {
        rotateButton.setOnClickListener { callback() }
    }

    fun setEnableNext(enabled: Boolean) {
        nextButton.isEnabled = enabled
        nextButton.alpha = if (enabled) 1f else 0.4f
    }

    fun setEnablePrevious(enabled: Boolean) {
        previousButton.isEnabled = enabled
        previousButton.alpha = if (enabled) 1f else 0.4f
    }

    /** Continues the video where it stood when the screen was left. */
    fun onResume() {
        if (!hasVideo) return
        videoView.seekTo(resumePosition)
        videoView.start()
        updatePlayIcon()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != View.VISIBLE && hasVideo) {
            resumePosition = videoView.currentPosition
            videoView.pause()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        detector.onTouchEvent(ev)
        if ((ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) && swiping) {
            swiping = false
            swipeListener?.onSwipeEnded()
        }
        super.dispatchTouchEvent(ev)
        return true
    }
}
