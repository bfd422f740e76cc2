/*
 * Upgrades version 4 to 5 by dropping SubmittingEval and recreating it with an extra isWordsClear
 * column, discarding any rows saved under version 4.
 */
package com.privenix.teacher.eval.data.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration4To5 : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SubmittingEval is dropped here because Migration3To4 renamed the table. The new
        // isWordsClear column is INTEGER NOT NULL with no default, which works only because the
        // table is recreated empty; in SQLite, adding such a column to a filled table with ALTER
        // TABLE would need a default.
        database.execSQL("DROP TABLE SubmittingEval")
        //将数据类同步到数据库
        database.execSQL(
                """
            CREATE TABLE IF NOT EXISTS `SubmittingEval`
            (`taskId` INTEGER NOT NULL, `teacherId` INTEGER NOT NULL,`stage` INTEGER NOT NULL,
            `isFailed` INTEGER NOT NULL, `recordPiecePaths` TEXT NOT NULL, `canvasData` TEXT NOT NULL,
             `demoData` TEXT, `recommended` INTEGER NOT NULL, `fullRecordPath` TEXT NOT NULL,
              `fullRecordLength` INTEGER NOT NULL, `fullRecordOssUrl` TEXT NOT NULL,
              `isAdoptNewPhoto` INTEGER NOT NULL, `classroomId` INTEGER NOT NULL,
               `userType` INTEGER NOT NULL, `submitTime` INTEGER NOT NULL, `photoUrl` TEXT NOT NULL,
               `childName` TEXT NOT NULL, `courseName` TEXT NOT NULL, `lessonName` TEXT NOT NULL,
                `wholeScore` INTEGER NOT NULL, `isWordsClear` INTEGER NOT NULL,
                `giftInfo` TEXT, `sectionsDividers` TEXT,
                PRIMARY KEY(`taskId`, `teacherId`))
        """
        )
    }
}
