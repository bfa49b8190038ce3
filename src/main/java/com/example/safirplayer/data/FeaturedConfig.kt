package com.example.safirplayer.data

/** Live channels the dashboard previews when the user has no favourites. */
object FeaturedConfig {
    /**
     * Panel stream ids, Ints like LiveStream.streamId.
     */
    val FEATURED_CHANNEL_IDS = listOf(1001, 1002, 1003)
}
