/*
 * Upgrades version 3 to 4 by dropping SubmittingEvaluation and creating its successor under the
 * name SubmittingEval, so the table is renamed and its old rows are lost.
 */
package com.privenix.teacher.eval.data.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration3To4 : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Only the old name is dropped here. The new table adds a nullable sectionsDividers
        // column, and any later migration must refer to SubmittingEval, not the old name.
        database.execSQL("DROP TABLE SubmittingEvaluation")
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
                `wholeScore` INTEGER NOT NULL, `giftInfo` TEXT, `sectionsDividers` TEXT,
                PRIMARY KEY(`taskId`, `teacherId`))
        """
        )
    }
}
