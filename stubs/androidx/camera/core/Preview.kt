// Stand-in for CameraX (not served by any registry reachable here): the preview use case of the stand-in
// camera, which has no frames to show.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    /** Where preview frames would go. */
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {
    }

    class Builder {
        fun build() = Preview()
    }
}
