// Stand-in for CameraX (not served by any registry reachable here): resolution choice; the stand-in
// camera has one fixed frame size.
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionSelector private constructor() {
    class Builder {
        fun setResolutionStrategy(resolutionStrategy: ResolutionStrategy) = this
        fun build() = ResolutionSelector()
    }
}

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2
    }
}
