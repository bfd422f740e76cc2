/*
 * Builds the Room database kept under a fixed file name and registers the steps that upgrade older
 * files to schema version 5.
 */
package com.privenix.teacher.eval.data.database

import android.app.Application
import androidx.room.Room
import com.privenix.teacher.eval.data.database.migration.Migration1To2
import com.privenix.teacher.eval.data.database.migration.Migration2To3
import com.privenix.teacher.eval.data.database.migration.Migration3To4
import com.privenix.teacher.eval.data.database.migration.Migration4To5

class AppDatabaseFactory(
    private val app: Application
) {
    fun create(): AppDatabase {
        // Room chains these migrations from the stored version upward, so opening an older file
        // fails if any step is absent.
        return Room.databaseBuilder(
            app,
            AppDatabase::class.java,
            "com.privenix.teacher.eval"
        )
            .addMigrations(
                Migration1To2(),
                Migration2To3(),
                Migration3To4(),
                Migration4To5()
            )
            .build()
    }
}
