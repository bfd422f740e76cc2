/*
 * Moves the database from version 2 to 3 the same way as the previous step, dropping
 * SubmittingEvaluation and recreating it, so earlier rows are discarded.
 */
package com.privenix.teacher.eval.data.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration2To3 : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // The recreated table differs from version 2 only by a nullable giftInfo TEXT column;
        // taskId and teacherId together stay the primary key, so there is one row per task and
        // teacher pair.
        database.execSQL("DROP TABLE SubmittingEvaluation")
        //将数据类同步到数据库
        database.execSQL(
                """
            CREATE TABLE IF NOT EXISTS `SubmittingEvaluation`
            (`taskId` INTEGER NOT NULL, `teacherId` INTEGER NOT NULL,`stage` INTEGER NOT NULL,
            `isFailed` INTEGER NOT NULL, `recordPiecePaths` TEXT NOT NULL, `canvasData` TEXT NOT NULL,
             `demoData` TEXT, `recommended` INTEGER NOT NULL, `fullRecordPath` TEXT NOT NULL,
              `fullRecordLength` INTEGER NOT NULL, `fullRecordOssUrl` TEXT NOT NULL,
              `isAdoptNewPhoto` INTEGER NOT NULL, `classroomId` INTEGER NOT NULL,
               `userType` INTEGER NOT NULL, `submitTime` INTEGER NOT NULL, `photoUrl` TEXT NOT NULL,
               `childName` TEXT NOT NULL, `courseName` TEXT NOT NULL, `lessonName` TEXT NOT NULL,
                `wholeScore` INTEGER NOT NULL, `giftInfo` TEXT, PRIMARY KEY(`taskId`, `teacherId`))
        """
        )
    }
}
