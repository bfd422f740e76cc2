/*
 * Room access to SubmittingEval rows: caller-built filtered reads, a single lookup by task and
 * teacher, and insert, update and delete.
 */
package com.privenix.teacher.eval.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import com.privenix.teacher.domain.SubmittingEval

@Dao
interface SubmittingEvaluationDao {

    /**
     * Room maps each result row of the given SQL to SubmittingEval; that SQL is not checked at
     * compile time.
     */
    @RawQuery
    fun rawQuery(query: SupportSQLiteQuery): List<SubmittingEval>

    @Query(
        "SELECT * FROM SubmittingEval " +
                "WHERE taskId = :taskId AND teacherId = :uid LIMIT 1"
    )
    /**
     * Returns null when no row matches both taskId and teacher.
     */
    fun getEvaluation(taskId: Long, uid: Long): SubmittingEval?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(evaluation: SubmittingEval)

    /**
     * Update and delete find rows by the entity's primary key.
     */
    @Update
    fun update(vararg evaluation: SubmittingEval)

    @Delete
    fun deleteEvaluation(evaluation: SubmittingEval)
}
