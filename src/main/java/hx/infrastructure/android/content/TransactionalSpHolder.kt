/*
 * Applies this thread's queued preference edits through one editor and writes them all with a
 * single commit.
 */
package hx.infrastructure.android.content

import android.content.SharedPreferences
import java.util.Queue

interface TransactionalSpHolder {
    val sp: SharedPreferences
    val modifyList: ThreadLocal<Queue<(SharedPreferences.Editor) -> Unit>>

    fun commit() {
        sp.edit().let { editor ->
            modifyList.get()?.let {
                while (it.isNotEmpty()) {
                    it.poll().invoke(editor)
                }
            }
            // Clears this thread's queue so the next set starts a new batch.
            modifyList.remove()
            editor.commit()
        }
    }
}
