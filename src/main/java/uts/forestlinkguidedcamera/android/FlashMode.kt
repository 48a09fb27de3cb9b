/*
 * Three flash settings with display labels; next() cycles auto, off, on, then back to auto.
 */
package uts.forestlinkguidedcamera.android

internal enum class FlashMode(val label: String) {
    AUTO("Flash Auto"),
    OFF("Flash Off"),
    ON("Flash On");

    fun next(): FlashMode {
        return when (this) {
            AUTO -> OFF
            OFF -> ON
            ON -> AUTO
        }
    }
}
