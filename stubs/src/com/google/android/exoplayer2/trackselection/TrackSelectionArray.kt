// Stand-in for ExoPlayer 2's TrackSelectionArray: the selected tracks of the current item.
package com.google.android.exoplayer2.trackselection

class TrackSelectionArray(val length: Int)
