package hx.infrastructure.android.app

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

/**
 * A bottom sheet: the window sits at the bottom of the screen, spans its full width and is as tall
 * as its content.
 */
class BottomDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * The layout is applied here rather than in the constructor, because a floating window resets
     * its size to wrap_content when the content view is installed, and onStart runs after that,
     * just before the window is added.
     */
    override fun onStart() {
        super.onStart()
        window?.apply {
            // This clears the padding that the window background puts on the decor view, so the
            // sheet reaches both screen edges.
            decorView.setPadding(0, 0, 0, 0)
            setGravity(Gravity.BOTTOM)
            // The width fills the screen and the height follows the content.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
