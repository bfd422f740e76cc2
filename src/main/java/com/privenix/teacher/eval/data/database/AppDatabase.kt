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
}
