/*
 * Implements the messenger_accounts DAO by binding MessengerAccount fields into three statements,
 * one each for insert, delete by id and update by id, all built in the constructor against the
 * shared RoomDatabase. Each public method wraps its adapter call in its own transaction. If any
 * element of a batch call fails, the whole batch is rolled back.
 */
package com.dratadex.soundless.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

import com.dratadex.soundless.database.entity.MessengerAccount;

import java.util.Collection;
import java.util.List;

public class MessengerDao_Impl implements MessengerDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMessengerAccount;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMessengerAccount;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMessengerAccount;

  public MessengerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each adapter pairs a fixed SQL string with a bind method that fills its numbered
    // placeholders from one MessengerAccount.
    this.__insertionAdapterOfMessengerAccount = new EntityInsertionAdapter<MessengerAccount>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next autoincrement id;
        // any other id is inserted as given. With OR ABORT, an id that already exists fails the
        // statement. For example, id 0 inserts a new row and returns the generated id, say 5,
        // while inserting id 5 again raises a constraint error.
        return "INSERT OR ABORT INTO `messenger_accounts`(`id`,`contact_id`,`package_name`,`account_name`,`is_call_enabled`,`is_message_enabled`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessengerAccount value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getContactId());
        if (value.getPackageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPackageName());
        }
        if (value.getAccountName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAccountName());
        }
        final int _tmp;
        // Booleans are stored as 1 or 0 in the INTEGER columns; the same mapping is used for
        // is_message_enabled below.
        _tmp = value.isCallEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isMessageEnabled() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
      }
    };
    this.__deletionAdapterOfMessengerAccount = new EntityDeletionOrUpdateAdapter<MessengerAccount>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so the account's other fields do not matter for deletion. An id
        // with no matching row deletes nothing.
        return "DELETE FROM `messenger_accounts` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessengerAccount value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfMessengerAccount = new EntityDeletionOrUpdateAdapter<MessengerAccount>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT fails the statement on a constraint clash instead of replacing rows.
        return "UPDATE OR ABORT `messenger_accounts` SET `id` = ?,`contact_id` = ?,`package_name` = ?,`account_name` = ?,`is_call_enabled` = ?,`is_message_enabled` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessengerAccount value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getContactId());
        if (value.getPackageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPackageName());
        }
        if (value.getAccountName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAccountName());
        }
        final int _tmp;
        _tmp = value.isCallEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isMessageEnabled() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        // The id is bound both at position 1 (SET) and at position 7 (WHERE). The row is therefore
        // located by the account's id, and that id is written back unchanged.
        stmt.bindLong(7, value.getId());
      }
    };
  }

  @Override
  public long insertMessengerAccount(MessengerAccount messengerAccount) {
    __db.beginTransaction();
    try {
      // The returned value is the new row id, which for an input id of 0 is the one SQLite
      // generated. If the insert throws, the transaction is rolled back and nothing is returned.
      long _result = __insertionAdapterOfMessengerAccount.insertAndReturnId(messengerAccount);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertMessengerAccounts(Collection<MessengerAccount> messengerAccounts) {
    __db.beginTransaction();
    try {
      // Ids are returned in the collection's iteration order. A failure on any element rolls back
      // every row inserted before it in this call.
      List<Long> _result = __insertionAdapterOfMessengerAccount.insertAndReturnIdsList(messengerAccounts);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMessengerAccount(MessengerAccount messengerAccount) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessengerAccount.handle(messengerAccount);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMessengerAccounts(List<MessengerAccount> messengerAccounts) {
    __db.beginTransaction();
    try {
      // The delete runs once per element, all inside this single transaction.
      __deletionAdapterOfMessengerAccount.handleMultiple(messengerAccounts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMessengerAccount(MessengerAccount messengerAccount) {
    __db.beginTransaction();
    try {
      // Rows are matched by id. If no row has that id, nothing changes and no error is raised.
      __updateAdapterOfMessengerAccount.handle(messengerAccount);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
