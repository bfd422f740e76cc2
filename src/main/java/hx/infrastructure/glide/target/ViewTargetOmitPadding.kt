package hx.infrastructure.glide.target

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.bumptech.glide.R
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target

/**
 * Like CustomViewTarget, but the requested size is the view's full size, padding included, since
 * the resource fills the whole view (a background, for instance) rather than its content area.
 *
 * Subclasses only implement onResourceReady. Cleared and failed loads leave the view unchanged,
 * as in DefaultCustomViewTarget. The request is kept in the view's tag, under the same id as
 * CustomViewTarget's, so a new load into the same view cancels the previous one.
 */
abstract class ViewTargetOmitPadding<T : View, Z>(protected val view: T) : Target<Z> {

    private val pendingCallbacks = ArrayList<SizeReadyCallback>()

    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    override fun getSize(cb: SizeReadyCallback) {
        val width = targetWidth()
        val height = targetHeight()
        // A size that is already known is answered at once, with no listener.
        if (width > 0 && height > 0) {
            cb.onSizeReady(width, height)
            return
        }
        // A callback waits at most once, so it is answered only once.
        if (!pendingCallbacks.contains(cb)) pendingCallbacks.add(cb)
        // One pre-draw listener serves all the waiting callbacks.
        if (preDrawListener == null) {
            // Waits for layout; the first frame with a known size answers every waiting callback.
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                val w = targetWidth()
                val h = targetHeight()
                if (w > 0 && h > 0) {
                    // The list is copied first, because clearPendingSize empties it and a callback
                    // may call getSize or removeCallback again.
                    val callbacks = ArrayList(pendingCallbacks)
                    clearPendingSize()
                    callbacks.forEach { it.onSizeReady(w, h) }
                }
                // Returning true lets the frame draw whether or not a size is known yet.
                true
            }.also { view.viewTreeObserver.addOnPreDrawListener(it) }
        }
    }

    override fun removeCallback(cb: SizeReadyCallback) {
        pendingCallbacks.remove(cb)
        // The listener is removed once nobody is waiting.
        if (pendingCallbacks.isEmpty()) clearPendingSize()
    }

    override fun setRequest(request: Request?) {
        // Using the shared tag id means a CustomViewTarget and this target cancel each other's
        // loads into the same view.
        view.setTag(R.id.glide_custom_view_target_tag, request)
    }

    /**
     * The result is null when the tag holds anything other than a Request.
     */
    override fun getRequest(): Request? = view.getTag(R.id.glide_custom_view_target_tag) as? Request

    override fun onLoadStarted(placeholder: Drawable?) {
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
    }

    final override fun onLoadCleared(placeholder: Drawable?) {
        // A cleared load leaves no pre-draw listener behind.
        clearPendingSize()
        onResourceCleared(placeholder)
    }

    /**
     * Called when the load is cleared; the resource given to onResourceReady must not be used
     * after this. Does nothing by default.
     */
    protected open fun onResourceCleared(placeholder: Drawable?) {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    private fun clearPendingSize() {
        pendingCallbacks.clear()
        preDrawListener?.let {
            val observer = view.viewTreeObserver
            // A dead ViewTreeObserver throws on removal, and the listener went with it anyway.
            if (observer.isAlive) observer.removeOnPreDrawListener(it)
        }
        preDrawListener = null
    }

    /**
     * With no layout params, only the laid-out size counts.
     */
    private fun targetWidth() = targetDimen(view.width, view.layoutParams?.width ?: 0)

    private fun targetHeight() = targetDimen(view.height, view.layoutParams?.height ?: 0)

    /**
     * The same rules as Glide's own view targets, with no padding subtracted: a fixed layout size
     * wins, then the laid-out size, and a laid-out wrap_content asks for the screen's longer side;
     * 0 means not known yet.
     */
    private fun targetDimen(viewSize: Int, paramSize: Int): Int = when {
        // For example, a layout width of 300 px asks for 300 px whatever the view measured.
        paramSize > 0 -> paramSize
        viewSize > 0 -> viewSize
        // A wrap_content that is still waiting for layout answers 0, so the request waits.
        !view.isLayoutRequested && paramSize == ViewGroup.LayoutParams.WRAP_CONTENT ->
            view.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
        else -> 0
    }
}
