/*
 * Checks the eval database under Robolectric. A bare version-1 file is written first, and the
 * app's factory opens and migrates it. Inserts, reads, an update, filtered lists, a mark-all and a
 * delete then run through the data source. Every database call runs on one worker thread and
 * blocks the test until it finishes. Records are addressed by teacher id, then task id.
 */
package com.privenix.teacher.eval.data.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.SubmittingStage
import com.privenix.teacher.domain.UserTypeFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

/**
 * The committed Room code (AppDatabase_Impl, SubmittingEvaluationDao_Impl) over the SubmittingEval
 * entity: a version-1 database is migrated to 5, and records go through EvalDbDataSource.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val worker = Executors.newSingleThreadExecutor()
    private var db: AppDatabase? = null

    // Room refuses database work on the main thread, which is the test thread here.
    private fun <T> offMain(block: () -> T): T = worker.submit(block).get()

    @After
    fun close() {
        // Runs after each test. db stays null if the test failed before opening the database.
        db?.close()
        worker.shutdown()
    }

    private fun eval(taskId: Long, teacherId: Long, userType: Int, submitTime: Long) = SubmittingEval(
        taskId = taskId, teacherId = teacherId, recordPiecePaths = "/nowhere/a.pcm;/nowhere/b.pcm",
        canvasData = "0.5,0.5,0.1,1,1200", demoData = null, recommended = true,
        isAdoptNewPhoto = false, classroomId = 7, userType = userType, submitTime = submitTime,
        photoUrl = "p", childName = "c", courseName = "co", lessonName = "l", wholeScore = 4,
        isWordsClear = false, giftInfo = "[]"
    )

    @Test
    fun version1DatabaseMigratesTo5AndStoresRecords() {
        // Writes the version-1 file at the app database's path, with only the key column. Opening
        // it afterwards therefore has to run every migration up to 5 rather than create the schema
        // afresh.
        app.getDatabasePath("com.privenix.teacher.eval").apply { parentFile!!.mkdirs() }.let {
            SQLiteDatabase.openOrCreateDatabase(it, null).use { v1 ->
                v1.execSQL("CREATE TABLE SubmittingEvaluation (taskId INTEGER NOT NULL PRIMARY KEY)")
                v1.version = 1
            }
        }
        val database = AppDatabaseFactory(app).create().also { db = it }
        val source = EvalDbDataSource(database, AppDatabaseDaoFactory(database).submittingEvaluationDao())

        offMain {
            source.insertSubmittingEvaluation(eval(1, 9, 1, 100))
            source.insertSubmittingEvaluation(eval(2, 9, 0, 200))
            source.insertSubmittingEvaluation(eval(3, 8, 1, 300))
        }
        // Teacher 9, task 1. A freshly inserted record starts at stage BEGIN, and the nullable
        // demoData and the booleans come back as stored.
        val stored = offMain { source.getSubmittingEvaluation(9, 1) }!!
        assertEquals(SubmittingStage.BEGIN, stored.stage)
        assertEquals(4, stored.wholeScore)
        assertTrue(stored.recommended)
        assertEquals(false, stored.isWordsClear)
        assertNull(stored.demoData)

        val updated = offMain {
            // The block edits the stored record, and the call returns the record as saved. A fresh
            // read then confirms that the new length was written.
            source.updateSubmittingEvaluation(9, 1) {
                stage = SubmittingStage.ENCODED
                fullRecordLength = 61000
            }
        }!!
        assertEquals(SubmittingStage.ENCODED, updated.stage)
        assertEquals(61000L, offMain { source.getSubmittingEvaluation(9, 1) }!!.fullRecordLength)

        val vipNewestFirst = offMain {
            source.getSubmittingEvaluations(9, OrderFilter.NEWEST_FIRST, DateFilter.ALL, UserTypeFilter.JUST_VIP, ClassroomFilter.ALL)
        }
        // Task 3 is VIP too but belongs to teacher 8, and task 2 has userType 0, so only task 1 is
        // left.
        assertEquals(listOf(1L), vipNewestFirst.map { it.taskId })
        val allOldestFirst = offMain {
            source.getSubmittingEvaluations(9, OrderFilter.OLDEST_FIRST, DateFilter.ALL, UserTypeFilter.ALL, ClassroomFilter.fromNonNullLong(7))
        }
        // Classroom 7 holds both of teacher 9's records, whose submitTimes are 100 and 200.
        assertEquals(listOf(1L, 2L), allOldestFirst.map { it.taskId })

        offMain { source.markAllEvaluationsAsFailed() }
        // The mark reaches records of every teacher, here teacher 8's task 3.
        assertTrue(offMain { source.getSubmittingEvaluation(8, 3) }!!.isFailed)

        offMain { source.deleteSubmittingEvaluation(9, 2) }
        // A deleted record reads back as null rather than throwing.
        assertNull(offMain { source.getSubmittingEvaluation(9, 2) })
    }
}
