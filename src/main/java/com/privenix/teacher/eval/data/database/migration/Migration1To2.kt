/*
 * Upgrades the local database from version 1 to 2 by dropping the SubmittingEvaluation table and
 * recreating it with the current column set, so rows stored before the upgrade are not kept.
 */
package com.privenix.teacher.eval.data.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration1To2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Dropping first lets the CREATE below build the table fresh; CREATE IF NOT EXISTS alone
        // would leave the old columns in place.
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
                `wholeScore` INTEGER NOT NULL, PRIMARY KEY(`taskId`, `teacherId`))
        """
        )
    }
}
