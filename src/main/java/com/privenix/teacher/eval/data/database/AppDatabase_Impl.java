/*
 * Builds the Room database that holds one table, SubmittingEval, whose rows are keyed by the pair
 * of task id and teacher id. createOpenHelper hands a RoomOpenHelper delegate to the configured
 * SQLite helper factory. The delegate creates or drops the table, records the schema identity hash
 * and, after a migration, checks the live table against the expected column layout. When the
 * database opens, the delegate stores the handle and starts the invalidation tracker, which
 * watches only SubmittingEval. The DAO is created on first request and then reused for this
 * database instance.
 */
package com.privenix.teacher.eval.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.privenix.teacher.eval.data.database.dao.SubmittingEvaluationDao;
import com.privenix.teacher.eval.data.database.dao.SubmittingEvaluationDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Marked volatile so the unlocked null check in submittingEvaluationDao sees a fully built DAO
   * published by another thread.
   */
  private volatile SubmittingEvaluationDao _submittingEvaluationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 5 passed to the delegate is the schema version, which Room compares with the version on
    // disk to decide whether to create the tables or run migrations.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Both ids are NOT NULL and together form the composite primary key, so inserting the same
        // taskId and teacherId pair twice hits the key constraint. Only demoData, giftInfo and
        // sectionsDividers may hold NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SubmittingEval` (`taskId` INTEGER NOT NULL, `teacherId` INTEGER NOT NULL, `stage` INTEGER NOT NULL, `isFailed` INTEGER NOT NULL, `recordPiecePaths` TEXT NOT NULL, `canvasData` TEXT NOT NULL, `demoData` TEXT, `recommended` INTEGER NOT NULL, `fullRecordPath` TEXT NOT NULL, `fullRecordLength` INTEGER NOT NULL, `fullRecordOssUrl` TEXT NOT NULL, `isAdoptNewPhoto` INTEGER NOT NULL, `classroomId` INTEGER NOT NULL, `userType` INTEGER NOT NULL, `submitTime` INTEGER NOT NULL, `photoUrl` TEXT NOT NULL, `childName` TEXT NOT NULL, `courseName` TEXT NOT NULL, `lessonName` TEXT NOT NULL, `wholeScore` INTEGER NOT NULL, `isWordsClear` INTEGER NOT NULL, `giftInfo` TEXT, `sectionsDividers` TEXT, PRIMARY KEY(`taskId`, `teacherId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // RoomOpenHelper reads back the identity hash stored in this row on later opens and
        // compares it with the hashes passed at the end of the delegate.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1ca29869bf0c228a8b0998d7574ca75c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only SubmittingEval is dropped here; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `SubmittingEval`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks are optional, so a database built without any skips the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle must be stored before the tracker is set up and before user callbacks run,
        // because both may run queries through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's full-text-search sync triggers before migrations run. This schema
        // declares no FTS tables, so the call finds nothing to drop here.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The map is sized for the 23 columns the table declares.
        final HashMap<String, TableInfo.Column> _columnsSubmittingEval = new HashMap<String, TableInfo.Column>(23);
        // The last argument is the column's position in the primary key: taskId is 1 and teacherId
        // is 2, and every other column is 0 because it is not part of the key.
        _columnsSubmittingEval.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 1));
        _columnsSubmittingEval.put("teacherId", new TableInfo.Column("teacherId", "INTEGER", true, 2));
        _columnsSubmittingEval.put("stage", new TableInfo.Column("stage", "INTEGER", true, 0));
        _columnsSubmittingEval.put("isFailed", new TableInfo.Column("isFailed", "INTEGER", true, 0));
        _columnsSubmittingEval.put("recordPiecePaths", new TableInfo.Column("recordPiecePaths", "TEXT", true, 0));
        _columnsSubmittingEval.put("canvasData", new TableInfo.Column("canvasData", "TEXT", true, 0));
        _columnsSubmittingEval.put("demoData", new TableInfo.Column("demoData", "TEXT", false, 0));
        _columnsSubmittingEval.put("recommended", new TableInfo.Column("recommended", "INTEGER", true, 0));
        _columnsSubmittingEval.put("fullRecordPath", new TableInfo.Column("fullRecordPath", "TEXT", true, 0));
        _columnsSubmittingEval.put("fullRecordLength", new TableInfo.Column("fullRecordLength", "INTEGER", true, 0));
        _columnsSubmittingEval.put("fullRecordOssUrl", new TableInfo.Column("fullRecordOssUrl", "TEXT", true, 0));
        _columnsSubmittingEval.put("isAdoptNewPhoto", new TableInfo.Column("isAdoptNewPhoto", "INTEGER", true, 0));
        _columnsSubmittingEval.put("classroomId", new TableInfo.Column("classroomId", "INTEGER", true, 0));
        _columnsSubmittingEval.put("userType", new TableInfo.Column("userType", "INTEGER", true, 0));
        _columnsSubmittingEval.put("submitTime", new TableInfo.Column("submitTime", "INTEGER", true, 0));
        _columnsSubmittingEval.put("photoUrl", new TableInfo.Column("photoUrl", "TEXT", true, 0));
        _columnsSubmittingEval.put("childName", new TableInfo.Column("childName", "TEXT", true, 0));
        _columnsSubmittingEval.put("courseName", new TableInfo.Column("courseName", "TEXT", true, 0));
        _columnsSubmittingEval.put("lessonName", new TableInfo.Column("lessonName", "TEXT", true, 0));
        _columnsSubmittingEval.put("wholeScore", new TableInfo.Column("wholeScore", "INTEGER", true, 0));
        _columnsSubmittingEval.put("isWordsClear", new TableInfo.Column("isWordsClear", "INTEGER", true, 0));
        _columnsSubmittingEval.put("giftInfo", new TableInfo.Column("giftInfo", "TEXT", false, 0));
        _columnsSubmittingEval.put("sectionsDividers", new TableInfo.Column("sectionsDividers", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubmittingEval = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubmittingEval = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubmittingEval = new TableInfo("SubmittingEval", _columnsSubmittingEval, _foreignKeysSubmittingEval, _indicesSubmittingEval);
        final TableInfo _existingSubmittingEval = TableInfo.read(_db, "SubmittingEval");
        // A migration that leaves out a column or changes its type, nullability or key position
        // makes the two TableInfo values unequal. Opening the database then fails with this
        // exception, which prints the expected and found schemas.
        if (!_infoSubmittingEval.equals(_existingSubmittingEval)) {
          throw new IllegalStateException("Migration didn't properly handle SubmittingEval(com.privenix.teacher.domain.SubmittingEval).\n"
                  + " Expected:\n" + _infoSubmittingEval + "\n"
                  + " Found:\n" + _existingSubmittingEval);
        }
      }

      // Nothing needs to run after a migration has been validated.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "1ca29869bf0c228a8b0998d7574ca75c", "855e13708a1a36623bd134149e39f204");
    // Reuses the context and file name from the Room configuration and routes open, create and
    // upgrade events through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // SubmittingEval is the only table reported to observers. The empty maps mean there are no FTS
    // shadow tables and no views to link back to base tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SubmittingEval");
  }

  @Override
  public SubmittingEvaluationDao submittingEvaluationDao() {
    // Fast path: once the DAO exists, callers skip the lock.
    if (_submittingEvaluationDao != null) {
      return _submittingEvaluationDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing past the first check still create
        // just one DAO.
        if(_submittingEvaluationDao == null) {
          _submittingEvaluationDao = new SubmittingEvaluationDao_Impl(this);
        }
        return _submittingEvaluationDao;
      }
    }
  }
}
