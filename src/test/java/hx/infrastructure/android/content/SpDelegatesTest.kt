/*
 * Checks two kinds of SharedPreferences-backed property delegates against one preferences file
 * from the Robolectric application. One kind writes each assignment straight through; the other
 * queues its changes and applies them only when commit is called.
 */
package hx.infrastructure.android.content

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Queue

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpDelegatesTest {
    private val sp: SharedPreferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("test", Context.MODE_PRIVATE)

    private inner class Immediate : SharedPreferencesHolder {
        override val sp = this@SpDelegatesTest.sp
        // No key is given here, so the delegate stores under the property name; the test reads it
        // back as "count". Its default of 3 is what reads give while that key is absent.
        var count by SharedPreferencesHolderProperty.Int(default = 3)
        var name by SharedPreferencesHolderProperty.String("stored_name")
    }

    private inner class Transactional : TransactionalSpHolder {
        override val sp = this@SpDelegatesTest.sp
        override val modifyList = ThreadLocal<Queue<(SharedPreferences.Editor) -> Unit>>()
        var key by TransactionalSpProperty.String()
        var gid by TransactionalSpProperty.Long()
    }

    @Test
    fun immediateDelegatesWriteUnderTheirKeyAtOnce() {
        val holder = Immediate()
        assertEquals(3, holder.count)
        holder.count = 5
        holder.name = "n"
        assertEquals(5, sp.getInt("count", 0))
        assertEquals("n", sp.getString("stored_name", null))
    }

    @Test
    fun transactionalDelegatesWriteOnlyOnCommit() {
        val holder = Transactional()
        holder.key = "k"
        holder.gid = 1
        holder.gid = 2
        // Before commit the queued writes are not visible, and the String delegate still reads its
        // default. The two gid assignments are applied in order on commit, which leaves 2.
        assertEquals("", holder.key)
        holder.commit()
        assertEquals("k", holder.key)
        assertEquals(2L, holder.gid)
    }
}
