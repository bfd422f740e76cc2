/*
 * Reads and writes submitted evaluations through the DAO, building filtered list queries as raw
 * SQL with bound arguments. Steps that look a row up and then change it run inside one Room
 * transaction. Deleting an evaluation also deletes its recorded files from disk.
 */
package com.privenix.teacher.eval.data.database

import androidx.sqlite.db.SimpleSQLiteQuery
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.eval.data.database.dao.SubmittingEvaluationDao
import java.io.File

class EvalDbDataSource(
    private val roomDatabase: AppDatabase,
    private val evaluationDao: SubmittingEvaluationDao
) {

    fun getSubmittingEvaluations(
        teacherId: Long,
        orderFilter: OrderFilter,
        dateFilter: DateFilter,
        userType: UserTypeFilter,
        classroomId: ClassroomFilter
    ): List<SubmittingEval> {
        // TODO: 这种数据库查询可以单独拆分方法
        val args = mutableListOf<String?>(teacherId.toString())
        // Each optional clause appends its value to args in the same order as its placeholder, so
        // clauses and args must stay in step; the ORDER BY part takes no argument.
        val query = """
                    SELECT * FROM SubmittingEval
                    WHERE teacherId = ?
                """ + (if (dateFilter.isToday()) {
            // BETWEEN includes both ends, so a submission stamped exactly at the next midnight
            // also counts as today.
            args += getTodayBeginning().toString()
            args += getTodayEnding().toString()
            " AND submitTime BETWEEN ? AND ? "
        } else {
            ""
        }) + (if (userType in arrayOf(UserTypeFilter.Cont.JUST_VIP, UserTypeFilter.Cont.JUST_EXP)) {
            // Only the two single-type filters narrow the query; any other userType keeps all
            // types.
            args += userType.toNonNullInt().toString()
            " AND userType = ? "
        } else {
            ""
        }) + (if (classroomId != ClassroomFilter.ALL) {
            args += classroomId.toNonNullLong().toString()
            " AND classroomId = ? "
        } else {
            ""
        }) + " ORDER BY submitTime " + (if (orderFilter.isDesc()) "DESC" else "ASC")

        return evaluationDao.rawQuery(
            SimpleSQLiteQuery(query, args.filterNotNull().toTypedArray())
        )
    }

    /**
     * The DAO takes taskId first, so the arguments go in the reverse of this method's order.
     */
    fun getSubmittingEvaluation(uid: Long, taskId: Long): SubmittingEval? {
        return evaluationDao.getEvaluation(taskId, uid)
    }

    fun insertSubmittingEvaluation(evaluation: SubmittingEval) {
        evaluationDao.insert(evaluation)
    }

    fun updateSubmittingEvaluation(
        uid: Long,
        taskId: Long,
        updateValue: SubmittingEval.() -> Unit
    ): SubmittingEval? {
        var result: SubmittingEval? = null
        // Read, change and write share one transaction; if no row matches, nothing is written and
        // null is returned.
        transact {
            evaluationDao.getEvaluation(taskId, uid)?.apply {
                updateValue()
                evaluationDao.update(this)
                result = this
            }
        }
        return result
    }

    fun deleteSubmittingEvaluation(uid: Long, taskId: Long) {
        transact {
            evaluationDao.getEvaluation(taskId, uid)?.apply {
                evaluationDao.deleteEvaluation(this)
                // Paths are stored joined by semicolons; a file that fails to delete is ignored
                // and does not undo the row deletion.
                recordPiecePaths.split(";").map { File(it) }.forEach { it.delete() }
                File(fullRecordPath).delete()
            }
        }
    }

    /**
     * Flags every row, for all teachers, as failed.
     */
    fun markAllEvaluationsAsFailed() {
        evaluationDao.rawQuery(
            SimpleSQLiteQuery(
                """
            UPDATE SubmittingEval
            SET isFailed = 1
        """,
                emptyArray()
            )
        )
    }

    private fun transact(action: SubmittingEvaluationDao.() -> Unit) {
        roomDatabase.runInTransaction {
            evaluationDao.action()
        }
    }
}
