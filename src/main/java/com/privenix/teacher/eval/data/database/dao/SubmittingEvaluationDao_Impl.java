/*
 * Stores, updates, deletes and reads SubmittingEval rows in an SQLite table through Room, matching
 * rows on the pair taskId and teacherId. The constructor builds three statement adapters on one
 * shared RoomDatabase, and each binds entity fields to numbered parameters. Each write method
 * wraps its adapter call in a transaction, so an exception rolls the write back. getEvaluation
 * runs a fixed one-row query and maps every column strictly, while rawQuery runs a query from the
 * caller and maps rows through a lenient converter that skips absent columns. Booleans are stored
 * as 1 or 0 and null strings as SQL NULL, and both read paths reverse that mapping.
 */
package com.privenix.teacher.eval.data.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.privenix.teacher.domain.SubmittingEval;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter fields are declared with raw types, which is what the unchecked suppression covers.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SubmittingEvaluationDao_Impl implements SubmittingEvaluationDao {
  // Shared by all three adapters and by every method: writes begin and end transactions on it, and
  // reads run their cursors against it.
  private final RoomDatabase __db;

  // Prepares the INSERT text from createQuery and fills it through bind for each entity passed to
  // insert.
  private final EntityInsertionAdapter __insertionAdapterOfSubmittingEval;

  // Uses only the two key columns of the entity it is given; every other field is ignored when
  // deleting.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSubmittingEval;

  // Rewrites all 23 columns of the row whose key matches the entity, so fields left unset on the
  // entity are written over the stored values.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSubmittingEval;

  // Only builds the adapters; nothing is read or written until one of the DAO methods runs.
  public SubmittingEvaluationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubmittingEval = new EntityInsertionAdapter<SubmittingEval>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes parameter numbers 1 to 23 in bind below. OR ABORT makes a
        // constraint violation, such as a duplicate key where the table declares one, throw;
        // insert's transaction then ends without being marked successful.
        return "INSERT OR ABORT INTO `SubmittingEval`(`taskId`,`teacherId`,`stage`,`isFailed`,`recordPiecePaths`,`canvasData`,`demoData`,`recommended`,`fullRecordPath`,`fullRecordLength`,`fullRecordOssUrl`,`isAdoptNewPhoto`,`classroomId`,`userType`,`submitTime`,`photoUrl`,`childName`,`courseName`,`lessonName`,`wholeScore`,`isWordsClear`,`giftInfo`,`sectionsDividers`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubmittingEval value) {
        // Parameter numbers start at 1 and must follow the column list in createQuery. Adding a
        // column means changing this list, this bind, the update adapter and both read paths
        // together.
        stmt.bindLong(1, value.getTaskId());
        stmt.bindLong(2, value.getTeacherId());
        // stage is read straight from a field rather than through a getter, and the read paths
        // write it back the same way.
        stmt.bindLong(3, value.stage);
        // A true value is stored as 1 and false as 0; both read paths turn any nonzero value back
        // into true.
        stmt.bindLong(4, value.isFailed() ? 1L : 0L);
        // SQLite binding rejects a null string, so each nullable string column is bound as SQL
        // NULL instead. Reads then give back null through Cursor.getString.
        if (value.getRecordPiecePaths() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getRecordPiecePaths());
        }
        if (value.getCanvasData() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCanvasData());
        }
        if (value.getDemoData() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDemoData());
        }
        stmt.bindLong(8, value.getRecommended() ? 1L : 0L);
        if (value.getFullRecordPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFullRecordPath());
        }
        // Bound as a plain long with no null branch, so this column always receives a number.
        stmt.bindLong(10, value.getFullRecordLength());
        if (value.getFullRecordOssUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFullRecordOssUrl());
        }
        stmt.bindLong(12, value.isAdoptNewPhoto() ? 1L : 0L);
        stmt.bindLong(13, value.getClassroomId());
        stmt.bindLong(14, value.getUserType());
        stmt.bindLong(15, value.getSubmitTime());
        if (value.getPhotoUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPhotoUrl());
        }
        if (value.getChildName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getChildName());
        }
        if (value.getCourseName() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCourseName());
        }
        if (value.getLessonName() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getLessonName());
        }
        // Like stage, wholeScore goes through the field directly; both read paths fill it with
        // getInt.
        stmt.bindLong(20, value.wholeScore);
        stmt.bindLong(21, value.isWordsClear() ? 1L : 0L);
        if (value.getGiftInfo() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getGiftInfo());
        }
        if (value.getSectionsDividers() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getSectionsDividers());
        }
      }
    };
    this.__deletionAdapterOfSubmittingEval = new EntityDeletionOrUpdateAdapter<SubmittingEval>(__db) {
      @Override
      public String createQuery() {
        // When no row matches the key pair, no row is deleted and no error is raised; the count of
        // deleted rows is not used by deleteEvaluation.
        return "DELETE FROM `SubmittingEval` WHERE `taskId` = ? AND `teacherId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubmittingEval value) {
        stmt.bindLong(1, value.getTaskId());
        stmt.bindLong(2, value.getTeacherId());
      }
    };
    this.__updateAdapterOfSubmittingEval = new EntityDeletionOrUpdateAdapter<SubmittingEval>(__db) {
      @Override
      public String createQuery() {
        // The key columns are also set, but their values come from the same entity as the WHERE
        // values, so the matched row keeps its key.
        return "UPDATE OR ABORT `SubmittingEval` SET `taskId` = ?,`teacherId` = ?,`stage` = ?,`isFailed` = ?,`recordPiecePaths` = ?,`canvasData` = ?,`demoData` = ?,`recommended` = ?,`fullRecordPath` = ?,`fullRecordLength` = ?,`fullRecordOssUrl` = ?,`isAdoptNewPhoto` = ?,`classroomId` = ?,`userType` = ?,`submitTime` = ?,`photoUrl` = ?,`childName` = ?,`courseName` = ?,`lessonName` = ?,`wholeScore` = ?,`isWordsClear` = ?,`giftInfo` = ?,`sectionsDividers` = ? WHERE `taskId` = ? AND `teacherId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubmittingEval value) {
        // Numbers 1 to 23 match the SET list and follow the same order and null rules as the
        // insert binding.
        stmt.bindLong(1, value.getTaskId());
        stmt.bindLong(2, value.getTeacherId());
        stmt.bindLong(3, value.stage);
        stmt.bindLong(4, value.isFailed() ? 1L : 0L);
        if (value.getRecordPiecePaths() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getRecordPiecePaths());
        }
        if (value.getCanvasData() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCanvasData());
        }
        if (value.getDemoData() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDemoData());
        }
        stmt.bindLong(8, value.getRecommended() ? 1L : 0L);
        if (value.getFullRecordPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFullRecordPath());
        }
        stmt.bindLong(10, value.getFullRecordLength());
        if (value.getFullRecordOssUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFullRecordOssUrl());
        }
        stmt.bindLong(12, value.isAdoptNewPhoto() ? 1L : 0L);
        stmt.bindLong(13, value.getClassroomId());
        stmt.bindLong(14, value.getUserType());
        stmt.bindLong(15, value.getSubmitTime());
        if (value.getPhotoUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPhotoUrl());
        }
        if (value.getChildName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getChildName());
        }
        if (value.getCourseName() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCourseName());
        }
        if (value.getLessonName() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getLessonName());
        }
        stmt.bindLong(20, value.wholeScore);
        stmt.bindLong(21, value.isWordsClear() ? 1L : 0L);
        if (value.getGiftInfo() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getGiftInfo());
        }
        if (value.getSectionsDividers() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getSectionsDividers());
        }
        // Numbers 24 and 25 fill the WHERE clause. An entity with taskId 7 and teacherId 3
        // rewrites only the row keyed (7, 3); if none exists, nothing changes.
        stmt.bindLong(24, value.getTaskId());
        stmt.bindLong(25, value.getTeacherId());
      }
    };
  }

  // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
  // the insert back before the exception propagates.
  @Override
  public void insert(SubmittingEval evaluation) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubmittingEval.insert(evaluation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs in its own transaction, like insert; a missing row still ends in a commit.
  @Override
  public void deleteEvaluation(SubmittingEval evaluation) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfSubmittingEval.handle(evaluation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All entities are updated inside one transaction, so either every update is kept or, if any
  // throws, none is. An empty array runs no statements and commits an empty transaction.
  @Override
  public void update(SubmittingEval... evaluations) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSubmittingEval.handleMultiple(evaluations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the row for the key pair mapped into a new SubmittingEval, or null when no row
  // matches.
  @Override
  public SubmittingEval getEvaluation(long taskId, long teacherId) {
    // LIMIT 1 keeps the result to at most one row; the surrounding newlines and spaces do not
    // change the query.
    final String _sql = "\n"
            + "        SELECT * FROM SubmittingEval\n"
            + "        WHERE taskId = ? AND teacherId = ?\n"
            + "        LIMIT 1\n"
            + "    ";
    // The statement is acquired for two arguments and must be released once the cursor is
    // finished, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Argument numbers follow the order of the placeholders: taskId fills the first, teacherId the
    // second.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, teacherId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // The strict lookup throws when a column is absent from the result. Since the query selects
      // every column, that only happens if the table and the entity's columns differ.
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfTeacherId = CursorUtil.getColumnIndexOrThrow(_cursor, "teacherId");
      final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
      final int _cursorIndexOfFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "isFailed");
      final int _cursorIndexOfRecordPiecePaths = CursorUtil.getColumnIndexOrThrow(_cursor, "recordPiecePaths");
      final int _cursorIndexOfCanvasData = CursorUtil.getColumnIndexOrThrow(_cursor, "canvasData");
      final int _cursorIndexOfDemoData = CursorUtil.getColumnIndexOrThrow(_cursor, "demoData");
      final int _cursorIndexOfRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended");
      final int _cursorIndexOfFullRecordPath = CursorUtil.getColumnIndexOrThrow(_cursor, "fullRecordPath");
      final int _cursorIndexOfFullRecordLength = CursorUtil.getColumnIndexOrThrow(_cursor, "fullRecordLength");
      final int _cursorIndexOfFullRecordOssUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "fullRecordOssUrl");
      final int _cursorIndexOfIsAdoptNewPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "isAdoptNewPhoto");
      final int _cursorIndexOfClassroomId = CursorUtil.getColumnIndexOrThrow(_cursor, "classroomId");
      final int _cursorIndexOfUserType = CursorUtil.getColumnIndexOrThrow(_cursor, "userType");
      final int _cursorIndexOfSubmitTime = CursorUtil.getColumnIndexOrThrow(_cursor, "submitTime");
      final int _cursorIndexOfPhotoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUrl");
      final int _cursorIndexOfChildName = CursorUtil.getColumnIndexOrThrow(_cursor, "childName");
      final int _cursorIndexOfCourseName = CursorUtil.getColumnIndexOrThrow(_cursor, "courseName");
      final int _cursorIndexOfLessonName = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonName");
      final int _cursorIndexOfWholeScore = CursorUtil.getColumnIndexOrThrow(_cursor, "wholeScore");
      final int _cursorIndexOfIsWordsClear = CursorUtil.getColumnIndexOrThrow(_cursor, "isWordsClear");
      final int _cursorIndexOfGiftInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "giftInfo");
      final int _cursorIndexOfSectionsDividers = CursorUtil.getColumnIndexOrThrow(_cursor, "sectionsDividers");
      final SubmittingEval _result;
      // moveToFirst is false on an empty result, which is how a missing key becomes a null return.
      if(_cursor.moveToFirst()) {
        _result = new SubmittingEval();
        final long _tmpTaskId;
        _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
        _result.setTaskId(_tmpTaskId);
        final long _tmpTeacherId;
        _tmpTeacherId = _cursor.getLong(_cursorIndexOfTeacherId);
        _result.setTeacherId(_tmpTeacherId);
        _result.stage = _cursor.getInt(_cursorIndexOfStage);
        final boolean _tmpFailed;
        // Reverses the 1/0 storage: a stored 1 becomes true, 0 becomes false.
        _tmpFailed = _cursor.getInt(_cursorIndexOfFailed) != 0;
        _result.setFailed(_tmpFailed);
        final String _tmpRecordPiecePaths;
        // getString returns null for an SQL NULL, so strings stored as NULL come back null.
        _tmpRecordPiecePaths = _cursor.getString(_cursorIndexOfRecordPiecePaths);
        _result.setRecordPiecePaths(_tmpRecordPiecePaths);
        final String _tmpCanvasData;
        _tmpCanvasData = _cursor.getString(_cursorIndexOfCanvasData);
        _result.setCanvasData(_tmpCanvasData);
        final String _tmpDemoData;
        _tmpDemoData = _cursor.getString(_cursorIndexOfDemoData);
        _result.setDemoData(_tmpDemoData);
        final boolean _tmpRecommended;
        _tmpRecommended = _cursor.getInt(_cursorIndexOfRecommended) != 0;
        _result.setRecommended(_tmpRecommended);
        final String _tmpFullRecordPath;
        _tmpFullRecordPath = _cursor.getString(_cursorIndexOfFullRecordPath);
        _result.setFullRecordPath(_tmpFullRecordPath);
        final long _tmpFullRecordLength;
        _tmpFullRecordLength = _cursor.getLong(_cursorIndexOfFullRecordLength);
        _result.setFullRecordLength(_tmpFullRecordLength);
        final String _tmpFullRecordOssUrl;
        _tmpFullRecordOssUrl = _cursor.getString(_cursorIndexOfFullRecordOssUrl);
        _result.setFullRecordOssUrl(_tmpFullRecordOssUrl);
        final boolean _tmpIsAdoptNewPhoto;
        _tmpIsAdoptNewPhoto = _cursor.getInt(_cursorIndexOfIsAdoptNewPhoto) != 0;
        _result.setAdoptNewPhoto(_tmpIsAdoptNewPhoto);
        final long _tmpClassroomId;
        _tmpClassroomId = _cursor.getLong(_cursorIndexOfClassroomId);
        _result.setClassroomId(_tmpClassroomId);
        final int _tmpUserType;
        _tmpUserType = _cursor.getInt(_cursorIndexOfUserType);
        _result.setUserType(_tmpUserType);
        final long _tmpSubmitTime;
        _tmpSubmitTime = _cursor.getLong(_cursorIndexOfSubmitTime);
        _result.setSubmitTime(_tmpSubmitTime);
        final String _tmpPhotoUrl;
        _tmpPhotoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
        _result.setPhotoUrl(_tmpPhotoUrl);
        final String _tmpChildName;
        _tmpChildName = _cursor.getString(_cursorIndexOfChildName);
        _result.setChildName(_tmpChildName);
        final String _tmpCourseName;
        _tmpCourseName = _cursor.getString(_cursorIndexOfCourseName);
        _result.setCourseName(_tmpCourseName);
        final String _tmpLessonName;
        _tmpLessonName = _cursor.getString(_cursorIndexOfLessonName);
        _result.setLessonName(_tmpLessonName);
        _result.wholeScore = _cursor.getInt(_cursorIndexOfWholeScore);
        final boolean _tmpIsWordsClear;
        _tmpIsWordsClear = _cursor.getInt(_cursorIndexOfIsWordsClear) != 0;
        _result.setWordsClear(_tmpIsWordsClear);
        final String _tmpGiftInfo;
        _tmpGiftInfo = _cursor.getString(_cursorIndexOfGiftInfo);
        _result.setGiftInfo(_tmpGiftInfo);
        final String _tmpSectionsDividers;
        _tmpSectionsDividers = _cursor.getString(_cursorIndexOfSectionsDividers);
        _result.setSectionsDividers(_tmpSectionsDividers);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, on both the normal path and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }

  // Runs whatever query the caller supplies. Each row goes through the lenient converter, so a
  // query that selects only some columns still yields entities, with the missing fields left
  // unset.
  @Override
  public List<SubmittingEval> rawQuery(SupportSQLiteQuery query) {
    final Cursor _cursor = DBUtil.query(__db, query, false);
    try {
      // The row count only sizes the list; rows are still added one at a time below.
      final List<SubmittingEval> _result = new ArrayList<SubmittingEval>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row once. An empty
      // result gives an empty list, not null.
      while(_cursor.moveToNext()) {
        final SubmittingEval _item;
        _item = __entityCursorConverter_comPrivenixTeacherDomainSubmittingEval(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // Builds one SubmittingEval from the cursor's current row without moving the cursor. rawQuery
  // calls it once per row.
  private SubmittingEval __entityCursorConverter_comPrivenixTeacherDomainSubmittingEval(
      Cursor cursor) {
    // getColumnIndex returns -1 for a column the query did not select rather than throwing. The
    // indexes are looked up again on every call, so on every row.
    final int _cursorIndexOfTaskId = cursor.getColumnIndex("taskId");
    final int _cursorIndexOfTeacherId = cursor.getColumnIndex("teacherId");
    final int _cursorIndexOfStage = cursor.getColumnIndex("stage");
    final int _cursorIndexOfFailed = cursor.getColumnIndex("isFailed");
    final int _cursorIndexOfRecordPiecePaths = cursor.getColumnIndex("recordPiecePaths");
    final int _cursorIndexOfCanvasData = cursor.getColumnIndex("canvasData");
    final int _cursorIndexOfDemoData = cursor.getColumnIndex("demoData");
    final int _cursorIndexOfRecommended = cursor.getColumnIndex("recommended");
    final int _cursorIndexOfFullRecordPath = cursor.getColumnIndex("fullRecordPath");
    final int _cursorIndexOfFullRecordLength = cursor.getColumnIndex("fullRecordLength");
    final int _cursorIndexOfFullRecordOssUrl = cursor.getColumnIndex("fullRecordOssUrl");
    final int _cursorIndexOfIsAdoptNewPhoto = cursor.getColumnIndex("isAdoptNewPhoto");
    final int _cursorIndexOfClassroomId = cursor.getColumnIndex("classroomId");
    final int _cursorIndexOfUserType = cursor.getColumnIndex("userType");
    final int _cursorIndexOfSubmitTime = cursor.getColumnIndex("submitTime");
    final int _cursorIndexOfPhotoUrl = cursor.getColumnIndex("photoUrl");
    final int _cursorIndexOfChildName = cursor.getColumnIndex("childName");
    final int _cursorIndexOfCourseName = cursor.getColumnIndex("courseName");
    final int _cursorIndexOfLessonName = cursor.getColumnIndex("lessonName");
    final int _cursorIndexOfWholeScore = cursor.getColumnIndex("wholeScore");
    final int _cursorIndexOfIsWordsClear = cursor.getColumnIndex("isWordsClear");
    final int _cursorIndexOfGiftInfo = cursor.getColumnIndex("giftInfo");
    final int _cursorIndexOfSectionsDividers = cursor.getColumnIndex("sectionsDividers");
    final SubmittingEval _item;
    // Created before any column is checked, so a query with none of these columns still returns an
    // entity with only what the SubmittingEval constructor sets.
    _item = new SubmittingEval();
    // Each field is set only when its column index is not -1. A query selecting only taskId and
    // stage fills those two and leaves the other 21 unchanged.
    if (_cursorIndexOfTaskId != -1) {
      final long _tmpTaskId;
      _tmpTaskId = cursor.getLong(_cursorIndexOfTaskId);
      _item.setTaskId(_tmpTaskId);
    }
    if (_cursorIndexOfTeacherId != -1) {
      final long _tmpTeacherId;
      _tmpTeacherId = cursor.getLong(_cursorIndexOfTeacherId);
      _item.setTeacherId(_tmpTeacherId);
    }
    if (_cursorIndexOfStage != -1) {
      _item.stage = cursor.getInt(_cursorIndexOfStage);
    }
    if (_cursorIndexOfFailed != -1) {
      final boolean _tmpFailed;
      // The same nonzero-means-true rule as getEvaluation, so both read paths agree on stored
      // booleans.
      _tmpFailed = cursor.getInt(_cursorIndexOfFailed) != 0;
      _item.setFailed(_tmpFailed);
    }
    if (_cursorIndexOfRecordPiecePaths != -1) {
      final String _tmpRecordPiecePaths;
      _tmpRecordPiecePaths = cursor.getString(_cursorIndexOfRecordPiecePaths);
      _item.setRecordPiecePaths(_tmpRecordPiecePaths);
    }
    if (_cursorIndexOfCanvasData != -1) {
      final String _tmpCanvasData;
      _tmpCanvasData = cursor.getString(_cursorIndexOfCanvasData);
      _item.setCanvasData(_tmpCanvasData);
    }
    if (_cursorIndexOfDemoData != -1) {
      final String _tmpDemoData;
      _tmpDemoData = cursor.getString(_cursorIndexOfDemoData);
      _item.setDemoData(_tmpDemoData);
    }
    if (_cursorIndexOfRecommended != -1) {
      final boolean _tmpRecommended;
      _tmpRecommended = cursor.getInt(_cursorIndexOfRecommended) != 0;
      _item.setRecommended(_tmpRecommended);
    }
    if (_cursorIndexOfFullRecordPath != -1) {
      final String _tmpFullRecordPath;
      _tmpFullRecordPath = cursor.getString(_cursorIndexOfFullRecordPath);
      _item.setFullRecordPath(_tmpFullRecordPath);
    }
    if (_cursorIndexOfFullRecordLength != -1) {
      final long _tmpFullRecordLength;
      _tmpFullRecordLength = cursor.getLong(_cursorIndexOfFullRecordLength);
      _item.setFullRecordLength(_tmpFullRecordLength);
    }
    if (_cursorIndexOfFullRecordOssUrl != -1) {
      final String _tmpFullRecordOssUrl;
      _tmpFullRecordOssUrl = cursor.getString(_cursorIndexOfFullRecordOssUrl);
      _item.setFullRecordOssUrl(_tmpFullRecordOssUrl);
    }
    if (_cursorIndexOfIsAdoptNewPhoto != -1) {
      final boolean _tmpIsAdoptNewPhoto;
      _tmpIsAdoptNewPhoto = cursor.getInt(_cursorIndexOfIsAdoptNewPhoto) != 0;
      _item.setAdoptNewPhoto(_tmpIsAdoptNewPhoto);
    }
    if (_cursorIndexOfClassroomId != -1) {
      final long _tmpClassroomId;
      _tmpClassroomId = cursor.getLong(_cursorIndexOfClassroomId);
      _item.setClassroomId(_tmpClassroomId);
    }
    if (_cursorIndexOfUserType != -1) {
      final int _tmpUserType;
      _tmpUserType = cursor.getInt(_cursorIndexOfUserType);
      _item.setUserType(_tmpUserType);
    }
    if (_cursorIndexOfSubmitTime != -1) {
      final long _tmpSubmitTime;
      _tmpSubmitTime = cursor.getLong(_cursorIndexOfSubmitTime);
      _item.setSubmitTime(_tmpSubmitTime);
    }
    if (_cursorIndexOfPhotoUrl != -1) {
      final String _tmpPhotoUrl;
      _tmpPhotoUrl = cursor.getString(_cursorIndexOfPhotoUrl);
      _item.setPhotoUrl(_tmpPhotoUrl);
    }
    if (_cursorIndexOfChildName != -1) {
      final String _tmpChildName;
      _tmpChildName = cursor.getString(_cursorIndexOfChildName);
      _item.setChildName(_tmpChildName);
    }
    if (_cursorIndexOfCourseName != -1) {
      final String _tmpCourseName;
      _tmpCourseName = cursor.getString(_cursorIndexOfCourseName);
      _item.setCourseName(_tmpCourseName);
    }
    if (_cursorIndexOfLessonName != -1) {
      final String _tmpLessonName;
      _tmpLessonName = cursor.getString(_cursorIndexOfLessonName);
      _item.setLessonName(_tmpLessonName);
    }
    if (_cursorIndexOfWholeScore != -1) {
      _item.wholeScore = cursor.getInt(_cursorIndexOfWholeScore);
    }
    if (_cursorIndexOfIsWordsClear != -1) {
      final boolean _tmpIsWordsClear;
      _tmpIsWordsClear = cursor.getInt(_cursorIndexOfIsWordsClear) != 0;
      _item.setWordsClear(_tmpIsWordsClear);
    }
    if (_cursorIndexOfGiftInfo != -1) {
      final String _tmpGiftInfo;
      _tmpGiftInfo = cursor.getString(_cursorIndexOfGiftInfo);
      _item.setGiftInfo(_tmpGiftInfo);
    }
    if (_cursorIndexOfSectionsDividers != -1) {
      final String _tmpSectionsDividers;
      _tmpSectionsDividers = cursor.getString(_cursorIndexOfSectionsDividers);
      _item.setSectionsDividers(_tmpSectionsDividers);
    }
    // The item may be only partly filled, depending on which columns the caller's query returned.
    return _item;
  }
}
