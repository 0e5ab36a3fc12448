package net.welvito.locationsharer.api

/**
 * Live sessions both ways: those where I share with others, and those where others share with me.
 */
data class SharingResponse(
    val sharing_with: List<SharingSessionItem>,
    val shared_with_me: List<SharingSessionItem>
)
