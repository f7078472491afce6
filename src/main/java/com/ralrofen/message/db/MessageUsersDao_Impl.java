/*
 * Stores and reads the rows of the user_tab table for MessageUsersDao, mapping each MessageUsers
 * object onto 72 columns, with its Location, ReplyInfo and CropInfoEntity parts flattened into
 * their own column groups and the reply image and voice kept as converter strings. Writes go
 * through three entity adapters (replace-insert, delete by userId and full update by userId) and
 * twelve shared single-purpose statements. Each suspending write runs inside its own transaction
 * on Room's coroutine executor, so a failure undoes the whole call. Reads rebuild complete objects
 * by column name: two LiveData lists that re-run after changes to user_tab, a suspending full
 * list, a suspending single-row lookup and one blocking lookup by an id array. All four list reads
 * share one ordering: rows with a positive topTime first, largest topTime first, then by
 * lastMessageCreated descending.
 */
package com.ralrofen.message.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralrofen.common.data.entity.CropInfoEntity;
import com.ralrofen.message.entity.ReplyImageInfo;
import com.ralrofen.message.entity.ReplyImageInfoConverter;
import com.ralrofen.message.entity.ReplyInfo;
import com.ralrofen.message.entity.ReplyVoiceInfo;
import com.ralrofen.message.entity.ReplyVoiceInfoConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every public member runs its SQL through the final fields set in the constructor: one database
 * handle, three entity adapters, twelve shared statements and two converters. Nothing else is
 * stored on the instance; per-call state lives in pooled query objects, compiled statements and
 * cursors that each method acquires and hands back itself before it returns or in a finally block.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageUsersDao_Impl implements MessageUsersDao {
  // The handle every adapter and statement is created against. Methods open their transactions on
  // it, directly or through the coroutine helpers, and all reads and writes pass through it, which
  // is how a committed write to user_tab reaches the invalidation tracker that re-runs the
  // LiveData lists.
  private final RoomDatabase __db;

  // Replace-insert adapter behind insert and insertList. Its bind method has to fill all 72
  // positions in the same order as the column list in its INSERT text; a value bound to the wrong
  // position is stored silently in the wrong column, since most columns share the same SQL types.
  private final EntityInsertionAdapter<MessageUsers> __insertionAdapterOfMessageUsers;

  // Delete-by-key adapter behind delete; only the userId of the passed object is read, every other
  // field of the argument is ignored.
  private final EntityDeletionOrUpdateAdapter<MessageUsers> __deletionAdapterOfMessageUsers;

  // Full-row update adapter shared by update and upDateLastMessage. Both write every column of the
  // row whose userId matches, so an argument that is only partly filled overwrites the stored
  // values with whatever that object holds, including nulls and zeros.
  private final EntityDeletionOrUpdateAdapter<MessageUsers> __updateAdapterOfMessageUsers;

  // Backs deleteAll; its SQL takes no parameters, so nothing is bound before it runs.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Backs upDateLastCanAccessMyPrivate; the value is parameter 1 and the userId key parameter 2.
  private final SharedSQLiteStatement __preparedStmtOfUpDateLastCanAccessMyPrivate;

  // Backs cleanUpUnReadCount; the new count is literal in the SQL, so the key is the only
  // parameter.
  private final SharedSQLiteStatement __preparedStmtOfCleanUpUnReadCount;

  // Backs updateTopTime, the one shared statement that changes the first sort key of every list
  // read.
  private final SharedSQLiteStatement __preparedStmtOfUpdateTopTime;

  // Backs updateChatThemeData; both background columns are always written together, never one
  // alone.
  private final SharedSQLiteStatement __preparedStmtOfUpdateChatThemeData;

  // Backs updateDraft; the draft text and two timestamps are set by one statement, so they never
  // disagree after a call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDraft;

  // Backs updateUserStatus; one integer column, keyed by userId at parameter 2.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUserStatus;

  // Backs updateTeamChannelIsOpen; the WHERE clause filters on messageType, so one call can touch
  // many rows or none.
  private final SharedSQLiteStatement __preparedStmtOfUpdateTeamChannelIsOpen;

  // Backs updateUserListMatchStatus; three integer columns are set in one statement, key last at
  // parameter 4.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUserListMatchStatus;

  // Backs updateSentMessageStatus; only sent_message_status is written, never
  // sent_message_to_user_status.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSentMessageStatus;

  // Backs updateConversationReactionByRoomId; keyed by roomId, so it can change several rows at
  // once.
  private final SharedSQLiteStatement __preparedStmtOfUpdateConversationReactionByRoomId;

  // Backs updateConversationCanWinkByRoomId; also keyed by roomId rather than userId.
  private final SharedSQLiteStatement __preparedStmtOfUpdateConversationCanWinkByRoomId;

  // Created once per DAO and used on both sides: objectToString when binding the replyImage column
  // and stringToObject when rebuilding ReplyInfo from a row. Whatever string format it produces
  // has to stay readable by stringToObject, since rows written earlier are read back through the
  // same converter.
  private final ReplyImageInfoConverter __replyImageInfoConverter = new ReplyImageInfoConverter();

  // Plays the same role for the replyVoice column at bind position 68 and in every read path;
  // whatever string objectToString returns is stored as is, and a null return is stored as SQL
  // NULL.
  private final ReplyVoiceInfoConverter __replyVoiceInfoConverter = new ReplyVoiceInfoConverter();

  // Only builds adapter and statement objects; no SQL runs here. Each createQuery supplies its
  // text when the underlying statement is first compiled, and the compiled statement is then kept
  // for reuse, so the SQL strings below determine the bind positions that every method relies on.
  public MessageUsersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter subclass: createQuery gives the SQL to compile and bind is called for each
    // entity before the insert is executed on the reused statement.
    this.__insertionAdapterOfMessageUsers = new EntityInsertionAdapter<MessageUsers>(__db) {
      @Override
      public String createQuery() {
        // When a row with the same userId already exists, OR REPLACE deletes it and inserts the
        // new one, so insert doubles as a full overwrite in which no field of the old row
        // survives. The 72 column names and 72 question marks here determine the position each
        // value in bind must go to.
        return "INSERT OR REPLACE INTO `user_tab` (`userId`,`displayCertifiedIncomeIcon`,`age`,`body`,`disability`,`avatar`,`blockedMe`,`draft`,`draftCreated`,`created`,`topTime`,`lastMessageCreated`,`distance`,`ethnicity`,`gender`,`haveKids`,`headline`,`height`,`intervalTime`,`lastActiveTime`,`lastMessage`,`lastMessageSenderId`,`lastHistoryId`,`liked`,`likedMe`,`hidden`,`hiddenGender`,`verifiedIncomeType`,`marital`,`member`,`messageType`,`status`,`newMessageCnt`,`online`,`hiddenOnline`,`photoCnt`,`roomId`,`username`,`verified`,`verifiedIncome`,`visitedMeCnt`,`canAccessMyPrivate`,`real_chat`,`reaction_type`,`matched_expired`,`matched_expired_time`,`sent_message_status`,`canWink`,`sent_message_to_user_status`,`isStaff`,`teamChannelIsOpen`,`backgroundUrl`,`backgroundAttachId`,`xInfo`,`city`,`cityId`,`country`,`countryId`,`state`,`stateId`,`replyContent`,`history_id`,`to_username`,`replyToAnonymousName`,`replyTypeId`,`replyType`,`replyImage`,`replyVoice`,`imageHeight`,`imageWidth`,`left`,`top`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills positions 1 to 72 from one MessageUsers. Each nullable string is checked and bound
      // as NULL when absent, because bindString rejects a null argument; numeric getters go
      // straight to bindLong or bindDouble.
      @Override
      public void bind(SupportSQLiteStatement stmt, MessageUsers value) {
        // userId is the key that delete and update match on; a null id is written as NULL here
        // rather than rejected.
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        // Columns bound with bindLong and no null check come from getters that return numbers, so
        // these columns never receive NULL from this adapter; whatever number the object holds is
        // written.
        stmt.bindLong(2, value.getDisplayCertifiedIncomeIcon());
        stmt.bindLong(3, value.getAge());
        stmt.bindLong(4, value.getBody());
        stmt.bindLong(5, value.getDisability());
        if (value.getAvatar() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAvatar());
        }
        stmt.bindLong(7, value.getBlockedMe());
        if (value.getDraft() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDraft());
        }
        stmt.bindLong(9, value.getDraftCreated());
        stmt.bindLong(10, value.getCreated());
        stmt.bindLong(11, value.getTopTime());
        stmt.bindLong(12, value.getLastMessageCreated());
        // distance is the only floating-point column and is written with bindDouble.
        stmt.bindDouble(13, value.getDistance());
        stmt.bindLong(14, value.getEthnicity());
        stmt.bindLong(15, value.getGender());
        if (value.getHaveKids() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getHaveKids());
        }
        if (value.getHeadline() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getHeadline());
        }
        stmt.bindLong(18, value.getHeight());
        if (value.getIntervalTime() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getIntervalTime());
        }
        if (value.getLastActiveTime() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLastActiveTime());
        }
        if (value.getLastMessage() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getLastMessage());
        }
        if (value.getLastMessageSenderId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getLastMessageSenderId());
        }
        if (value.getLastHistoryId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getLastHistoryId());
        }
        stmt.bindLong(24, value.getLiked());
        stmt.bindLong(25, value.getLikedMe());
        stmt.bindLong(26, value.getHidden());
        stmt.bindLong(27, value.getHiddenGender());
        stmt.bindLong(28, value.getVerifiedIncomeType());
        stmt.bindLong(29, value.getMarital());
        stmt.bindLong(30, value.getMember());
        if (value.getMessageType() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getMessageType());
        }
        stmt.bindLong(32, value.getStatus());
        stmt.bindLong(33, value.getNewMessageCnt());
        stmt.bindLong(34, value.getOnline());
        stmt.bindLong(35, value.getHiddenOnline());
        stmt.bindLong(36, value.getPhotoCnt());
        if (value.getRoomId() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getRoomId());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getUsername());
        }
        stmt.bindLong(39, value.getVerified());
        stmt.bindLong(40, value.getVerifiedIncome());
        stmt.bindLong(41, value.getVisitedMeCnt());
        stmt.bindLong(42, value.getCanAccessMyPrivate());
        stmt.bindLong(43, value.getRealChat());
        stmt.bindLong(44, value.getReactionType());
        stmt.bindLong(45, value.getMatchedExpired());
        stmt.bindLong(46, value.getMatchedExpiredTime());
        stmt.bindLong(47, value.getSentMessageStatus());
        stmt.bindLong(48, value.getCanWink());
        stmt.bindLong(49, value.getSentMessageToUserStatus());
        // isStaff goes through bindLong, so its getter returns a number despite the is prefix; the
        // read paths rebuild it with getInt.
        stmt.bindLong(50, value.isStaff());
        if (value.getTeamChannelIsOpen() == null) {
          stmt.bindNull(51);
        } else {
          stmt.bindString(51, value.getTeamChannelIsOpen());
        }
        if (value.getBackgroundUrl() == null) {
          stmt.bindNull(52);
        } else {
          stmt.bindString(52, value.getBackgroundUrl());
        }
        if (value.getBackgroundAttachId() == null) {
          stmt.bindNull(53);
        } else {
          stmt.bindString(53, value.getBackgroundAttachId());
        }
        if (value.getXInfo() == null) {
          stmt.bindNull(54);
        } else {
          stmt.bindString(54, value.getXInfo());
        }
        // Location is embedded: its six string fields occupy positions 55 to 60 of the same row,
        // with no separate table and no serialized text.
        final Location _tmpLocation = value.getLocation();
        if (_tmpLocation != null) {
          if (_tmpLocation.getCity() == null) {
            stmt.bindNull(55);
          } else {
            stmt.bindString(55, _tmpLocation.getCity());
          }
          if (_tmpLocation.getCityId() == null) {
            stmt.bindNull(56);
          } else {
            stmt.bindString(56, _tmpLocation.getCityId());
          }
          if (_tmpLocation.getCountry() == null) {
            stmt.bindNull(57);
          } else {
            stmt.bindString(57, _tmpLocation.getCountry());
          }
          if (_tmpLocation.getCountryId() == null) {
            stmt.bindNull(58);
          } else {
            stmt.bindString(58, _tmpLocation.getCountryId());
          }
          if (_tmpLocation.getState() == null) {
            stmt.bindNull(59);
          } else {
            stmt.bindString(59, _tmpLocation.getState());
          }
          if (_tmpLocation.getStateId() == null) {
            stmt.bindNull(60);
          } else {
            stmt.bindString(60, _tmpLocation.getStateId());
          }
        } else {
          // A missing Location writes NULL into all six of its columns. The read paths always
          // build a Location from those columns, so a row saved with no Location comes back
          // holding a Location whose six fields are null.
          stmt.bindNull(55);
          stmt.bindNull(56);
          stmt.bindNull(57);
          stmt.bindNull(58);
          stmt.bindNull(59);
          stmt.bindNull(60);
        }
        // ReplyInfo is embedded the same way across positions 61 to 68, mixing five plain strings,
        // one integer and two converter-produced strings.
        final ReplyInfo _tmpReplyInfo = value.getReplyInfo();
        if (_tmpReplyInfo != null) {
          if (_tmpReplyInfo.getReplyContent() == null) {
            stmt.bindNull(61);
          } else {
            stmt.bindString(61, _tmpReplyInfo.getReplyContent());
          }
          if (_tmpReplyInfo.getHistory_id() == null) {
            stmt.bindNull(62);
          } else {
            stmt.bindString(62, _tmpReplyInfo.getHistory_id());
          }
          if (_tmpReplyInfo.getTo_username() == null) {
            stmt.bindNull(63);
          } else {
            stmt.bindString(63, _tmpReplyInfo.getTo_username());
          }
          if (_tmpReplyInfo.getReplyToAnonymousName() == null) {
            stmt.bindNull(64);
          } else {
            stmt.bindString(64, _tmpReplyInfo.getReplyToAnonymousName());
          }
          if (_tmpReplyInfo.getReplyTypeId() == null) {
            stmt.bindNull(65);
          } else {
            stmt.bindString(65, _tmpReplyInfo.getReplyTypeId());
          }
          // replyType is a primitive inside ReplyInfo and is bound directly; its column can become
          // NULL only through the absent-ReplyInfo branch below.
          stmt.bindLong(66, _tmpReplyInfo.getReplyType());
          // The image object is first turned into a string by the converter; only that string is
          // stored, and a null string is bound as NULL.
          final String _tmp = __replyImageInfoConverter.objectToString(_tmpReplyInfo.getReplyImage());
          if (_tmp == null) {
            stmt.bindNull(67);
          } else {
            stmt.bindString(67, _tmp);
          }
          final String _tmp_1 = __replyVoiceInfoConverter.objectToString(_tmpReplyInfo.getReplyVoice());
          if (_tmp_1 == null) {
            stmt.bindNull(68);
          } else {
            stmt.bindString(68, _tmp_1);
          }
        } else {
          // With no ReplyInfo every one of its eight columns, including the integer replyType at
          // position 66, is written as NULL.
          stmt.bindNull(61);
          stmt.bindNull(62);
          stmt.bindNull(63);
          stmt.bindNull(64);
          stmt.bindNull(65);
          stmt.bindNull(66);
          stmt.bindNull(67);
          stmt.bindNull(68);
        }
        // CropInfoEntity supplies the last four positions, 69 to 72, all strings: height, width,
        // left and top.
        final CropInfoEntity _tmpCropInfo = value.getCropInfo();
        if (_tmpCropInfo != null) {
          if (_tmpCropInfo.getImageHeight() == null) {
            stmt.bindNull(69);
          } else {
            stmt.bindString(69, _tmpCropInfo.getImageHeight());
          }
          if (_tmpCropInfo.getImageWidth() == null) {
            stmt.bindNull(70);
          } else {
            stmt.bindString(70, _tmpCropInfo.getImageWidth());
          }
          if (_tmpCropInfo.getLeft() == null) {
            stmt.bindNull(71);
          } else {
            stmt.bindString(71, _tmpCropInfo.getLeft());
          }
          if (_tmpCropInfo.getTop() == null) {
            stmt.bindNull(72);
          } else {
            stmt.bindString(72, _tmpCropInfo.getTop());
          }
        } else {
          // A null CropInfoEntity clears all four crop columns; as with Location, the read paths
          // always construct a CropInfoEntity from them.
          stmt.bindNull(69);
          stmt.bindNull(70);
          stmt.bindNull(71);
          stmt.bindNull(72);
        }
      }
    };
    // handle binds the key and runs the DELETE; it returns the affected-row count, which delete
    // does not pass on, so deleting a user that is not stored completes without any sign.
    this.__deletionAdapterOfMessageUsers = new EntityDeletionOrUpdateAdapter<MessageUsers>(__db) {
      @Override
      public String createQuery() {
        // Only the key is compared; a row with that userId is removed whatever its other column
        // values are.
        return "DELETE FROM `user_tab` WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageUsers value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
      }
    };
    // Shares the delete adapter's base class but binds 73 values: the full row for the SET list
    // plus the key once more for the WHERE clause.
    this.__updateAdapterOfMessageUsers = new EntityDeletionOrUpdateAdapter<MessageUsers>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo just this statement; the caller's
        // transaction then never reaches setTransactionSuccessful, so the whole call rolls back. A
        // userId that matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `user_tab` SET `userId` = ?,`displayCertifiedIncomeIcon` = ?,`age` = ?,`body` = ?,`disability` = ?,`avatar` = ?,`blockedMe` = ?,`draft` = ?,`draftCreated` = ?,`created` = ?,`topTime` = ?,`lastMessageCreated` = ?,`distance` = ?,`ethnicity` = ?,`gender` = ?,`haveKids` = ?,`headline` = ?,`height` = ?,`intervalTime` = ?,`lastActiveTime` = ?,`lastMessage` = ?,`lastMessageSenderId` = ?,`lastHistoryId` = ?,`liked` = ?,`likedMe` = ?,`hidden` = ?,`hiddenGender` = ?,`verifiedIncomeType` = ?,`marital` = ?,`member` = ?,`messageType` = ?,`status` = ?,`newMessageCnt` = ?,`online` = ?,`hiddenOnline` = ?,`photoCnt` = ?,`roomId` = ?,`username` = ?,`verified` = ?,`verifiedIncome` = ?,`visitedMeCnt` = ?,`canAccessMyPrivate` = ?,`real_chat` = ?,`reaction_type` = ?,`matched_expired` = ?,`matched_expired_time` = ?,`sent_message_status` = ?,`canWink` = ?,`sent_message_to_user_status` = ?,`isStaff` = ?,`teamChannelIsOpen` = ?,`backgroundUrl` = ?,`backgroundAttachId` = ?,`xInfo` = ?,`city` = ?,`cityId` = ?,`country` = ?,`countryId` = ?,`state` = ?,`stateId` = ?,`replyContent` = ?,`history_id` = ?,`to_username` = ?,`replyToAnonymousName` = ?,`replyTypeId` = ?,`replyType` = ?,`replyImage` = ?,`replyVoice` = ?,`imageHeight` = ?,`imageWidth` = ?,`left` = ?,`top` = ? WHERE `userId` = ?";
      }

      // Positions 1 to 72 repeat the insertion adapter's mapping exactly, so a column added to one
      // adapter has to be added at the same position in the other and in every read path, or
      // values land in the wrong columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, MessageUsers value) {
        // userId is part of the SET list as well, so the matched row's key is rewritten with the
        // value it is matched by.
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        stmt.bindLong(2, value.getDisplayCertifiedIncomeIcon());
        stmt.bindLong(3, value.getAge());
        stmt.bindLong(4, value.getBody());
        stmt.bindLong(5, value.getDisability());
        if (value.getAvatar() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAvatar());
        }
        stmt.bindLong(7, value.getBlockedMe());
        if (value.getDraft() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDraft());
        }
        stmt.bindLong(9, value.getDraftCreated());
        stmt.bindLong(10, value.getCreated());
        stmt.bindLong(11, value.getTopTime());
        stmt.bindLong(12, value.getLastMessageCreated());
        stmt.bindDouble(13, value.getDistance());
        stmt.bindLong(14, value.getEthnicity());
        stmt.bindLong(15, value.getGender());
        if (value.getHaveKids() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getHaveKids());
        }
        if (value.getHeadline() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getHeadline());
        }
        stmt.bindLong(18, value.getHeight());
        if (value.getIntervalTime() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getIntervalTime());
        }
        if (value.getLastActiveTime() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLastActiveTime());
        }
        if (value.getLastMessage() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getLastMessage());
        }
        if (value.getLastMessageSenderId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getLastMessageSenderId());
        }
        if (value.getLastHistoryId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getLastHistoryId());
        }
        stmt.bindLong(24, value.getLiked());
        stmt.bindLong(25, value.getLikedMe());
        stmt.bindLong(26, value.getHidden());
        stmt.bindLong(27, value.getHiddenGender());
        stmt.bindLong(28, value.getVerifiedIncomeType());
        stmt.bindLong(29, value.getMarital());
        stmt.bindLong(30, value.getMember());
        if (value.getMessageType() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getMessageType());
        }
        stmt.bindLong(32, value.getStatus());
        stmt.bindLong(33, value.getNewMessageCnt());
        stmt.bindLong(34, value.getOnline());
        stmt.bindLong(35, value.getHiddenOnline());
        stmt.bindLong(36, value.getPhotoCnt());
        if (value.getRoomId() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getRoomId());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getUsername());
        }
        stmt.bindLong(39, value.getVerified());
        stmt.bindLong(40, value.getVerifiedIncome());
        stmt.bindLong(41, value.getVisitedMeCnt());
        stmt.bindLong(42, value.getCanAccessMyPrivate());
        stmt.bindLong(43, value.getRealChat());
        stmt.bindLong(44, value.getReactionType());
        stmt.bindLong(45, value.getMatchedExpired());
        stmt.bindLong(46, value.getMatchedExpiredTime());
        stmt.bindLong(47, value.getSentMessageStatus());
        stmt.bindLong(48, value.getCanWink());
        stmt.bindLong(49, value.getSentMessageToUserStatus());
        stmt.bindLong(50, value.isStaff());
        if (value.getTeamChannelIsOpen() == null) {
          stmt.bindNull(51);
        } else {
          stmt.bindString(51, value.getTeamChannelIsOpen());
        }
        if (value.getBackgroundUrl() == null) {
          stmt.bindNull(52);
        } else {
          stmt.bindString(52, value.getBackgroundUrl());
        }
        if (value.getBackgroundAttachId() == null) {
          stmt.bindNull(53);
        } else {
          stmt.bindString(53, value.getBackgroundAttachId());
        }
        if (value.getXInfo() == null) {
          stmt.bindNull(54);
        } else {
          stmt.bindString(54, value.getXInfo());
        }
        final Location _tmpLocation = value.getLocation();
        if (_tmpLocation != null) {
          if (_tmpLocation.getCity() == null) {
            stmt.bindNull(55);
          } else {
            stmt.bindString(55, _tmpLocation.getCity());
          }
          if (_tmpLocation.getCityId() == null) {
            stmt.bindNull(56);
          } else {
            stmt.bindString(56, _tmpLocation.getCityId());
          }
          if (_tmpLocation.getCountry() == null) {
            stmt.bindNull(57);
          } else {
            stmt.bindString(57, _tmpLocation.getCountry());
          }
          if (_tmpLocation.getCountryId() == null) {
            stmt.bindNull(58);
          } else {
            stmt.bindString(58, _tmpLocation.getCountryId());
          }
          if (_tmpLocation.getState() == null) {
            stmt.bindNull(59);
          } else {
            stmt.bindString(59, _tmpLocation.getState());
          }
          if (_tmpLocation.getStateId() == null) {
            stmt.bindNull(60);
          } else {
            stmt.bindString(60, _tmpLocation.getStateId());
          }
        } else {
          stmt.bindNull(55);
          stmt.bindNull(56);
          stmt.bindNull(57);
          stmt.bindNull(58);
          stmt.bindNull(59);
          stmt.bindNull(60);
        }
        final ReplyInfo _tmpReplyInfo = value.getReplyInfo();
        if (_tmpReplyInfo != null) {
          if (_tmpReplyInfo.getReplyContent() == null) {
            stmt.bindNull(61);
          } else {
            stmt.bindString(61, _tmpReplyInfo.getReplyContent());
          }
          if (_tmpReplyInfo.getHistory_id() == null) {
            stmt.bindNull(62);
          } else {
            stmt.bindString(62, _tmpReplyInfo.getHistory_id());
          }
          if (_tmpReplyInfo.getTo_username() == null) {
            stmt.bindNull(63);
          } else {
            stmt.bindString(63, _tmpReplyInfo.getTo_username());
          }
          if (_tmpReplyInfo.getReplyToAnonymousName() == null) {
            stmt.bindNull(64);
          } else {
            stmt.bindString(64, _tmpReplyInfo.getReplyToAnonymousName());
          }
          if (_tmpReplyInfo.getReplyTypeId() == null) {
            stmt.bindNull(65);
          } else {
            stmt.bindString(65, _tmpReplyInfo.getReplyTypeId());
          }
          stmt.bindLong(66, _tmpReplyInfo.getReplyType());
          final String _tmp = __replyImageInfoConverter.objectToString(_tmpReplyInfo.getReplyImage());
          if (_tmp == null) {
            stmt.bindNull(67);
          } else {
            stmt.bindString(67, _tmp);
          }
          final String _tmp_1 = __replyVoiceInfoConverter.objectToString(_tmpReplyInfo.getReplyVoice());
          if (_tmp_1 == null) {
            stmt.bindNull(68);
          } else {
            stmt.bindString(68, _tmp_1);
          }
        } else {
          stmt.bindNull(61);
          stmt.bindNull(62);
          stmt.bindNull(63);
          stmt.bindNull(64);
          stmt.bindNull(65);
          stmt.bindNull(66);
          stmt.bindNull(67);
          stmt.bindNull(68);
        }
        final CropInfoEntity _tmpCropInfo = value.getCropInfo();
        if (_tmpCropInfo != null) {
          if (_tmpCropInfo.getImageHeight() == null) {
            stmt.bindNull(69);
          } else {
            stmt.bindString(69, _tmpCropInfo.getImageHeight());
          }
          if (_tmpCropInfo.getImageWidth() == null) {
            stmt.bindNull(70);
          } else {
            stmt.bindString(70, _tmpCropInfo.getImageWidth());
          }
          if (_tmpCropInfo.getLeft() == null) {
            stmt.bindNull(71);
          } else {
            stmt.bindString(71, _tmpCropInfo.getLeft());
          }
          if (_tmpCropInfo.getTop() == null) {
            stmt.bindNull(72);
          } else {
            stmt.bindString(72, _tmpCropInfo.getTop());
          }
        } else {
          stmt.bindNull(69);
          stmt.bindNull(70);
          stmt.bindNull(71);
          stmt.bindNull(72);
        }
        // Position 73 is the WHERE key. It comes from the same getter as position 1, so the key
        // cannot change through this statement; a null userId binds NULL, which SQL equality never
        // matches, so no row is updated.
        if (value.getUserId() == null) {
          stmt.bindNull(73);
        } else {
          stmt.bindString(73, value.getUserId());
        }
      }
    };
    // Each shared statement holds one fixed SQL text; the methods acquire the compiled statement,
    // bind their arguments, execute it inside a transaction and release it afterwards for the next
    // caller.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause and no parameters: every row of user_tab is deleted, and the LiveData
        // lists then re-run and find no rows.
        final String _query = "DELETE FROM user_tab";
        return _query;
      }
    };
    this.__preparedStmtOfUpDateLastCanAccessMyPrivate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 is the new value and parameter 2 the key; upDateLastCanAccessMyPrivate binds
        // them in that order, the reverse of its own argument order.
        final String _query = "Update user_tab set canAccessMyPrivate = ? WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCleanUpUnReadCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The zero is literal, so the only parameter is the key; once this commits, the row no
        // longer passes the newMessageCnt > 0 filter of getAllUnReadUsers.
        final String _query = "Update user_tab set newMessageCnt = 0 WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTopTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only topTime changes, but since every list query sorts on it first, this statement is
        // what raises or lowers a row in the ordering.
        final String _query = "Update user_tab set topTime = ? WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateChatThemeData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both background columns are set from one call, as parameters 1 and 2, with the key
        // third.
        final String _query = "Update user_tab set backgroundUrl = ?, backgroundAttachId = ? WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDraft = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Draft text, draftCreated and lastMessageCreated are set together; changing
        // lastMessageCreated also moves the row among rows without a positive topTime.
        final String _query = "Update user_tab set draft = ?,draftCreated = ?,lastMessageCreated = ? WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Update user_tab set status = ? WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTeamChannelIsOpen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The filter is messageType, not userId: every row with that messageType gets the new
        // value, and a NULL messageType argument matches no row, not even rows whose messageType
        // is NULL.
        final String _query = "Update user_tab set teamChannelIsOpen = ? WHERE messageType = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserListMatchStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The three integers are set in one statement, so one call never leaves liked, likedMe and
        // matched_expired partly changed.
        final String _query = "Update user_tab set liked = ? ,likedMe=? ,matched_expired = ? WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSentMessageStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // sent_message_status only; the similarly named sent_message_to_user_status column is
        // written only by the full insert and update adapters.
        final String _query = "Update user_tab set sent_message_status = ? WHERE userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateConversationReactionByRoomId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keyed by roomId rather than userId, so every row sharing that room gets the reaction
        // type; the extra spaces in the text make no difference to SQLite.
        final String _query = "UPDATE user_tab SET  reaction_type =? WHERE  roomId = ? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateConversationCanWinkByRoomId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Also keyed by roomId; canWink is written to every row of that room.
        final String _query = "UPDATE user_tab SET  canWink =? WHERE  roomId = ?";
        return _query;
      }
    };
  }

  // Suspending single-row write: the Continuation comes from Kotlin callers and the returned
  // Object is either the suspension marker or Unit. The row goes through the replace-insert
  // adapter, so an existing row with the same userId is replaced in full.
  @Override
  public Object insert(final MessageUsers entity, final Continuation<? super Unit> $completion) {
    // true makes CoroutinesRoom run the callable on Room's transaction dispatcher rather than on
    // the calling thread; when a Room transaction is already open it runs the callable directly,
    // joining that transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit transaction makes the write atomic and lets the table change reach the
        // invalidation tracker once, when the outermost transaction ends.
        __db.beginTransaction();
        try {
          // The adapter acquires its shared statement, binds the entity, executes the insert and
          // releases the statement itself.
          __insertionAdapterOfMessageUsers.insert(entity);
          // Reached only if the insert did not throw; without this mark endTransaction rolls the
          // insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Always runs: commits when the transaction was marked successful, rolls back otherwise,
          // and ends the transaction even when the insert threw.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // All entities go into one transaction: either every row is written or, if one insert throws,
  // none is. Entries sharing a userId replace each other in list order, so the last occurrence
  // wins; an empty list commits an empty transaction.
  @Override
  public Object insertList(final List<? extends MessageUsers> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter reuses one compiled statement for the whole list, rebinding all 72
          // positions for each entity before executing it.
          __insertionAdapterOfMessageUsers.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row whose userId equals the entity's; the other fields of the argument play no
  // part, and an entity with no stored row changes nothing.
  @Override
  public Object delete(final MessageUsers entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfMessageUsers.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites every column of the stored row with the entity's values. Unlike insert it never
  // creates a row, so updating a user that is not stored changes nothing.
  @Override
  public Object update(final MessageUsers entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfMessageUsers.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs exactly the same full-row update as update; every column is written, not only the
  // last-message fields, so the argument has to carry current values for all the others too.
  @Override
  public Object upDateLastMessage(final MessageUsers entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfMessageUsers.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the interface's default pullToRefresh body, with this DAO passed as the receiver, inside
  // withTransaction: every DAO call that body makes joins one transaction, which commits when the
  // body finishes and rolls back if it throws.
  @Override
  public Object pullToRefresh(final List<MessageUsers> entities,
      final Continuation<? super Unit> $completion) {
    // Inner calls go through CoroutinesRoom.execute, which runs their callables directly when a
    // transaction is already open, so their own begin and end pairs nest inside this one instead
    // of committing on their own.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MessageUsersDao.DefaultImpls.pullToRefresh(MessageUsersDao_Impl.this, entities, __cont), $completion);
  }

  // Empties user_tab with one statement inside a transaction; there is no row-by-row work and the
  // number of deleted rows is not reported.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is taken before the transaction starts and given back only after it
        // ends, so no other caller is handed this compiled statement while it is in use.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of deleted rows, which is discarded here.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Release comes after endTransaction so the statement stays reserved until the commit or
          // rollback is done; without a release every later call would have to compile a fresh
          // statement.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets canAccessMyPrivate to the given int for one user; a userId with no row, or a null userId,
  // updates nothing and raises no error.
  @Override
  public Object upDateLastCanAccessMyPrivate(final String userId, final int canAccessMyPrivate,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpDateLastCanAccessMyPrivate.acquire();
        // Arguments are bound before the transaction begins, in the statement's order: value at
        // position 1, key at position 2.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, canAccessMyPrivate);
        _argIndex = 2;
        // A null key is bound as NULL because bindString rejects null; SQL equality with NULL is
        // never true, so the update then matches no row.
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpDateLastCanAccessMyPrivate.release(_stmt);
        }
      }
    }, $completion);
  }

  // Zeroes the unread counter of one user, so that row is gone from getAllUnReadUsers on its next
  // run. Calling it for a user whose count is already 0 rewrites the same value and still counts
  // as a change to user_tab.
  @Override
  public Object cleanUpUnReadCount(final String userId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement has a single parameter, so the key goes to position 1 here, not to
        // position 2 as in the two-argument updates.
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanUpUnReadCount.acquire();
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfCleanUpUnReadCount.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves one conversation in every ordered list by setting topTime. Example: with other rows at
  // topTime 200 and 100, calling this with 300 puts the row first; calling it with 0, or any value
  // not above 0, sorts the row among those without a positive topTime, by lastMessageCreated.
  @Override
  public Object updateTopTime(final String userId, final long msgTopTime,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTopTime.acquire();
        int _argIndex = 1;
        // msgTopTime is bound as a long at position 1 and the user key as a string at position 2.
        _stmt.bindLong(_argIndex, msgTopTime);
        _argIndex = 2;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateTopTime.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes the background URL and attachment id of one user's row together; passing null for
  // either stores NULL in that column, so keeping one value while changing the other means passing
  // the current value again.
  @Override
  public Object updateChatThemeData(final String userId, final String backgroundUrl,
      final String backgroundAttachId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChatThemeData.acquire();
        int _argIndex = 1;
        if (backgroundUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, backgroundUrl);
        }
        _argIndex = 2;
        if (backgroundAttachId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, backgroundAttachId);
        }
        // The key goes last, at position 3, after the two SET values, matching the order of the
        // WHERE clause in the SQL.
        _argIndex = 3;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateChatThemeData.release(_stmt);
        }
      }
    }, $completion);
  }

  // Saves draft text and its times for one user. The bind order differs from the argument order:
  // draftStr first, then draftCreated, lastMessageCreated and userId. Example: lastMessageCreated
  // 900 when other rows without a positive topTime hold 700 and 500 puts this row ahead of both.
  @Override
  public Object updateDraft(final String userId, final long draftCreated,
      final long lastMessageCreated, final String draftStr,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDraft.acquire();
        int _argIndex = 1;
        // A null draftStr stores NULL in the draft column while both timestamps are still updated.
        if (draftStr == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, draftStr);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, draftCreated);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, lastMessageCreated);
        _argIndex = 4;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateDraft.release(_stmt);
        }
      }
    }, $completion);
  }

  // Replaces status for one user with the given int; other rows and other columns stay as they
  // are, and an unknown userId changes nothing.
  @Override
  public Object updateUserStatus(final String userId, final int status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserStatus.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateUserStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Updates every row whose messageType equals the first argument. The value to store is the
  // second Java argument but the first SQL parameter, so the bindings are in the reverse order of
  // the signature.
  @Override
  public Object updateTeamChannelIsOpen(final String messageType, final String isOpen,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTeamChannelIsOpen.acquire();
        int _argIndex = 1;
        // isOpen fills a string column and may be stored as NULL by passing null.
        if (isOpen == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, isOpen);
        }
        _argIndex = 2;
        // A null messageType binds NULL, which matches no row at all rather than the rows whose
        // messageType is NULL.
        if (messageType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, messageType);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateTeamChannelIsOpen.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets the three match-related integers of one user in one statement and one transaction, so the
  // LiveData lists never observe only some of them changed by this call.
  @Override
  public Object updateUserListMatchStatus(final String userId, final int liked, final int likedMe,
      final int matchedExpired, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserListMatchStatus.acquire();
        int _argIndex = 1;
        // Positions 1 to 3 follow the SQL order liked, likedMe, matched_expired; the key follows
        // at position 4.
        _stmt.bindLong(_argIndex, liked);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, likedMe);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, matchedExpired);
        _argIndex = 4;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateUserListMatchStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes sent_message_status for one user and leaves sent_message_to_user_status untouched; an
  // unknown or null userId changes nothing.
  @Override
  public Object updateSentMessageStatus(final String userId, final int sentMessageStatus,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSentMessageStatus.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, sentMessageStatus);
        _argIndex = 2;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateSentMessageStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes reaction_type on every row whose roomId matches, so one call can change several users'
  // rows; a roomId with no rows, or a null roomId, changes nothing.
  @Override
  public Object updateConversationReactionByRoomId(final String roomId, final int reactionType,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateConversationReactionByRoomId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, reactionType);
        _argIndex = 2;
        if (roomId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, roomId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateConversationReactionByRoomId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same shape as the reaction update but for canWink: value at position 1, roomId at position 2,
  // applied to all rows of that room.
  @Override
  public Object updateConversationCanWinkByRoomId(final String roomId, final int canWink,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateConversationCanWinkByRoomId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, canWink);
        _argIndex = 2;
        if (roomId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, roomId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateConversationCanWinkByRoomId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Observable full list. The LiveData runs the query when it gains an active observer and again
  // after each committed change to user_tab, delivering a newly built list each time; no
  // MessageUsers object is shared between two emissions.
  @Override
  public LiveData<List<MessageUsers>> getAllUsers() {
    // Rows with topTime above 0 come first, largest first; all others count as 0 and follow,
    // ordered by lastMessageCreated descending. Example: A (topTime 0, last 500), B (300, 100) and
    // C (-5, 900) sort as B, C, A, since C's negative topTime counts as 0 and 900 beats 500.
    final String _sql = "SELECT * FROM user_tab ORDER BY CASE WHEN topTime>0 THEN topTime ELSE 0 END DESC,lastMessageCreated DESC";
    // Acquired once per getAllUsers call with no arguments and kept by the callable for every
    // later run of the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // user_tab is the only table watched, so changes to other tables never trigger a run; false
    // means each run is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"user_tab"}, false, new Callable<List<MessageUsers>>() {
      @Override
      public List<MessageUsers> call() throws Exception {
        // maybeCopy is false and no cancellation signal is passed, so the cursor is read directly
        // on Room's query executor thread.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name once per run, so the column order of SELECT * does not
          // matter, but a missing column throws IllegalArgumentException before any row is read
          // and fails the whole run.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDisplayCertifiedIncomeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCertifiedIncomeIcon");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfDisability = CursorUtil.getColumnIndexOrThrow(_cursor, "disability");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfBlockedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "blockedMe");
          final int _cursorIndexOfDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "draft");
          final int _cursorIndexOfDraftCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "draftCreated");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfTopTime = CursorUtil.getColumnIndexOrThrow(_cursor, "topTime");
          final int _cursorIndexOfLastMessageCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageCreated");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final int _cursorIndexOfEthnicity = CursorUtil.getColumnIndexOrThrow(_cursor, "ethnicity");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfHaveKids = CursorUtil.getColumnIndexOrThrow(_cursor, "haveKids");
          final int _cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "headline");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfIntervalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalTime");
          final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActiveTime");
          final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessage");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageSenderId");
          final int _cursorIndexOfLastHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastHistoryId");
          final int _cursorIndexOfLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "liked");
          final int _cursorIndexOfLikedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "likedMe");
          final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
          final int _cursorIndexOfHiddenGender = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenGender");
          final int _cursorIndexOfVerifiedIncomeType = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncomeType");
          final int _cursorIndexOfMarital = CursorUtil.getColumnIndexOrThrow(_cursor, "marital");
          final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfNewMessageCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "newMessageCnt");
          final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
          final int _cursorIndexOfHiddenOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenOnline");
          final int _cursorIndexOfPhotoCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "photoCnt");
          final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfVerifiedIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncome");
          final int _cursorIndexOfVisitedMeCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedMeCnt");
          final int _cursorIndexOfCanAccessMyPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "canAccessMyPrivate");
          final int _cursorIndexOfRealChat = CursorUtil.getColumnIndexOrThrow(_cursor, "real_chat");
          final int _cursorIndexOfReactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_type");
          final int _cursorIndexOfMatchedExpired = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired");
          final int _cursorIndexOfMatchedExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired_time");
          final int _cursorIndexOfSentMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_status");
          final int _cursorIndexOfCanWink = CursorUtil.getColumnIndexOrThrow(_cursor, "canWink");
          final int _cursorIndexOfSentMessageToUserStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_to_user_status");
          final int _cursorIndexOfIsStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "isStaff");
          final int _cursorIndexOfTeamChannelIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "teamChannelIsOpen");
          final int _cursorIndexOfMBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfMBackgroundAttachId = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundAttachId");
          final int _cursorIndexOfXInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "xInfo");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "countryId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfStateId = CursorUtil.getColumnIndexOrThrow(_cursor, "stateId");
          final int _cursorIndexOfReplyContent = CursorUtil.getColumnIndexOrThrow(_cursor, "replyContent");
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfToUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "to_username");
          final int _cursorIndexOfReplyToAnonymousName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToAnonymousName");
          final int _cursorIndexOfReplyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyTypeId");
          final int _cursorIndexOfReplyType = CursorUtil.getColumnIndexOrThrow(_cursor, "replyType");
          final int _cursorIndexOfReplyImage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyImage");
          final int _cursorIndexOfReplyVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "replyVoice");
          final int _cursorIndexOfImageHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "imageHeight");
          final int _cursorIndexOfImageWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "imageWidth");
          final int _cursorIndexOfLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "left");
          final int _cursorIndexOfTop = CursorUtil.getColumnIndexOrThrow(_cursor, "top");
          // Capacity is set to the row count, so adding every row never makes the list grow.
          final List<MessageUsers> _result = new ArrayList<MessageUsers>(_cursor.getCount());
          // moveToNext starts before the first row; an empty table skips the loop and yields an
          // empty list, never null.
          while(_cursor.moveToNext()) {
            final MessageUsers _item;
            final String _tmpUserId;
            // Each nullable text column is checked with isNull first and mapped to Java null; only
            // a non-null value is read with getString.
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final int _tmpDisplayCertifiedIncomeIcon;
            // Integer columns are read with getInt or getLong with no isNull check, matching the
            // primitive constructor parameters they feed.
            _tmpDisplayCertifiedIncomeIcon = _cursor.getInt(_cursorIndexOfDisplayCertifiedIncomeIcon);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final long _tmpBody;
            _tmpBody = _cursor.getLong(_cursorIndexOfBody);
            final long _tmpDisability;
            _tmpDisability = _cursor.getLong(_cursorIndexOfDisability);
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            final int _tmpBlockedMe;
            _tmpBlockedMe = _cursor.getInt(_cursorIndexOfBlockedMe);
            final String _tmpDraft;
            if (_cursor.isNull(_cursorIndexOfDraft)) {
              _tmpDraft = null;
            } else {
              _tmpDraft = _cursor.getString(_cursorIndexOfDraft);
            }
            final long _tmpDraftCreated;
            _tmpDraftCreated = _cursor.getLong(_cursorIndexOfDraftCreated);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpTopTime;
            _tmpTopTime = _cursor.getLong(_cursorIndexOfTopTime);
            final long _tmpLastMessageCreated;
            _tmpLastMessageCreated = _cursor.getLong(_cursorIndexOfLastMessageCreated);
            final float _tmpDistance;
            // distance is read as a float because the MessageUsers constructor takes a float; the
            // column holds the double bound on write.
            _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
            final long _tmpEthnicity;
            _tmpEthnicity = _cursor.getLong(_cursorIndexOfEthnicity);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final String _tmpHaveKids;
            if (_cursor.isNull(_cursorIndexOfHaveKids)) {
              _tmpHaveKids = null;
            } else {
              _tmpHaveKids = _cursor.getString(_cursorIndexOfHaveKids);
            }
            final String _tmpHeadline;
            if (_cursor.isNull(_cursorIndexOfHeadline)) {
              _tmpHeadline = null;
            } else {
              _tmpHeadline = _cursor.getString(_cursorIndexOfHeadline);
            }
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpIntervalTime;
            if (_cursor.isNull(_cursorIndexOfIntervalTime)) {
              _tmpIntervalTime = null;
            } else {
              _tmpIntervalTime = _cursor.getString(_cursorIndexOfIntervalTime);
            }
            final String _tmpLastActiveTime;
            if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
              _tmpLastActiveTime = null;
            } else {
              _tmpLastActiveTime = _cursor.getString(_cursorIndexOfLastActiveTime);
            }
            final String _tmpLastMessage;
            if (_cursor.isNull(_cursorIndexOfLastMessage)) {
              _tmpLastMessage = null;
            } else {
              _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastHistoryId;
            if (_cursor.isNull(_cursorIndexOfLastHistoryId)) {
              _tmpLastHistoryId = null;
            } else {
              _tmpLastHistoryId = _cursor.getString(_cursorIndexOfLastHistoryId);
            }
            final int _tmpLiked;
            _tmpLiked = _cursor.getInt(_cursorIndexOfLiked);
            final int _tmpLikedMe;
            _tmpLikedMe = _cursor.getInt(_cursorIndexOfLikedMe);
            final int _tmpHidden;
            _tmpHidden = _cursor.getInt(_cursorIndexOfHidden);
            final int _tmpHiddenGender;
            _tmpHiddenGender = _cursor.getInt(_cursorIndexOfHiddenGender);
            final int _tmpVerifiedIncomeType;
            _tmpVerifiedIncomeType = _cursor.getInt(_cursorIndexOfVerifiedIncomeType);
            final int _tmpMarital;
            _tmpMarital = _cursor.getInt(_cursorIndexOfMarital);
            final int _tmpMember;
            _tmpMember = _cursor.getInt(_cursorIndexOfMember);
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpNewMessageCnt;
            _tmpNewMessageCnt = _cursor.getInt(_cursorIndexOfNewMessageCnt);
            final int _tmpOnline;
            _tmpOnline = _cursor.getInt(_cursorIndexOfOnline);
            final int _tmpHiddenOnline;
            _tmpHiddenOnline = _cursor.getInt(_cursorIndexOfHiddenOnline);
            final int _tmpPhotoCnt;
            _tmpPhotoCnt = _cursor.getInt(_cursorIndexOfPhotoCnt);
            final String _tmpRoomId;
            if (_cursor.isNull(_cursorIndexOfRoomId)) {
              _tmpRoomId = null;
            } else {
              _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final int _tmpVerified;
            _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
            final int _tmpVerifiedIncome;
            _tmpVerifiedIncome = _cursor.getInt(_cursorIndexOfVerifiedIncome);
            final int _tmpVisitedMeCnt;
            _tmpVisitedMeCnt = _cursor.getInt(_cursorIndexOfVisitedMeCnt);
            final int _tmpCanAccessMyPrivate;
            _tmpCanAccessMyPrivate = _cursor.getInt(_cursorIndexOfCanAccessMyPrivate);
            final int _tmpRealChat;
            _tmpRealChat = _cursor.getInt(_cursorIndexOfRealChat);
            final int _tmpReactionType;
            _tmpReactionType = _cursor.getInt(_cursorIndexOfReactionType);
            final int _tmpMatchedExpired;
            _tmpMatchedExpired = _cursor.getInt(_cursorIndexOfMatchedExpired);
            final long _tmpMatchedExpiredTime;
            _tmpMatchedExpiredTime = _cursor.getLong(_cursorIndexOfMatchedExpiredTime);
            final int _tmpSentMessageStatus;
            _tmpSentMessageStatus = _cursor.getInt(_cursorIndexOfSentMessageStatus);
            final int _tmpCanWink;
            _tmpCanWink = _cursor.getInt(_cursorIndexOfCanWink);
            final int _tmpSentMessageToUserStatus;
            _tmpSentMessageToUserStatus = _cursor.getInt(_cursorIndexOfSentMessageToUserStatus);
            final int _tmpIsStaff;
            _tmpIsStaff = _cursor.getInt(_cursorIndexOfIsStaff);
            final String _tmpTeamChannelIsOpen;
            if (_cursor.isNull(_cursorIndexOfTeamChannelIsOpen)) {
              _tmpTeamChannelIsOpen = null;
            } else {
              _tmpTeamChannelIsOpen = _cursor.getString(_cursorIndexOfTeamChannelIsOpen);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfMBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfMBackgroundUrl);
            }
            final String _tmpBackgroundAttachId;
            if (_cursor.isNull(_cursorIndexOfMBackgroundAttachId)) {
              _tmpBackgroundAttachId = null;
            } else {
              _tmpBackgroundAttachId = _cursor.getString(_cursorIndexOfMBackgroundAttachId);
            }
            final String _tmpXInfo;
            if (_cursor.isNull(_cursorIndexOfXInfo)) {
              _tmpXInfo = null;
            } else {
              _tmpXInfo = _cursor.getString(_cursorIndexOfXInfo);
            }
            final String _tmpCity;
            if (_cursor.isNull(_cursorIndexOfCity)) {
              _tmpCity = null;
            } else {
              _tmpCity = _cursor.getString(_cursorIndexOfCity);
            }
            final String _tmpCityId;
            if (_cursor.isNull(_cursorIndexOfCityId)) {
              _tmpCityId = null;
            } else {
              _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            }
            final String _tmpCountry;
            if (_cursor.isNull(_cursorIndexOfCountry)) {
              _tmpCountry = null;
            } else {
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
            }
            final String _tmpCountryId;
            if (_cursor.isNull(_cursorIndexOfCountryId)) {
              _tmpCountryId = null;
            } else {
              _tmpCountryId = _cursor.getString(_cursorIndexOfCountryId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final String _tmpStateId;
            if (_cursor.isNull(_cursorIndexOfStateId)) {
              _tmpStateId = null;
            } else {
              _tmpStateId = _cursor.getString(_cursorIndexOfStateId);
            }
            final Location _tmpLocation;
            // Built from the six values read just above; construction does not depend on them, so
            // the object passed to MessageUsers is never null and an absent location shows only as
            // null fields.
            _tmpLocation = new Location(_tmpCity,_tmpCityId,_tmpCountry,_tmpCountryId,_tmpState,_tmpStateId);
            final String _tmpReplyContent;
            if (_cursor.isNull(_cursorIndexOfReplyContent)) {
              _tmpReplyContent = null;
            } else {
              _tmpReplyContent = _cursor.getString(_cursorIndexOfReplyContent);
            }
            final String _tmpHistory_id;
            if (_cursor.isNull(_cursorIndexOfHistoryId)) {
              _tmpHistory_id = null;
            } else {
              _tmpHistory_id = _cursor.getString(_cursorIndexOfHistoryId);
            }
            final String _tmpTo_username;
            if (_cursor.isNull(_cursorIndexOfToUsername)) {
              _tmpTo_username = null;
            } else {
              _tmpTo_username = _cursor.getString(_cursorIndexOfToUsername);
            }
            final String _tmpReplyToAnonymousName;
            if (_cursor.isNull(_cursorIndexOfReplyToAnonymousName)) {
              _tmpReplyToAnonymousName = null;
            } else {
              _tmpReplyToAnonymousName = _cursor.getString(_cursorIndexOfReplyToAnonymousName);
            }
            final String _tmpReplyTypeId;
            if (_cursor.isNull(_cursorIndexOfReplyTypeId)) {
              _tmpReplyTypeId = null;
            } else {
              _tmpReplyTypeId = _cursor.getString(_cursorIndexOfReplyTypeId);
            }
            final int _tmpReplyType;
            _tmpReplyType = _cursor.getInt(_cursorIndexOfReplyType);
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfReplyImage)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfReplyImage);
            }
            final ReplyImageInfo _tmpReplyImage;
            // The stored string, or null for a NULL column, goes to stringToObject, and the
            // resulting ReplyImageInfo goes into ReplyInfo as returned.
            _tmpReplyImage = __replyImageInfoConverter.stringToObject(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfReplyVoice)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfReplyVoice);
            }
            final ReplyVoiceInfo _tmpReplyVoice;
            _tmpReplyVoice = __replyVoiceInfoConverter.stringToObject(_tmp_1);
            final ReplyInfo _tmpReplyInfo;
            // ReplyInfo is assembled from the eight reply columns in its constructor order:
            // content, history id, target username, anonymous name, type id, type, image and
            // voice.
            _tmpReplyInfo = new ReplyInfo(_tmpReplyContent,_tmpHistory_id,_tmpTo_username,_tmpReplyToAnonymousName,_tmpReplyTypeId,_tmpReplyType,_tmpReplyImage,_tmpReplyVoice);
            final String _tmpImageHeight;
            if (_cursor.isNull(_cursorIndexOfImageHeight)) {
              _tmpImageHeight = null;
            } else {
              _tmpImageHeight = _cursor.getString(_cursorIndexOfImageHeight);
            }
            final String _tmpImageWidth;
            if (_cursor.isNull(_cursorIndexOfImageWidth)) {
              _tmpImageWidth = null;
            } else {
              _tmpImageWidth = _cursor.getString(_cursorIndexOfImageWidth);
            }
            final String _tmpLeft;
            if (_cursor.isNull(_cursorIndexOfLeft)) {
              _tmpLeft = null;
            } else {
              _tmpLeft = _cursor.getString(_cursorIndexOfLeft);
            }
            final String _tmpTop;
            if (_cursor.isNull(_cursorIndexOfTop)) {
              _tmpTop = null;
            } else {
              _tmpTop = _cursor.getString(_cursorIndexOfTop);
            }
            final CropInfoEntity _tmpCropInfo;
            // CropInfoEntity takes height, width, left and top, the same order in which the
            // adapters bind them.
            _tmpCropInfo = new CropInfoEntity(_tmpImageHeight,_tmpImageWidth,_tmpLeft,_tmpTop);
            // The constructor order is not the column order: the three embedded objects come right
            // after verifiedIncomeType and before marital, so a new field has to be placed by the
            // constructor's signature, not by the order of the SELECT.
            _item = new MessageUsers(_tmpUserId,_tmpDisplayCertifiedIncomeIcon,_tmpAge,_tmpBody,_tmpDisability,_tmpAvatar,_tmpBlockedMe,_tmpDraft,_tmpDraftCreated,_tmpCreated,_tmpTopTime,_tmpLastMessageCreated,_tmpDistance,_tmpEthnicity,_tmpGender,_tmpHaveKids,_tmpHeadline,_tmpHeight,_tmpIntervalTime,_tmpLastActiveTime,_tmpLastMessage,_tmpLastMessageSenderId,_tmpLastHistoryId,_tmpLiked,_tmpLikedMe,_tmpHidden,_tmpHiddenGender,_tmpVerifiedIncomeType,_tmpLocation,_tmpReplyInfo,_tmpCropInfo,_tmpMarital,_tmpMember,_tmpMessageType,_tmpStatus,_tmpNewMessageCnt,_tmpOnline,_tmpHiddenOnline,_tmpPhotoCnt,_tmpRoomId,_tmpUsername,_tmpVerified,_tmpVerifiedIncome,_tmpVisitedMeCnt,_tmpCanAccessMyPrivate,_tmpRealChat,_tmpReactionType,_tmpMatchedExpired,_tmpMatchedExpiredTime,_tmpSentMessageStatus,_tmpCanWink,_tmpSentMessageToUserStatus,_tmpIsStaff,_tmpTeamChannelIsOpen,_tmpBackgroundUrl,_tmpBackgroundAttachId,_tmpXInfo);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, even when mapping throws; the pooled query
          // object is kept, since the next run reuses it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query object goes back to Room's pool only when this callable is finalized,
        // that is once the LiveData holding it has become unreachable.
        _statement.release();
      }
    });
  }

  // Observable list limited to rows with unread messages; ordering and row mapping are the same as
  // in getAllUsers.
  @Override
  public LiveData<List<MessageUsers>> getAllUnReadUsers() {
    // newMessageCnt > 0 drops rows at 0 and any with a negative or NULL count, so a row enters or
    // leaves the list as its count crosses zero. Example: counts 3, 0 and -1 give a one-row list.
    final String _sql = "SELECT * FROM user_tab WHERE newMessageCnt > 0 ORDER BY CASE WHEN topTime>0 THEN topTime ELSE 0 END DESC,lastMessageCreated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watching the whole table means this list also re-runs after writes that touch only columns
    // it does not filter on, such as updateChatThemeData.
    return __db.getInvalidationTracker().createLiveData(new String[]{"user_tab"}, false, new Callable<List<MessageUsers>>() {
      @Override
      public List<MessageUsers> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDisplayCertifiedIncomeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCertifiedIncomeIcon");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfDisability = CursorUtil.getColumnIndexOrThrow(_cursor, "disability");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfBlockedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "blockedMe");
          final int _cursorIndexOfDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "draft");
          final int _cursorIndexOfDraftCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "draftCreated");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfTopTime = CursorUtil.getColumnIndexOrThrow(_cursor, "topTime");
          final int _cursorIndexOfLastMessageCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageCreated");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final int _cursorIndexOfEthnicity = CursorUtil.getColumnIndexOrThrow(_cursor, "ethnicity");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfHaveKids = CursorUtil.getColumnIndexOrThrow(_cursor, "haveKids");
          final int _cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "headline");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfIntervalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalTime");
          final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActiveTime");
          final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessage");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageSenderId");
          final int _cursorIndexOfLastHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastHistoryId");
          final int _cursorIndexOfLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "liked");
          final int _cursorIndexOfLikedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "likedMe");
          final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
          final int _cursorIndexOfHiddenGender = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenGender");
          final int _cursorIndexOfVerifiedIncomeType = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncomeType");
          final int _cursorIndexOfMarital = CursorUtil.getColumnIndexOrThrow(_cursor, "marital");
          final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfNewMessageCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "newMessageCnt");
          final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
          final int _cursorIndexOfHiddenOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenOnline");
          final int _cursorIndexOfPhotoCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "photoCnt");
          final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfVerifiedIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncome");
          final int _cursorIndexOfVisitedMeCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedMeCnt");
          final int _cursorIndexOfCanAccessMyPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "canAccessMyPrivate");
          final int _cursorIndexOfRealChat = CursorUtil.getColumnIndexOrThrow(_cursor, "real_chat");
          final int _cursorIndexOfReactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_type");
          final int _cursorIndexOfMatchedExpired = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired");
          final int _cursorIndexOfMatchedExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired_time");
          final int _cursorIndexOfSentMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_status");
          final int _cursorIndexOfCanWink = CursorUtil.getColumnIndexOrThrow(_cursor, "canWink");
          final int _cursorIndexOfSentMessageToUserStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_to_user_status");
          final int _cursorIndexOfIsStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "isStaff");
          final int _cursorIndexOfTeamChannelIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "teamChannelIsOpen");
          final int _cursorIndexOfMBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfMBackgroundAttachId = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundAttachId");
          final int _cursorIndexOfXInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "xInfo");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "countryId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfStateId = CursorUtil.getColumnIndexOrThrow(_cursor, "stateId");
          final int _cursorIndexOfReplyContent = CursorUtil.getColumnIndexOrThrow(_cursor, "replyContent");
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfToUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "to_username");
          final int _cursorIndexOfReplyToAnonymousName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToAnonymousName");
          final int _cursorIndexOfReplyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyTypeId");
          final int _cursorIndexOfReplyType = CursorUtil.getColumnIndexOrThrow(_cursor, "replyType");
          final int _cursorIndexOfReplyImage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyImage");
          final int _cursorIndexOfReplyVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "replyVoice");
          final int _cursorIndexOfImageHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "imageHeight");
          final int _cursorIndexOfImageWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "imageWidth");
          final int _cursorIndexOfLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "left");
          final int _cursorIndexOfTop = CursorUtil.getColumnIndexOrThrow(_cursor, "top");
          final List<MessageUsers> _result = new ArrayList<MessageUsers>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageUsers _item;
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final int _tmpDisplayCertifiedIncomeIcon;
            _tmpDisplayCertifiedIncomeIcon = _cursor.getInt(_cursorIndexOfDisplayCertifiedIncomeIcon);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final long _tmpBody;
            _tmpBody = _cursor.getLong(_cursorIndexOfBody);
            final long _tmpDisability;
            _tmpDisability = _cursor.getLong(_cursorIndexOfDisability);
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            final int _tmpBlockedMe;
            _tmpBlockedMe = _cursor.getInt(_cursorIndexOfBlockedMe);
            final String _tmpDraft;
            if (_cursor.isNull(_cursorIndexOfDraft)) {
              _tmpDraft = null;
            } else {
              _tmpDraft = _cursor.getString(_cursorIndexOfDraft);
            }
            final long _tmpDraftCreated;
            _tmpDraftCreated = _cursor.getLong(_cursorIndexOfDraftCreated);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpTopTime;
            _tmpTopTime = _cursor.getLong(_cursorIndexOfTopTime);
            final long _tmpLastMessageCreated;
            _tmpLastMessageCreated = _cursor.getLong(_cursorIndexOfLastMessageCreated);
            final float _tmpDistance;
            _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
            final long _tmpEthnicity;
            _tmpEthnicity = _cursor.getLong(_cursorIndexOfEthnicity);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final String _tmpHaveKids;
            if (_cursor.isNull(_cursorIndexOfHaveKids)) {
              _tmpHaveKids = null;
            } else {
              _tmpHaveKids = _cursor.getString(_cursorIndexOfHaveKids);
            }
            final String _tmpHeadline;
            if (_cursor.isNull(_cursorIndexOfHeadline)) {
              _tmpHeadline = null;
            } else {
              _tmpHeadline = _cursor.getString(_cursorIndexOfHeadline);
            }
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpIntervalTime;
            if (_cursor.isNull(_cursorIndexOfIntervalTime)) {
              _tmpIntervalTime = null;
            } else {
              _tmpIntervalTime = _cursor.getString(_cursorIndexOfIntervalTime);
            }
            final String _tmpLastActiveTime;
            if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
              _tmpLastActiveTime = null;
            } else {
              _tmpLastActiveTime = _cursor.getString(_cursorIndexOfLastActiveTime);
            }
            final String _tmpLastMessage;
            if (_cursor.isNull(_cursorIndexOfLastMessage)) {
              _tmpLastMessage = null;
            } else {
              _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastHistoryId;
            if (_cursor.isNull(_cursorIndexOfLastHistoryId)) {
              _tmpLastHistoryId = null;
            } else {
              _tmpLastHistoryId = _cursor.getString(_cursorIndexOfLastHistoryId);
            }
            final int _tmpLiked;
            _tmpLiked = _cursor.getInt(_cursorIndexOfLiked);
            final int _tmpLikedMe;
            _tmpLikedMe = _cursor.getInt(_cursorIndexOfLikedMe);
            final int _tmpHidden;
            _tmpHidden = _cursor.getInt(_cursorIndexOfHidden);
            final int _tmpHiddenGender;
            _tmpHiddenGender = _cursor.getInt(_cursorIndexOfHiddenGender);
            final int _tmpVerifiedIncomeType;
            _tmpVerifiedIncomeType = _cursor.getInt(_cursorIndexOfVerifiedIncomeType);
            final int _tmpMarital;
            _tmpMarital = _cursor.getInt(_cursorIndexOfMarital);
            final int _tmpMember;
            _tmpMember = _cursor.getInt(_cursorIndexOfMember);
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpNewMessageCnt;
            // Always above 0 in this list, because of the WHERE clause.
            _tmpNewMessageCnt = _cursor.getInt(_cursorIndexOfNewMessageCnt);
            final int _tmpOnline;
            _tmpOnline = _cursor.getInt(_cursorIndexOfOnline);
            final int _tmpHiddenOnline;
            _tmpHiddenOnline = _cursor.getInt(_cursorIndexOfHiddenOnline);
            final int _tmpPhotoCnt;
            _tmpPhotoCnt = _cursor.getInt(_cursorIndexOfPhotoCnt);
            final String _tmpRoomId;
            if (_cursor.isNull(_cursorIndexOfRoomId)) {
              _tmpRoomId = null;
            } else {
              _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final int _tmpVerified;
            _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
            final int _tmpVerifiedIncome;
            _tmpVerifiedIncome = _cursor.getInt(_cursorIndexOfVerifiedIncome);
            final int _tmpVisitedMeCnt;
            _tmpVisitedMeCnt = _cursor.getInt(_cursorIndexOfVisitedMeCnt);
            final int _tmpCanAccessMyPrivate;
            _tmpCanAccessMyPrivate = _cursor.getInt(_cursorIndexOfCanAccessMyPrivate);
            final int _tmpRealChat;
            _tmpRealChat = _cursor.getInt(_cursorIndexOfRealChat);
            final int _tmpReactionType;
            _tmpReactionType = _cursor.getInt(_cursorIndexOfReactionType);
            final int _tmpMatchedExpired;
            _tmpMatchedExpired = _cursor.getInt(_cursorIndexOfMatchedExpired);
            final long _tmpMatchedExpiredTime;
            _tmpMatchedExpiredTime = _cursor.getLong(_cursorIndexOfMatchedExpiredTime);
            final int _tmpSentMessageStatus;
            _tmpSentMessageStatus = _cursor.getInt(_cursorIndexOfSentMessageStatus);
            final int _tmpCanWink;
            _tmpCanWink = _cursor.getInt(_cursorIndexOfCanWink);
            final int _tmpSentMessageToUserStatus;
            _tmpSentMessageToUserStatus = _cursor.getInt(_cursorIndexOfSentMessageToUserStatus);
            final int _tmpIsStaff;
            _tmpIsStaff = _cursor.getInt(_cursorIndexOfIsStaff);
            final String _tmpTeamChannelIsOpen;
            if (_cursor.isNull(_cursorIndexOfTeamChannelIsOpen)) {
              _tmpTeamChannelIsOpen = null;
            } else {
              _tmpTeamChannelIsOpen = _cursor.getString(_cursorIndexOfTeamChannelIsOpen);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfMBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfMBackgroundUrl);
            }
            final String _tmpBackgroundAttachId;
            if (_cursor.isNull(_cursorIndexOfMBackgroundAttachId)) {
              _tmpBackgroundAttachId = null;
            } else {
              _tmpBackgroundAttachId = _cursor.getString(_cursorIndexOfMBackgroundAttachId);
            }
            final String _tmpXInfo;
            if (_cursor.isNull(_cursorIndexOfXInfo)) {
              _tmpXInfo = null;
            } else {
              _tmpXInfo = _cursor.getString(_cursorIndexOfXInfo);
            }
            final String _tmpCity;
            if (_cursor.isNull(_cursorIndexOfCity)) {
              _tmpCity = null;
            } else {
              _tmpCity = _cursor.getString(_cursorIndexOfCity);
            }
            final String _tmpCityId;
            if (_cursor.isNull(_cursorIndexOfCityId)) {
              _tmpCityId = null;
            } else {
              _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            }
            final String _tmpCountry;
            if (_cursor.isNull(_cursorIndexOfCountry)) {
              _tmpCountry = null;
            } else {
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
            }
            final String _tmpCountryId;
            if (_cursor.isNull(_cursorIndexOfCountryId)) {
              _tmpCountryId = null;
            } else {
              _tmpCountryId = _cursor.getString(_cursorIndexOfCountryId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final String _tmpStateId;
            if (_cursor.isNull(_cursorIndexOfStateId)) {
              _tmpStateId = null;
            } else {
              _tmpStateId = _cursor.getString(_cursorIndexOfStateId);
            }
            final Location _tmpLocation;
            _tmpLocation = new Location(_tmpCity,_tmpCityId,_tmpCountry,_tmpCountryId,_tmpState,_tmpStateId);
            final String _tmpReplyContent;
            if (_cursor.isNull(_cursorIndexOfReplyContent)) {
              _tmpReplyContent = null;
            } else {
              _tmpReplyContent = _cursor.getString(_cursorIndexOfReplyContent);
            }
            final String _tmpHistory_id;
            if (_cursor.isNull(_cursorIndexOfHistoryId)) {
              _tmpHistory_id = null;
            } else {
              _tmpHistory_id = _cursor.getString(_cursorIndexOfHistoryId);
            }
            final String _tmpTo_username;
            if (_cursor.isNull(_cursorIndexOfToUsername)) {
              _tmpTo_username = null;
            } else {
              _tmpTo_username = _cursor.getString(_cursorIndexOfToUsername);
            }
            final String _tmpReplyToAnonymousName;
            if (_cursor.isNull(_cursorIndexOfReplyToAnonymousName)) {
              _tmpReplyToAnonymousName = null;
            } else {
              _tmpReplyToAnonymousName = _cursor.getString(_cursorIndexOfReplyToAnonymousName);
            }
            final String _tmpReplyTypeId;
            if (_cursor.isNull(_cursorIndexOfReplyTypeId)) {
              _tmpReplyTypeId = null;
            } else {
              _tmpReplyTypeId = _cursor.getString(_cursorIndexOfReplyTypeId);
            }
            final int _tmpReplyType;
            _tmpReplyType = _cursor.getInt(_cursorIndexOfReplyType);
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfReplyImage)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfReplyImage);
            }
            final ReplyImageInfo _tmpReplyImage;
            _tmpReplyImage = __replyImageInfoConverter.stringToObject(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfReplyVoice)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfReplyVoice);
            }
            final ReplyVoiceInfo _tmpReplyVoice;
            _tmpReplyVoice = __replyVoiceInfoConverter.stringToObject(_tmp_1);
            final ReplyInfo _tmpReplyInfo;
            _tmpReplyInfo = new ReplyInfo(_tmpReplyContent,_tmpHistory_id,_tmpTo_username,_tmpReplyToAnonymousName,_tmpReplyTypeId,_tmpReplyType,_tmpReplyImage,_tmpReplyVoice);
            final String _tmpImageHeight;
            if (_cursor.isNull(_cursorIndexOfImageHeight)) {
              _tmpImageHeight = null;
            } else {
              _tmpImageHeight = _cursor.getString(_cursorIndexOfImageHeight);
            }
            final String _tmpImageWidth;
            if (_cursor.isNull(_cursorIndexOfImageWidth)) {
              _tmpImageWidth = null;
            } else {
              _tmpImageWidth = _cursor.getString(_cursorIndexOfImageWidth);
            }
            final String _tmpLeft;
            if (_cursor.isNull(_cursorIndexOfLeft)) {
              _tmpLeft = null;
            } else {
              _tmpLeft = _cursor.getString(_cursorIndexOfLeft);
            }
            final String _tmpTop;
            if (_cursor.isNull(_cursorIndexOfTop)) {
              _tmpTop = null;
            } else {
              _tmpTop = _cursor.getString(_cursorIndexOfTop);
            }
            final CropInfoEntity _tmpCropInfo;
            _tmpCropInfo = new CropInfoEntity(_tmpImageHeight,_tmpImageWidth,_tmpLeft,_tmpTop);
            _item = new MessageUsers(_tmpUserId,_tmpDisplayCertifiedIncomeIcon,_tmpAge,_tmpBody,_tmpDisability,_tmpAvatar,_tmpBlockedMe,_tmpDraft,_tmpDraftCreated,_tmpCreated,_tmpTopTime,_tmpLastMessageCreated,_tmpDistance,_tmpEthnicity,_tmpGender,_tmpHaveKids,_tmpHeadline,_tmpHeight,_tmpIntervalTime,_tmpLastActiveTime,_tmpLastMessage,_tmpLastMessageSenderId,_tmpLastHistoryId,_tmpLiked,_tmpLikedMe,_tmpHidden,_tmpHiddenGender,_tmpVerifiedIncomeType,_tmpLocation,_tmpReplyInfo,_tmpCropInfo,_tmpMarital,_tmpMember,_tmpMessageType,_tmpStatus,_tmpNewMessageCnt,_tmpOnline,_tmpHiddenOnline,_tmpPhotoCnt,_tmpRoomId,_tmpUsername,_tmpVerified,_tmpVerifiedIncome,_tmpVisitedMeCnt,_tmpCanAccessMyPrivate,_tmpRealChat,_tmpReactionType,_tmpMatchedExpired,_tmpMatchedExpiredTime,_tmpSentMessageStatus,_tmpCanWink,_tmpSentMessageToUserStatus,_tmpIsStaff,_tmpTeamChannelIsOpen,_tmpBackgroundUrl,_tmpBackgroundAttachId,_tmpXInfo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot suspending read with the same ordering as getAllUsers; it returns the rows as they
  // are when the query runs and does not follow later changes.
  @Override
  public Object getAllChatUsers(final Continuation<? super List<MessageUsers>> $completion) {
    final String _sql = "SELECT * FROM user_tab ORDER BY CASE WHEN topTime>0 THEN topTime ELSE 0 END DESC,lastMessageCreated DESC";
    // Acquired per call and released in the finally block below, unlike the LiveData queries,
    // which keep theirs across runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to CoroutinesRoom.execute together with the callable, which links it to
    // cancellation of the calling coroutine.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read on Room's query dispatcher without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageUsers>>() {
      @Override
      public List<MessageUsers> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDisplayCertifiedIncomeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCertifiedIncomeIcon");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfDisability = CursorUtil.getColumnIndexOrThrow(_cursor, "disability");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfBlockedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "blockedMe");
          final int _cursorIndexOfDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "draft");
          final int _cursorIndexOfDraftCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "draftCreated");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfTopTime = CursorUtil.getColumnIndexOrThrow(_cursor, "topTime");
          final int _cursorIndexOfLastMessageCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageCreated");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final int _cursorIndexOfEthnicity = CursorUtil.getColumnIndexOrThrow(_cursor, "ethnicity");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfHaveKids = CursorUtil.getColumnIndexOrThrow(_cursor, "haveKids");
          final int _cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "headline");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfIntervalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalTime");
          final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActiveTime");
          final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessage");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageSenderId");
          final int _cursorIndexOfLastHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastHistoryId");
          final int _cursorIndexOfLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "liked");
          final int _cursorIndexOfLikedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "likedMe");
          final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
          final int _cursorIndexOfHiddenGender = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenGender");
          final int _cursorIndexOfVerifiedIncomeType = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncomeType");
          final int _cursorIndexOfMarital = CursorUtil.getColumnIndexOrThrow(_cursor, "marital");
          final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfNewMessageCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "newMessageCnt");
          final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
          final int _cursorIndexOfHiddenOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenOnline");
          final int _cursorIndexOfPhotoCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "photoCnt");
          final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfVerifiedIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncome");
          final int _cursorIndexOfVisitedMeCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedMeCnt");
          final int _cursorIndexOfCanAccessMyPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "canAccessMyPrivate");
          final int _cursorIndexOfRealChat = CursorUtil.getColumnIndexOrThrow(_cursor, "real_chat");
          final int _cursorIndexOfReactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_type");
          final int _cursorIndexOfMatchedExpired = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired");
          final int _cursorIndexOfMatchedExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired_time");
          final int _cursorIndexOfSentMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_status");
          final int _cursorIndexOfCanWink = CursorUtil.getColumnIndexOrThrow(_cursor, "canWink");
          final int _cursorIndexOfSentMessageToUserStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_to_user_status");
          final int _cursorIndexOfIsStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "isStaff");
          final int _cursorIndexOfTeamChannelIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "teamChannelIsOpen");
          final int _cursorIndexOfMBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfMBackgroundAttachId = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundAttachId");
          final int _cursorIndexOfXInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "xInfo");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "countryId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfStateId = CursorUtil.getColumnIndexOrThrow(_cursor, "stateId");
          final int _cursorIndexOfReplyContent = CursorUtil.getColumnIndexOrThrow(_cursor, "replyContent");
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfToUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "to_username");
          final int _cursorIndexOfReplyToAnonymousName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToAnonymousName");
          final int _cursorIndexOfReplyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyTypeId");
          final int _cursorIndexOfReplyType = CursorUtil.getColumnIndexOrThrow(_cursor, "replyType");
          final int _cursorIndexOfReplyImage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyImage");
          final int _cursorIndexOfReplyVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "replyVoice");
          final int _cursorIndexOfImageHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "imageHeight");
          final int _cursorIndexOfImageWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "imageWidth");
          final int _cursorIndexOfLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "left");
          final int _cursorIndexOfTop = CursorUtil.getColumnIndexOrThrow(_cursor, "top");
          final List<MessageUsers> _result = new ArrayList<MessageUsers>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageUsers _item;
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final int _tmpDisplayCertifiedIncomeIcon;
            _tmpDisplayCertifiedIncomeIcon = _cursor.getInt(_cursorIndexOfDisplayCertifiedIncomeIcon);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final long _tmpBody;
            _tmpBody = _cursor.getLong(_cursorIndexOfBody);
            final long _tmpDisability;
            _tmpDisability = _cursor.getLong(_cursorIndexOfDisability);
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            final int _tmpBlockedMe;
            _tmpBlockedMe = _cursor.getInt(_cursorIndexOfBlockedMe);
            final String _tmpDraft;
            if (_cursor.isNull(_cursorIndexOfDraft)) {
              _tmpDraft = null;
            } else {
              _tmpDraft = _cursor.getString(_cursorIndexOfDraft);
            }
            final long _tmpDraftCreated;
            _tmpDraftCreated = _cursor.getLong(_cursorIndexOfDraftCreated);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpTopTime;
            _tmpTopTime = _cursor.getLong(_cursorIndexOfTopTime);
            final long _tmpLastMessageCreated;
            _tmpLastMessageCreated = _cursor.getLong(_cursorIndexOfLastMessageCreated);
            final float _tmpDistance;
            _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
            final long _tmpEthnicity;
            _tmpEthnicity = _cursor.getLong(_cursorIndexOfEthnicity);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final String _tmpHaveKids;
            if (_cursor.isNull(_cursorIndexOfHaveKids)) {
              _tmpHaveKids = null;
            } else {
              _tmpHaveKids = _cursor.getString(_cursorIndexOfHaveKids);
            }
            final String _tmpHeadline;
            if (_cursor.isNull(_cursorIndexOfHeadline)) {
              _tmpHeadline = null;
            } else {
              _tmpHeadline = _cursor.getString(_cursorIndexOfHeadline);
            }
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpIntervalTime;
            if (_cursor.isNull(_cursorIndexOfIntervalTime)) {
              _tmpIntervalTime = null;
            } else {
              _tmpIntervalTime = _cursor.getString(_cursorIndexOfIntervalTime);
            }
            final String _tmpLastActiveTime;
            if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
              _tmpLastActiveTime = null;
            } else {
              _tmpLastActiveTime = _cursor.getString(_cursorIndexOfLastActiveTime);
            }
            final String _tmpLastMessage;
            if (_cursor.isNull(_cursorIndexOfLastMessage)) {
              _tmpLastMessage = null;
            } else {
              _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastHistoryId;
            if (_cursor.isNull(_cursorIndexOfLastHistoryId)) {
              _tmpLastHistoryId = null;
            } else {
              _tmpLastHistoryId = _cursor.getString(_cursorIndexOfLastHistoryId);
            }
            final int _tmpLiked;
            _tmpLiked = _cursor.getInt(_cursorIndexOfLiked);
            final int _tmpLikedMe;
            _tmpLikedMe = _cursor.getInt(_cursorIndexOfLikedMe);
            final int _tmpHidden;
            _tmpHidden = _cursor.getInt(_cursorIndexOfHidden);
            final int _tmpHiddenGender;
            _tmpHiddenGender = _cursor.getInt(_cursorIndexOfHiddenGender);
            final int _tmpVerifiedIncomeType;
            _tmpVerifiedIncomeType = _cursor.getInt(_cursorIndexOfVerifiedIncomeType);
            final int _tmpMarital;
            _tmpMarital = _cursor.getInt(_cursorIndexOfMarital);
            final int _tmpMember;
            _tmpMember = _cursor.getInt(_cursorIndexOfMember);
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpNewMessageCnt;
            _tmpNewMessageCnt = _cursor.getInt(_cursorIndexOfNewMessageCnt);
            final int _tmpOnline;
            _tmpOnline = _cursor.getInt(_cursorIndexOfOnline);
            final int _tmpHiddenOnline;
            _tmpHiddenOnline = _cursor.getInt(_cursorIndexOfHiddenOnline);
            final int _tmpPhotoCnt;
            _tmpPhotoCnt = _cursor.getInt(_cursorIndexOfPhotoCnt);
            final String _tmpRoomId;
            if (_cursor.isNull(_cursorIndexOfRoomId)) {
              _tmpRoomId = null;
            } else {
              _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final int _tmpVerified;
            _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
            final int _tmpVerifiedIncome;
            _tmpVerifiedIncome = _cursor.getInt(_cursorIndexOfVerifiedIncome);
            final int _tmpVisitedMeCnt;
            _tmpVisitedMeCnt = _cursor.getInt(_cursorIndexOfVisitedMeCnt);
            final int _tmpCanAccessMyPrivate;
            _tmpCanAccessMyPrivate = _cursor.getInt(_cursorIndexOfCanAccessMyPrivate);
            final int _tmpRealChat;
            _tmpRealChat = _cursor.getInt(_cursorIndexOfRealChat);
            final int _tmpReactionType;
            _tmpReactionType = _cursor.getInt(_cursorIndexOfReactionType);
            final int _tmpMatchedExpired;
            _tmpMatchedExpired = _cursor.getInt(_cursorIndexOfMatchedExpired);
            final long _tmpMatchedExpiredTime;
            _tmpMatchedExpiredTime = _cursor.getLong(_cursorIndexOfMatchedExpiredTime);
            final int _tmpSentMessageStatus;
            _tmpSentMessageStatus = _cursor.getInt(_cursorIndexOfSentMessageStatus);
            final int _tmpCanWink;
            _tmpCanWink = _cursor.getInt(_cursorIndexOfCanWink);
            final int _tmpSentMessageToUserStatus;
            _tmpSentMessageToUserStatus = _cursor.getInt(_cursorIndexOfSentMessageToUserStatus);
            final int _tmpIsStaff;
            _tmpIsStaff = _cursor.getInt(_cursorIndexOfIsStaff);
            final String _tmpTeamChannelIsOpen;
            if (_cursor.isNull(_cursorIndexOfTeamChannelIsOpen)) {
              _tmpTeamChannelIsOpen = null;
            } else {
              _tmpTeamChannelIsOpen = _cursor.getString(_cursorIndexOfTeamChannelIsOpen);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfMBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfMBackgroundUrl);
            }
            final String _tmpBackgroundAttachId;
            if (_cursor.isNull(_cursorIndexOfMBackgroundAttachId)) {
              _tmpBackgroundAttachId = null;
            } else {
              _tmpBackgroundAttachId = _cursor.getString(_cursorIndexOfMBackgroundAttachId);
            }
            final String _tmpXInfo;
            if (_cursor.isNull(_cursorIndexOfXInfo)) {
              _tmpXInfo = null;
            } else {
              _tmpXInfo = _cursor.getString(_cursorIndexOfXInfo);
            }
            final String _tmpCity;
            if (_cursor.isNull(_cursorIndexOfCity)) {
              _tmpCity = null;
            } else {
              _tmpCity = _cursor.getString(_cursorIndexOfCity);
            }
            final String _tmpCityId;
            if (_cursor.isNull(_cursorIndexOfCityId)) {
              _tmpCityId = null;
            } else {
              _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            }
            final String _tmpCountry;
            if (_cursor.isNull(_cursorIndexOfCountry)) {
              _tmpCountry = null;
            } else {
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
            }
            final String _tmpCountryId;
            if (_cursor.isNull(_cursorIndexOfCountryId)) {
              _tmpCountryId = null;
            } else {
              _tmpCountryId = _cursor.getString(_cursorIndexOfCountryId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final String _tmpStateId;
            if (_cursor.isNull(_cursorIndexOfStateId)) {
              _tmpStateId = null;
            } else {
              _tmpStateId = _cursor.getString(_cursorIndexOfStateId);
            }
            final Location _tmpLocation;
            _tmpLocation = new Location(_tmpCity,_tmpCityId,_tmpCountry,_tmpCountryId,_tmpState,_tmpStateId);
            final String _tmpReplyContent;
            if (_cursor.isNull(_cursorIndexOfReplyContent)) {
              _tmpReplyContent = null;
            } else {
              _tmpReplyContent = _cursor.getString(_cursorIndexOfReplyContent);
            }
            final String _tmpHistory_id;
            if (_cursor.isNull(_cursorIndexOfHistoryId)) {
              _tmpHistory_id = null;
            } else {
              _tmpHistory_id = _cursor.getString(_cursorIndexOfHistoryId);
            }
            final String _tmpTo_username;
            if (_cursor.isNull(_cursorIndexOfToUsername)) {
              _tmpTo_username = null;
            } else {
              _tmpTo_username = _cursor.getString(_cursorIndexOfToUsername);
            }
            final String _tmpReplyToAnonymousName;
            if (_cursor.isNull(_cursorIndexOfReplyToAnonymousName)) {
              _tmpReplyToAnonymousName = null;
            } else {
              _tmpReplyToAnonymousName = _cursor.getString(_cursorIndexOfReplyToAnonymousName);
            }
            final String _tmpReplyTypeId;
            if (_cursor.isNull(_cursorIndexOfReplyTypeId)) {
              _tmpReplyTypeId = null;
            } else {
              _tmpReplyTypeId = _cursor.getString(_cursorIndexOfReplyTypeId);
            }
            final int _tmpReplyType;
            _tmpReplyType = _cursor.getInt(_cursorIndexOfReplyType);
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfReplyImage)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfReplyImage);
            }
            final ReplyImageInfo _tmpReplyImage;
            _tmpReplyImage = __replyImageInfoConverter.stringToObject(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfReplyVoice)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfReplyVoice);
            }
            final ReplyVoiceInfo _tmpReplyVoice;
            _tmpReplyVoice = __replyVoiceInfoConverter.stringToObject(_tmp_1);
            final ReplyInfo _tmpReplyInfo;
            _tmpReplyInfo = new ReplyInfo(_tmpReplyContent,_tmpHistory_id,_tmpTo_username,_tmpReplyToAnonymousName,_tmpReplyTypeId,_tmpReplyType,_tmpReplyImage,_tmpReplyVoice);
            final String _tmpImageHeight;
            if (_cursor.isNull(_cursorIndexOfImageHeight)) {
              _tmpImageHeight = null;
            } else {
              _tmpImageHeight = _cursor.getString(_cursorIndexOfImageHeight);
            }
            final String _tmpImageWidth;
            if (_cursor.isNull(_cursorIndexOfImageWidth)) {
              _tmpImageWidth = null;
            } else {
              _tmpImageWidth = _cursor.getString(_cursorIndexOfImageWidth);
            }
            final String _tmpLeft;
            if (_cursor.isNull(_cursorIndexOfLeft)) {
              _tmpLeft = null;
            } else {
              _tmpLeft = _cursor.getString(_cursorIndexOfLeft);
            }
            final String _tmpTop;
            if (_cursor.isNull(_cursorIndexOfTop)) {
              _tmpTop = null;
            } else {
              _tmpTop = _cursor.getString(_cursorIndexOfTop);
            }
            final CropInfoEntity _tmpCropInfo;
            _tmpCropInfo = new CropInfoEntity(_tmpImageHeight,_tmpImageWidth,_tmpLeft,_tmpTop);
            _item = new MessageUsers(_tmpUserId,_tmpDisplayCertifiedIncomeIcon,_tmpAge,_tmpBody,_tmpDisability,_tmpAvatar,_tmpBlockedMe,_tmpDraft,_tmpDraftCreated,_tmpCreated,_tmpTopTime,_tmpLastMessageCreated,_tmpDistance,_tmpEthnicity,_tmpGender,_tmpHaveKids,_tmpHeadline,_tmpHeight,_tmpIntervalTime,_tmpLastActiveTime,_tmpLastMessage,_tmpLastMessageSenderId,_tmpLastHistoryId,_tmpLiked,_tmpLikedMe,_tmpHidden,_tmpHiddenGender,_tmpVerifiedIncomeType,_tmpLocation,_tmpReplyInfo,_tmpCropInfo,_tmpMarital,_tmpMember,_tmpMessageType,_tmpStatus,_tmpNewMessageCnt,_tmpOnline,_tmpHiddenOnline,_tmpPhotoCnt,_tmpRoomId,_tmpUsername,_tmpVerified,_tmpVerifiedIncome,_tmpVisitedMeCnt,_tmpCanAccessMyPrivate,_tmpRealChat,_tmpReactionType,_tmpMatchedExpired,_tmpMatchedExpiredTime,_tmpSentMessageStatus,_tmpCanWink,_tmpSentMessageToUserStatus,_tmpIsStaff,_tmpTeamChannelIsOpen,_tmpBackgroundUrl,_tmpBackgroundAttachId,_tmpXInfo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Both cursor and pooled query are given back whether the mapping finished or threw, so
          // each call leaves no statement held.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Blocking, not suspending: runs on the caller's thread and returns the stored rows whose userId
  // is in the array, in the shared topTime and lastMessageCreated order rather than the array's
  // order. Room's query call refuses the main thread unless the database was built to allow
  // main-thread queries.
  @Override
  public List<MessageUsers> getUsersByIds(final String[] userIds) {
    // The SQL text is built per call because the number of placeholders has to equal the number of
    // ids.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM user_tab WHERE userId IN (");
    // A null array fails here with NullPointerException before any SQL is built.
    final int _inputSize = userIds.length;
    // Appends one question mark per id, separated by commas. Example: three ids give WHERE userId
    // IN (?,?,?) and an argument count of 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY CASE WHEN topTime>0 THEN topTime ELSE 0 END DESC,lastMessageCreated DESC");
    final String _sql = _stringBuilder.toString();
    // The 0 counts the query's fixed parameters; it has none besides the IN list.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in array order from position 1. A null entry binds NULL, which matches no row;
    // a repeated id is bound twice but its row appears once, since IN tests membership. Example:
    // {a, a, null} returns at most the single row for a.
    for (String _item : userIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Throws if this blocking read is issued from inside a suspending Room transaction instead of
    // running it outside that transaction.
    __db.assertNotSuspendingTransaction();
    // The query runs synchronously; the cursor is fully read into the list before the method
    // returns.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDisplayCertifiedIncomeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCertifiedIncomeIcon");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfDisability = CursorUtil.getColumnIndexOrThrow(_cursor, "disability");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfBlockedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "blockedMe");
      final int _cursorIndexOfDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "draft");
      final int _cursorIndexOfDraftCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "draftCreated");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfTopTime = CursorUtil.getColumnIndexOrThrow(_cursor, "topTime");
      final int _cursorIndexOfLastMessageCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageCreated");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfEthnicity = CursorUtil.getColumnIndexOrThrow(_cursor, "ethnicity");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfHaveKids = CursorUtil.getColumnIndexOrThrow(_cursor, "haveKids");
      final int _cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "headline");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfIntervalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalTime");
      final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActiveTime");
      final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessage");
      final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageSenderId");
      final int _cursorIndexOfLastHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastHistoryId");
      final int _cursorIndexOfLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "liked");
      final int _cursorIndexOfLikedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "likedMe");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfHiddenGender = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenGender");
      final int _cursorIndexOfVerifiedIncomeType = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncomeType");
      final int _cursorIndexOfMarital = CursorUtil.getColumnIndexOrThrow(_cursor, "marital");
      final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfNewMessageCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "newMessageCnt");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
      final int _cursorIndexOfHiddenOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenOnline");
      final int _cursorIndexOfPhotoCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "photoCnt");
      final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
      final int _cursorIndexOfVerifiedIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncome");
      final int _cursorIndexOfVisitedMeCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedMeCnt");
      final int _cursorIndexOfCanAccessMyPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "canAccessMyPrivate");
      final int _cursorIndexOfRealChat = CursorUtil.getColumnIndexOrThrow(_cursor, "real_chat");
      final int _cursorIndexOfReactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_type");
      final int _cursorIndexOfMatchedExpired = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired");
      final int _cursorIndexOfMatchedExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired_time");
      final int _cursorIndexOfSentMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_status");
      final int _cursorIndexOfCanWink = CursorUtil.getColumnIndexOrThrow(_cursor, "canWink");
      final int _cursorIndexOfSentMessageToUserStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_to_user_status");
      final int _cursorIndexOfIsStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "isStaff");
      final int _cursorIndexOfTeamChannelIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "teamChannelIsOpen");
      final int _cursorIndexOfMBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
      final int _cursorIndexOfMBackgroundAttachId = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundAttachId");
      final int _cursorIndexOfXInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "xInfo");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "countryId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStateId = CursorUtil.getColumnIndexOrThrow(_cursor, "stateId");
      final int _cursorIndexOfReplyContent = CursorUtil.getColumnIndexOrThrow(_cursor, "replyContent");
      final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
      final int _cursorIndexOfToUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "to_username");
      final int _cursorIndexOfReplyToAnonymousName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToAnonymousName");
      final int _cursorIndexOfReplyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyTypeId");
      final int _cursorIndexOfReplyType = CursorUtil.getColumnIndexOrThrow(_cursor, "replyType");
      final int _cursorIndexOfReplyImage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyImage");
      final int _cursorIndexOfReplyVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "replyVoice");
      final int _cursorIndexOfImageHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "imageHeight");
      final int _cursorIndexOfImageWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "imageWidth");
      final int _cursorIndexOfLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "left");
      final int _cursorIndexOfTop = CursorUtil.getColumnIndexOrThrow(_cursor, "top");
      final List<MessageUsers> _result = new ArrayList<MessageUsers>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageUsers _item_1;
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final int _tmpDisplayCertifiedIncomeIcon;
        _tmpDisplayCertifiedIncomeIcon = _cursor.getInt(_cursorIndexOfDisplayCertifiedIncomeIcon);
        final int _tmpAge;
        _tmpAge = _cursor.getInt(_cursorIndexOfAge);
        final long _tmpBody;
        _tmpBody = _cursor.getLong(_cursorIndexOfBody);
        final long _tmpDisability;
        _tmpDisability = _cursor.getLong(_cursorIndexOfDisability);
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        final int _tmpBlockedMe;
        _tmpBlockedMe = _cursor.getInt(_cursorIndexOfBlockedMe);
        final String _tmpDraft;
        if (_cursor.isNull(_cursorIndexOfDraft)) {
          _tmpDraft = null;
        } else {
          _tmpDraft = _cursor.getString(_cursorIndexOfDraft);
        }
        final long _tmpDraftCreated;
        _tmpDraftCreated = _cursor.getLong(_cursorIndexOfDraftCreated);
        final long _tmpCreated;
        _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
        final long _tmpTopTime;
        _tmpTopTime = _cursor.getLong(_cursorIndexOfTopTime);
        final long _tmpLastMessageCreated;
        _tmpLastMessageCreated = _cursor.getLong(_cursorIndexOfLastMessageCreated);
        final float _tmpDistance;
        _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
        final long _tmpEthnicity;
        _tmpEthnicity = _cursor.getLong(_cursorIndexOfEthnicity);
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final String _tmpHaveKids;
        if (_cursor.isNull(_cursorIndexOfHaveKids)) {
          _tmpHaveKids = null;
        } else {
          _tmpHaveKids = _cursor.getString(_cursorIndexOfHaveKids);
        }
        final String _tmpHeadline;
        if (_cursor.isNull(_cursorIndexOfHeadline)) {
          _tmpHeadline = null;
        } else {
          _tmpHeadline = _cursor.getString(_cursorIndexOfHeadline);
        }
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        final String _tmpIntervalTime;
        if (_cursor.isNull(_cursorIndexOfIntervalTime)) {
          _tmpIntervalTime = null;
        } else {
          _tmpIntervalTime = _cursor.getString(_cursorIndexOfIntervalTime);
        }
        final String _tmpLastActiveTime;
        if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
          _tmpLastActiveTime = null;
        } else {
          _tmpLastActiveTime = _cursor.getString(_cursorIndexOfLastActiveTime);
        }
        final String _tmpLastMessage;
        if (_cursor.isNull(_cursorIndexOfLastMessage)) {
          _tmpLastMessage = null;
        } else {
          _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
        }
        final String _tmpLastMessageSenderId;
        if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
          _tmpLastMessageSenderId = null;
        } else {
          _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
        }
        final String _tmpLastHistoryId;
        if (_cursor.isNull(_cursorIndexOfLastHistoryId)) {
          _tmpLastHistoryId = null;
        } else {
          _tmpLastHistoryId = _cursor.getString(_cursorIndexOfLastHistoryId);
        }
        final int _tmpLiked;
        _tmpLiked = _cursor.getInt(_cursorIndexOfLiked);
        final int _tmpLikedMe;
        _tmpLikedMe = _cursor.getInt(_cursorIndexOfLikedMe);
        final int _tmpHidden;
        _tmpHidden = _cursor.getInt(_cursorIndexOfHidden);
        final int _tmpHiddenGender;
        _tmpHiddenGender = _cursor.getInt(_cursorIndexOfHiddenGender);
        final int _tmpVerifiedIncomeType;
        _tmpVerifiedIncomeType = _cursor.getInt(_cursorIndexOfVerifiedIncomeType);
        final int _tmpMarital;
        _tmpMarital = _cursor.getInt(_cursorIndexOfMarital);
        final int _tmpMember;
        _tmpMember = _cursor.getInt(_cursorIndexOfMember);
        final String _tmpMessageType;
        if (_cursor.isNull(_cursorIndexOfMessageType)) {
          _tmpMessageType = null;
        } else {
          _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
        }
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final int _tmpNewMessageCnt;
        _tmpNewMessageCnt = _cursor.getInt(_cursorIndexOfNewMessageCnt);
        final int _tmpOnline;
        _tmpOnline = _cursor.getInt(_cursorIndexOfOnline);
        final int _tmpHiddenOnline;
        _tmpHiddenOnline = _cursor.getInt(_cursorIndexOfHiddenOnline);
        final int _tmpPhotoCnt;
        _tmpPhotoCnt = _cursor.getInt(_cursorIndexOfPhotoCnt);
        final String _tmpRoomId;
        if (_cursor.isNull(_cursorIndexOfRoomId)) {
          _tmpRoomId = null;
        } else {
          _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
        }
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final int _tmpVerified;
        _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
        final int _tmpVerifiedIncome;
        _tmpVerifiedIncome = _cursor.getInt(_cursorIndexOfVerifiedIncome);
        final int _tmpVisitedMeCnt;
        _tmpVisitedMeCnt = _cursor.getInt(_cursorIndexOfVisitedMeCnt);
        final int _tmpCanAccessMyPrivate;
        _tmpCanAccessMyPrivate = _cursor.getInt(_cursorIndexOfCanAccessMyPrivate);
        final int _tmpRealChat;
        _tmpRealChat = _cursor.getInt(_cursorIndexOfRealChat);
        final int _tmpReactionType;
        _tmpReactionType = _cursor.getInt(_cursorIndexOfReactionType);
        final int _tmpMatchedExpired;
        _tmpMatchedExpired = _cursor.getInt(_cursorIndexOfMatchedExpired);
        final long _tmpMatchedExpiredTime;
        _tmpMatchedExpiredTime = _cursor.getLong(_cursorIndexOfMatchedExpiredTime);
        final int _tmpSentMessageStatus;
        _tmpSentMessageStatus = _cursor.getInt(_cursorIndexOfSentMessageStatus);
        final int _tmpCanWink;
        _tmpCanWink = _cursor.getInt(_cursorIndexOfCanWink);
        final int _tmpSentMessageToUserStatus;
        _tmpSentMessageToUserStatus = _cursor.getInt(_cursorIndexOfSentMessageToUserStatus);
        final int _tmpIsStaff;
        _tmpIsStaff = _cursor.getInt(_cursorIndexOfIsStaff);
        final String _tmpTeamChannelIsOpen;
        if (_cursor.isNull(_cursorIndexOfTeamChannelIsOpen)) {
          _tmpTeamChannelIsOpen = null;
        } else {
          _tmpTeamChannelIsOpen = _cursor.getString(_cursorIndexOfTeamChannelIsOpen);
        }
        final String _tmpBackgroundUrl;
        if (_cursor.isNull(_cursorIndexOfMBackgroundUrl)) {
          _tmpBackgroundUrl = null;
        } else {
          _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfMBackgroundUrl);
        }
        final String _tmpBackgroundAttachId;
        if (_cursor.isNull(_cursorIndexOfMBackgroundAttachId)) {
          _tmpBackgroundAttachId = null;
        } else {
          _tmpBackgroundAttachId = _cursor.getString(_cursorIndexOfMBackgroundAttachId);
        }
        final String _tmpXInfo;
        if (_cursor.isNull(_cursorIndexOfXInfo)) {
          _tmpXInfo = null;
        } else {
          _tmpXInfo = _cursor.getString(_cursorIndexOfXInfo);
        }
        final String _tmpCity;
        if (_cursor.isNull(_cursorIndexOfCity)) {
          _tmpCity = null;
        } else {
          _tmpCity = _cursor.getString(_cursorIndexOfCity);
        }
        final String _tmpCityId;
        if (_cursor.isNull(_cursorIndexOfCityId)) {
          _tmpCityId = null;
        } else {
          _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
        }
        final String _tmpCountry;
        if (_cursor.isNull(_cursorIndexOfCountry)) {
          _tmpCountry = null;
        } else {
          _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
        }
        final String _tmpCountryId;
        if (_cursor.isNull(_cursorIndexOfCountryId)) {
          _tmpCountryId = null;
        } else {
          _tmpCountryId = _cursor.getString(_cursorIndexOfCountryId);
        }
        final String _tmpState;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final String _tmpStateId;
        if (_cursor.isNull(_cursorIndexOfStateId)) {
          _tmpStateId = null;
        } else {
          _tmpStateId = _cursor.getString(_cursorIndexOfStateId);
        }
        final Location _tmpLocation;
        _tmpLocation = new Location(_tmpCity,_tmpCityId,_tmpCountry,_tmpCountryId,_tmpState,_tmpStateId);
        final String _tmpReplyContent;
        if (_cursor.isNull(_cursorIndexOfReplyContent)) {
          _tmpReplyContent = null;
        } else {
          _tmpReplyContent = _cursor.getString(_cursorIndexOfReplyContent);
        }
        final String _tmpHistory_id;
        if (_cursor.isNull(_cursorIndexOfHistoryId)) {
          _tmpHistory_id = null;
        } else {
          _tmpHistory_id = _cursor.getString(_cursorIndexOfHistoryId);
        }
        final String _tmpTo_username;
        if (_cursor.isNull(_cursorIndexOfToUsername)) {
          _tmpTo_username = null;
        } else {
          _tmpTo_username = _cursor.getString(_cursorIndexOfToUsername);
        }
        final String _tmpReplyToAnonymousName;
        if (_cursor.isNull(_cursorIndexOfReplyToAnonymousName)) {
          _tmpReplyToAnonymousName = null;
        } else {
          _tmpReplyToAnonymousName = _cursor.getString(_cursorIndexOfReplyToAnonymousName);
        }
        final String _tmpReplyTypeId;
        if (_cursor.isNull(_cursorIndexOfReplyTypeId)) {
          _tmpReplyTypeId = null;
        } else {
          _tmpReplyTypeId = _cursor.getString(_cursorIndexOfReplyTypeId);
        }
        final int _tmpReplyType;
        _tmpReplyType = _cursor.getInt(_cursorIndexOfReplyType);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfReplyImage)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfReplyImage);
        }
        final ReplyImageInfo _tmpReplyImage;
        _tmpReplyImage = __replyImageInfoConverter.stringToObject(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfReplyVoice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfReplyVoice);
        }
        final ReplyVoiceInfo _tmpReplyVoice;
        _tmpReplyVoice = __replyVoiceInfoConverter.stringToObject(_tmp_1);
        final ReplyInfo _tmpReplyInfo;
        _tmpReplyInfo = new ReplyInfo(_tmpReplyContent,_tmpHistory_id,_tmpTo_username,_tmpReplyToAnonymousName,_tmpReplyTypeId,_tmpReplyType,_tmpReplyImage,_tmpReplyVoice);
        final String _tmpImageHeight;
        if (_cursor.isNull(_cursorIndexOfImageHeight)) {
          _tmpImageHeight = null;
        } else {
          _tmpImageHeight = _cursor.getString(_cursorIndexOfImageHeight);
        }
        final String _tmpImageWidth;
        if (_cursor.isNull(_cursorIndexOfImageWidth)) {
          _tmpImageWidth = null;
        } else {
          _tmpImageWidth = _cursor.getString(_cursorIndexOfImageWidth);
        }
        final String _tmpLeft;
        if (_cursor.isNull(_cursorIndexOfLeft)) {
          _tmpLeft = null;
        } else {
          _tmpLeft = _cursor.getString(_cursorIndexOfLeft);
        }
        final String _tmpTop;
        if (_cursor.isNull(_cursorIndexOfTop)) {
          _tmpTop = null;
        } else {
          _tmpTop = _cursor.getString(_cursorIndexOfTop);
        }
        final CropInfoEntity _tmpCropInfo;
        _tmpCropInfo = new CropInfoEntity(_tmpImageHeight,_tmpImageWidth,_tmpLeft,_tmpTop);
        _item_1 = new MessageUsers(_tmpUserId,_tmpDisplayCertifiedIncomeIcon,_tmpAge,_tmpBody,_tmpDisability,_tmpAvatar,_tmpBlockedMe,_tmpDraft,_tmpDraftCreated,_tmpCreated,_tmpTopTime,_tmpLastMessageCreated,_tmpDistance,_tmpEthnicity,_tmpGender,_tmpHaveKids,_tmpHeadline,_tmpHeight,_tmpIntervalTime,_tmpLastActiveTime,_tmpLastMessage,_tmpLastMessageSenderId,_tmpLastHistoryId,_tmpLiked,_tmpLikedMe,_tmpHidden,_tmpHiddenGender,_tmpVerifiedIncomeType,_tmpLocation,_tmpReplyInfo,_tmpCropInfo,_tmpMarital,_tmpMember,_tmpMessageType,_tmpStatus,_tmpNewMessageCnt,_tmpOnline,_tmpHiddenOnline,_tmpPhotoCnt,_tmpRoomId,_tmpUsername,_tmpVerified,_tmpVerifiedIncome,_tmpVisitedMeCnt,_tmpCanAccessMyPrivate,_tmpRealChat,_tmpReactionType,_tmpMatchedExpired,_tmpMatchedExpiredTime,_tmpSentMessageStatus,_tmpCanWink,_tmpSentMessageToUserStatus,_tmpIsStaff,_tmpTeamChannelIsOpen,_tmpBackgroundUrl,_tmpBackgroundAttachId,_tmpXInfo);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Suspending lookup of one user's full row, not only its draft columns; resumes the caller with
  // null when no row has that userId.
  @Override
  public Object getDraftByUserId(final String userId,
      final Continuation<? super MessageUsers> $completion) {
    // LIMIT 1 stops after the first match, so the result is at most one object.
    final String _sql = "SELECT * FROM user_tab WHERE  userId = ? LIMIT 1";
    // Sized for one argument and bound right here, before the work is handed to the executor, so
    // the callable only reads the finished query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userId binds NULL; userId = NULL is never true in SQL, so the lookup then returns
    // null.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs without a transaction on Room's query dispatcher; the callable closes the cursor and
    // releases the pooled query in its finally block.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageUsers>() {
      @Override
      public MessageUsers call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDisplayCertifiedIncomeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "displayCertifiedIncomeIcon");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfDisability = CursorUtil.getColumnIndexOrThrow(_cursor, "disability");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfBlockedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "blockedMe");
          final int _cursorIndexOfDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "draft");
          final int _cursorIndexOfDraftCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "draftCreated");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfTopTime = CursorUtil.getColumnIndexOrThrow(_cursor, "topTime");
          final int _cursorIndexOfLastMessageCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageCreated");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final int _cursorIndexOfEthnicity = CursorUtil.getColumnIndexOrThrow(_cursor, "ethnicity");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfHaveKids = CursorUtil.getColumnIndexOrThrow(_cursor, "haveKids");
          final int _cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "headline");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfIntervalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "intervalTime");
          final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActiveTime");
          final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessage");
          final int _cursorIndexOfLastMessageSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageSenderId");
          final int _cursorIndexOfLastHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastHistoryId");
          final int _cursorIndexOfLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "liked");
          final int _cursorIndexOfLikedMe = CursorUtil.getColumnIndexOrThrow(_cursor, "likedMe");
          final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
          final int _cursorIndexOfHiddenGender = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenGender");
          final int _cursorIndexOfVerifiedIncomeType = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncomeType");
          final int _cursorIndexOfMarital = CursorUtil.getColumnIndexOrThrow(_cursor, "marital");
          final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfNewMessageCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "newMessageCnt");
          final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
          final int _cursorIndexOfHiddenOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenOnline");
          final int _cursorIndexOfPhotoCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "photoCnt");
          final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfVerifiedIncome = CursorUtil.getColumnIndexOrThrow(_cursor, "verifiedIncome");
          final int _cursorIndexOfVisitedMeCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "visitedMeCnt");
          final int _cursorIndexOfCanAccessMyPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "canAccessMyPrivate");
          final int _cursorIndexOfRealChat = CursorUtil.getColumnIndexOrThrow(_cursor, "real_chat");
          final int _cursorIndexOfReactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_type");
          final int _cursorIndexOfMatchedExpired = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired");
          final int _cursorIndexOfMatchedExpiredTime = CursorUtil.getColumnIndexOrThrow(_cursor, "matched_expired_time");
          final int _cursorIndexOfSentMessageStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_status");
          final int _cursorIndexOfCanWink = CursorUtil.getColumnIndexOrThrow(_cursor, "canWink");
          final int _cursorIndexOfSentMessageToUserStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_message_to_user_status");
          final int _cursorIndexOfIsStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "isStaff");
          final int _cursorIndexOfTeamChannelIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "teamChannelIsOpen");
          final int _cursorIndexOfMBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfMBackgroundAttachId = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundAttachId");
          final int _cursorIndexOfXInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "xInfo");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfCityId = CursorUtil.getColumnIndexOrThrow(_cursor, "cityId");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "countryId");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfStateId = CursorUtil.getColumnIndexOrThrow(_cursor, "stateId");
          final int _cursorIndexOfReplyContent = CursorUtil.getColumnIndexOrThrow(_cursor, "replyContent");
          final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "history_id");
          final int _cursorIndexOfToUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "to_username");
          final int _cursorIndexOfReplyToAnonymousName = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToAnonymousName");
          final int _cursorIndexOfReplyTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyTypeId");
          final int _cursorIndexOfReplyType = CursorUtil.getColumnIndexOrThrow(_cursor, "replyType");
          final int _cursorIndexOfReplyImage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyImage");
          final int _cursorIndexOfReplyVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "replyVoice");
          final int _cursorIndexOfImageHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "imageHeight");
          final int _cursorIndexOfImageWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "imageWidth");
          final int _cursorIndexOfLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "left");
          final int _cursorIndexOfTop = CursorUtil.getColumnIndexOrThrow(_cursor, "top");
          final MessageUsers _result;
          // moveToFirst is false for an empty result, which selects the null branch below instead
          // of building an object.
          if(_cursor.moveToFirst()) {
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final int _tmpDisplayCertifiedIncomeIcon;
            _tmpDisplayCertifiedIncomeIcon = _cursor.getInt(_cursorIndexOfDisplayCertifiedIncomeIcon);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final long _tmpBody;
            _tmpBody = _cursor.getLong(_cursorIndexOfBody);
            final long _tmpDisability;
            _tmpDisability = _cursor.getLong(_cursorIndexOfDisability);
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            final int _tmpBlockedMe;
            _tmpBlockedMe = _cursor.getInt(_cursorIndexOfBlockedMe);
            final String _tmpDraft;
            if (_cursor.isNull(_cursorIndexOfDraft)) {
              _tmpDraft = null;
            } else {
              _tmpDraft = _cursor.getString(_cursorIndexOfDraft);
            }
            final long _tmpDraftCreated;
            _tmpDraftCreated = _cursor.getLong(_cursorIndexOfDraftCreated);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpTopTime;
            _tmpTopTime = _cursor.getLong(_cursorIndexOfTopTime);
            final long _tmpLastMessageCreated;
            _tmpLastMessageCreated = _cursor.getLong(_cursorIndexOfLastMessageCreated);
            final float _tmpDistance;
            _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
            final long _tmpEthnicity;
            _tmpEthnicity = _cursor.getLong(_cursorIndexOfEthnicity);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final String _tmpHaveKids;
            if (_cursor.isNull(_cursorIndexOfHaveKids)) {
              _tmpHaveKids = null;
            } else {
              _tmpHaveKids = _cursor.getString(_cursorIndexOfHaveKids);
            }
            final String _tmpHeadline;
            if (_cursor.isNull(_cursorIndexOfHeadline)) {
              _tmpHeadline = null;
            } else {
              _tmpHeadline = _cursor.getString(_cursorIndexOfHeadline);
            }
            final int _tmpHeight;
            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
            final String _tmpIntervalTime;
            if (_cursor.isNull(_cursorIndexOfIntervalTime)) {
              _tmpIntervalTime = null;
            } else {
              _tmpIntervalTime = _cursor.getString(_cursorIndexOfIntervalTime);
            }
            final String _tmpLastActiveTime;
            if (_cursor.isNull(_cursorIndexOfLastActiveTime)) {
              _tmpLastActiveTime = null;
            } else {
              _tmpLastActiveTime = _cursor.getString(_cursorIndexOfLastActiveTime);
            }
            final String _tmpLastMessage;
            if (_cursor.isNull(_cursorIndexOfLastMessage)) {
              _tmpLastMessage = null;
            } else {
              _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
            }
            final String _tmpLastMessageSenderId;
            if (_cursor.isNull(_cursorIndexOfLastMessageSenderId)) {
              _tmpLastMessageSenderId = null;
            } else {
              _tmpLastMessageSenderId = _cursor.getString(_cursorIndexOfLastMessageSenderId);
            }
            final String _tmpLastHistoryId;
            if (_cursor.isNull(_cursorIndexOfLastHistoryId)) {
              _tmpLastHistoryId = null;
            } else {
              _tmpLastHistoryId = _cursor.getString(_cursorIndexOfLastHistoryId);
            }
            final int _tmpLiked;
            _tmpLiked = _cursor.getInt(_cursorIndexOfLiked);
            final int _tmpLikedMe;
            _tmpLikedMe = _cursor.getInt(_cursorIndexOfLikedMe);
            final int _tmpHidden;
            _tmpHidden = _cursor.getInt(_cursorIndexOfHidden);
            final int _tmpHiddenGender;
            _tmpHiddenGender = _cursor.getInt(_cursorIndexOfHiddenGender);
            final int _tmpVerifiedIncomeType;
            _tmpVerifiedIncomeType = _cursor.getInt(_cursorIndexOfVerifiedIncomeType);
            final int _tmpMarital;
            _tmpMarital = _cursor.getInt(_cursorIndexOfMarital);
            final int _tmpMember;
            _tmpMember = _cursor.getInt(_cursorIndexOfMember);
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpNewMessageCnt;
            _tmpNewMessageCnt = _cursor.getInt(_cursorIndexOfNewMessageCnt);
            final int _tmpOnline;
            _tmpOnline = _cursor.getInt(_cursorIndexOfOnline);
            final int _tmpHiddenOnline;
            _tmpHiddenOnline = _cursor.getInt(_cursorIndexOfHiddenOnline);
            final int _tmpPhotoCnt;
            _tmpPhotoCnt = _cursor.getInt(_cursorIndexOfPhotoCnt);
            final String _tmpRoomId;
            if (_cursor.isNull(_cursorIndexOfRoomId)) {
              _tmpRoomId = null;
            } else {
              _tmpRoomId = _cursor.getString(_cursorIndexOfRoomId);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final int _tmpVerified;
            _tmpVerified = _cursor.getInt(_cursorIndexOfVerified);
            final int _tmpVerifiedIncome;
            _tmpVerifiedIncome = _cursor.getInt(_cursorIndexOfVerifiedIncome);
            final int _tmpVisitedMeCnt;
            _tmpVisitedMeCnt = _cursor.getInt(_cursorIndexOfVisitedMeCnt);
            final int _tmpCanAccessMyPrivate;
            _tmpCanAccessMyPrivate = _cursor.getInt(_cursorIndexOfCanAccessMyPrivate);
            final int _tmpRealChat;
            _tmpRealChat = _cursor.getInt(_cursorIndexOfRealChat);
            final int _tmpReactionType;
            _tmpReactionType = _cursor.getInt(_cursorIndexOfReactionType);
            final int _tmpMatchedExpired;
            _tmpMatchedExpired = _cursor.getInt(_cursorIndexOfMatchedExpired);
            final long _tmpMatchedExpiredTime;
            _tmpMatchedExpiredTime = _cursor.getLong(_cursorIndexOfMatchedExpiredTime);
            final int _tmpSentMessageStatus;
            _tmpSentMessageStatus = _cursor.getInt(_cursorIndexOfSentMessageStatus);
            final int _tmpCanWink;
            _tmpCanWink = _cursor.getInt(_cursorIndexOfCanWink);
            final int _tmpSentMessageToUserStatus;
            _tmpSentMessageToUserStatus = _cursor.getInt(_cursorIndexOfSentMessageToUserStatus);
            final int _tmpIsStaff;
            _tmpIsStaff = _cursor.getInt(_cursorIndexOfIsStaff);
            final String _tmpTeamChannelIsOpen;
            if (_cursor.isNull(_cursorIndexOfTeamChannelIsOpen)) {
              _tmpTeamChannelIsOpen = null;
            } else {
              _tmpTeamChannelIsOpen = _cursor.getString(_cursorIndexOfTeamChannelIsOpen);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfMBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfMBackgroundUrl);
            }
            final String _tmpBackgroundAttachId;
            if (_cursor.isNull(_cursorIndexOfMBackgroundAttachId)) {
              _tmpBackgroundAttachId = null;
            } else {
              _tmpBackgroundAttachId = _cursor.getString(_cursorIndexOfMBackgroundAttachId);
            }
            final String _tmpXInfo;
            if (_cursor.isNull(_cursorIndexOfXInfo)) {
              _tmpXInfo = null;
            } else {
              _tmpXInfo = _cursor.getString(_cursorIndexOfXInfo);
            }
            final String _tmpCity;
            if (_cursor.isNull(_cursorIndexOfCity)) {
              _tmpCity = null;
            } else {
              _tmpCity = _cursor.getString(_cursorIndexOfCity);
            }
            final String _tmpCityId;
            if (_cursor.isNull(_cursorIndexOfCityId)) {
              _tmpCityId = null;
            } else {
              _tmpCityId = _cursor.getString(_cursorIndexOfCityId);
            }
            final String _tmpCountry;
            if (_cursor.isNull(_cursorIndexOfCountry)) {
              _tmpCountry = null;
            } else {
              _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
            }
            final String _tmpCountryId;
            if (_cursor.isNull(_cursorIndexOfCountryId)) {
              _tmpCountryId = null;
            } else {
              _tmpCountryId = _cursor.getString(_cursorIndexOfCountryId);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final String _tmpStateId;
            if (_cursor.isNull(_cursorIndexOfStateId)) {
              _tmpStateId = null;
            } else {
              _tmpStateId = _cursor.getString(_cursorIndexOfStateId);
            }
            final Location _tmpLocation;
            _tmpLocation = new Location(_tmpCity,_tmpCityId,_tmpCountry,_tmpCountryId,_tmpState,_tmpStateId);
            final String _tmpReplyContent;
            if (_cursor.isNull(_cursorIndexOfReplyContent)) {
              _tmpReplyContent = null;
            } else {
              _tmpReplyContent = _cursor.getString(_cursorIndexOfReplyContent);
            }
            final String _tmpHistory_id;
            if (_cursor.isNull(_cursorIndexOfHistoryId)) {
              _tmpHistory_id = null;
            } else {
              _tmpHistory_id = _cursor.getString(_cursorIndexOfHistoryId);
            }
            final String _tmpTo_username;
            if (_cursor.isNull(_cursorIndexOfToUsername)) {
              _tmpTo_username = null;
            } else {
              _tmpTo_username = _cursor.getString(_cursorIndexOfToUsername);
            }
            final String _tmpReplyToAnonymousName;
            if (_cursor.isNull(_cursorIndexOfReplyToAnonymousName)) {
              _tmpReplyToAnonymousName = null;
            } else {
              _tmpReplyToAnonymousName = _cursor.getString(_cursorIndexOfReplyToAnonymousName);
            }
            final String _tmpReplyTypeId;
            if (_cursor.isNull(_cursorIndexOfReplyTypeId)) {
              _tmpReplyTypeId = null;
            } else {
              _tmpReplyTypeId = _cursor.getString(_cursorIndexOfReplyTypeId);
            }
            final int _tmpReplyType;
            _tmpReplyType = _cursor.getInt(_cursorIndexOfReplyType);
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfReplyImage)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfReplyImage);
            }
            final ReplyImageInfo _tmpReplyImage;
            _tmpReplyImage = __replyImageInfoConverter.stringToObject(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfReplyVoice)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfReplyVoice);
            }
            final ReplyVoiceInfo _tmpReplyVoice;
            _tmpReplyVoice = __replyVoiceInfoConverter.stringToObject(_tmp_1);
            final ReplyInfo _tmpReplyInfo;
            _tmpReplyInfo = new ReplyInfo(_tmpReplyContent,_tmpHistory_id,_tmpTo_username,_tmpReplyToAnonymousName,_tmpReplyTypeId,_tmpReplyType,_tmpReplyImage,_tmpReplyVoice);
            final String _tmpImageHeight;
            if (_cursor.isNull(_cursorIndexOfImageHeight)) {
              _tmpImageHeight = null;
            } else {
              _tmpImageHeight = _cursor.getString(_cursorIndexOfImageHeight);
            }
            final String _tmpImageWidth;
            if (_cursor.isNull(_cursorIndexOfImageWidth)) {
              _tmpImageWidth = null;
            } else {
              _tmpImageWidth = _cursor.getString(_cursorIndexOfImageWidth);
            }
            final String _tmpLeft;
            if (_cursor.isNull(_cursorIndexOfLeft)) {
              _tmpLeft = null;
            } else {
              _tmpLeft = _cursor.getString(_cursorIndexOfLeft);
            }
            final String _tmpTop;
            if (_cursor.isNull(_cursorIndexOfTop)) {
              _tmpTop = null;
            } else {
              _tmpTop = _cursor.getString(_cursorIndexOfTop);
            }
            final CropInfoEntity _tmpCropInfo;
            _tmpCropInfo = new CropInfoEntity(_tmpImageHeight,_tmpImageWidth,_tmpLeft,_tmpTop);
            _result = new MessageUsers(_tmpUserId,_tmpDisplayCertifiedIncomeIcon,_tmpAge,_tmpBody,_tmpDisability,_tmpAvatar,_tmpBlockedMe,_tmpDraft,_tmpDraftCreated,_tmpCreated,_tmpTopTime,_tmpLastMessageCreated,_tmpDistance,_tmpEthnicity,_tmpGender,_tmpHaveKids,_tmpHeadline,_tmpHeight,_tmpIntervalTime,_tmpLastActiveTime,_tmpLastMessage,_tmpLastMessageSenderId,_tmpLastHistoryId,_tmpLiked,_tmpLikedMe,_tmpHidden,_tmpHiddenGender,_tmpVerifiedIncomeType,_tmpLocation,_tmpReplyInfo,_tmpCropInfo,_tmpMarital,_tmpMember,_tmpMessageType,_tmpStatus,_tmpNewMessageCnt,_tmpOnline,_tmpHiddenOnline,_tmpPhotoCnt,_tmpRoomId,_tmpUsername,_tmpVerified,_tmpVerifiedIncome,_tmpVisitedMeCnt,_tmpCanAccessMyPrivate,_tmpRealChat,_tmpReactionType,_tmpMatchedExpired,_tmpMatchedExpiredTime,_tmpSentMessageStatus,_tmpCanWink,_tmpSentMessageToUserStatus,_tmpIsStaff,_tmpTeamChannelIsOpen,_tmpBackgroundUrl,_tmpBackgroundAttachId,_tmpXInfo);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports that this DAO needs no type converters supplied from outside; the two converters it
  // does use are created as its own fields.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
