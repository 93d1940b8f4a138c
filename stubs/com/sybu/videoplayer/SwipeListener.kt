// Stand-in for the video player library's SwipeListener (com.sybu.videoplayer, not served):
// vertical swipes on the left / right half of VideoPlayerView; `swiped` is true when moving up.
package com.sybu.videoplayer

interface SwipeListener {
    fun onLeftSwipe(swiped: Boolean)
    fun onRightSwipe(swiped: Boolean)
    fun onSwipeEnded()
}
