package com.privenix.teacher.eval.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.eval.data.database.dao.SubmittingEvaluationDao

/**
 * Bumping the version needs a matching Migration registered in AppDatabaseFactory, or opening an
 * older database fails.
 */
@Database(
    entities = [SubmittingEval::class],
    version = 5
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun submittingEvaluationDao(): SubmittingEvaluationDao

    /**
     * The committed AppDatabase_Impl does not implement this RoomDatabase member, so it is written
     * here as Room generates it: empties SubmittingEval.
     */
    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `SubmittingEval`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }
}
