/*
 * Hands callers the evaluation DAO of an already built AppDatabase, so they need not hold the
 * database.
 */
package com.privenix.teacher.eval.data.database

import com.privenix.teacher.eval.data.database.dao.SubmittingEvaluationDao

class AppDatabaseDaoFactory(
    private val database: AppDatabase
) {

    fun submittingEvaluationDao(): SubmittingEvaluationDao {
        return database.submittingEvaluationDao()
    }
}
