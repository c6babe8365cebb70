/*
 * Implements the contact DAO on Room's database object. Writes bind a Contact through bindContact
 * into a prepared insert, update or delete statement, each inside its own transaction. Reads go
 * through queryContacts, which maps each cursor row to a Contact. getAlwaysRingingContactEntries
 * adds a pass, __fetchRelationshipMessengerAccounts, that queries the accounts of all returned
 * contact ids at once and hands each row to its entry by id. Every acquired statement is released
 * after its cursor closes.
 */
package com.dratadex.soundless.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.dratadex.soundless.database.entity.Contact;
import com.dratadex.soundless.database.entity.ContactEntry;
import com.dratadex.soundless.database.entity.MessengerAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Room DAO for contact. Writes run in their own transaction; the always-ringing entries are read
 * together with their messenger_accounts rows in one transaction.
 */
public class ContactDao_Impl implements ContactDao {
  private final RoomDatabase __db;

  /**
   * Each adapter is prepared once per DAO and reused for every call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfContact;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfContact;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfContact;

  public ContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) binds a zero id as NULL, so a Contact whose id is still 0 gets a fresh row id
    // from SQLite. A nonzero id is inserted as given, and OR ABORT makes a clash with an existing
    // id throw.
    this.__insertionAdapterOfContact = new EntityInsertionAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `contact`(`id`,`is_always_ringtone_played`,`ringtone_volume`,`name`,`category`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        bindContact(stmt, value);
      }
    };
    // Matches on id alone: the other fields of the passed Contact are ignored, and a missing row
    // deletes nothing.
    this.__deletionAdapterOfContact = new EntityDeletionOrUpdateAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `contact` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Rewrites every column, id included, of the row whose id is bound at position 6; the first
    // five positions come from bindContact.
    this.__updateAdapterOfContact = new EntityDeletionOrUpdateAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `contact` SET `id` = ?,`is_always_ringtone_played` = ?,`ringtone_volume` = ?,`name` = ?,`category` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        bindContact(stmt, value);
        stmt.bindLong(6, value.getId());
      }
    };
  }

  /**
   * Positions 1 to 5 follow the column order of both the insert and the update query, so a new
   * column must go into all three in the same place.
   */
  private static void bindContact(SupportSQLiteStatement stmt, Contact value) {
    stmt.bindLong(1, value.getId());
    final int _tmp;
    // The flag is stored as 1 or 0, and queryContacts reads any nonzero value back as true.
    _tmp = value.isAlwaysRingtonePlayed() ? 1 : 0;
    stmt.bindLong(2, _tmp);
    stmt.bindLong(3, value.getRingtoneVolume());
    // A null name is bound as SQL NULL rather than skipped, so the later positions stay aligned.
    if (value.getName() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getName());
    }
    stmt.bindLong(5, value.getCategory());
  }

  @Override
  public long insertContact(Contact contact) {
    // If the insert throws, endTransaction runs without setTransactionSuccessful and the
    // transaction rolls back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfContact.insertAndReturnId(contact);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateContact(Contact contact) {
    __db.beginTransaction();
    try {
      // An update whose id matches no row changes nothing and does not throw.
      __updateAdapterOfContact.handle(contact);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteContact(Contact contact) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfContact.handle(contact);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Contact> getAllContacts() {
    final String _sql = "SELECT * FROM contact";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return queryContacts(_statement);
  }

  @Override
  public List<ContactEntry> getAlwaysRingingContactEntries() {
    final String _sql = "SELECT * FROM contact WHERE is_always_ringtone_played = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Both queries run inside one transaction, so the accounts read belong to the same state as
    // the contacts read.
    __db.beginTransaction();
    try {
      final List<Contact> _contacts = queryContacts(_statement);
      final HashMap<Long, ContactEntry> _entriesById = new HashMap<Long, ContactEntry>();
      final List<ContactEntry> _result = new ArrayList<ContactEntry>(_contacts.size());
      for (Contact _contact : _contacts) {
        final ContactEntry _entry = new ContactEntry();
        _entry.setContact(_contact);
        // Each entry starts with an empty list, so a contact with no accounts ends with an empty
        // list rather than null.
        _entry.setMessengerAccounts(new ArrayList<MessengerAccount>());
        // The map lets each account row find its entry by contact id with one lookup.
        _entriesById.put(_contact.getId(), _entry);
        _result.add(_entry);
      }
      __fetchRelationshipMessengerAccounts(_entriesById);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Contact> getContactsByAccountPackageAndNames(String packageName, List<String> names) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM contact WHERE id IN (SELECT contact_id FROM messenger_accounts WHERE package_name = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND account_name IN (");
    // Example: names ["a", "b"] give "... account_name IN (?,?))" with three arguments, the
    // package at position 1 and the names at 2 and 3.
    final int _inputSize = names.size();
    // An empty list yields "IN ()", which SQLite accepts and matches nothing. Each name takes one
    // bound variable, so the list size counts against SQLite's limit on variables per statement.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append("))");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    for (String _item : names) {
      // A null name binds NULL, which equals nothing in SQL, so it matches no account.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    return queryContacts(_statement);
  }

  /**
   * Closes the cursor and releases the statement in every case, so a statement passed here must
   * not be used afterwards.
   */
  private List<Contact> queryContacts(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once per query; a missing column throws before any row is
      // read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfIsAlwaysRingtonePlayed = _cursor.getColumnIndexOrThrow("is_always_ringtone_played");
      final int _cursorIndexOfRingtoneVolume = _cursor.getColumnIndexOrThrow("ringtone_volume");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
      final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Contact _item = new Contact();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setAlwaysRingtonePlayed(_cursor.getInt(_cursorIndexOfIsAlwaysRingtonePlayed) != 0);
        _item.setRingtoneVolume(_cursor.getInt(_cursorIndexOfRingtoneVolume));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setCategory(_cursor.getInt(_cursorIndexOfCategory));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fills each entry's messengerAccounts with the rows whose contact_id is the entry's id.
  private void __fetchRelationshipMessengerAccounts(final HashMap<Long, ContactEntry> _map) {
    // Returning early avoids building an "IN ()" query when no contacts were found.
    if (_map.isEmpty()) {
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`contact_id`,`package_name`,`account_name`,`is_call_enabled`,`is_message_enabled` FROM `messenger_accounts` WHERE `contact_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Iterating the key set binds exactly one id per placeholder appended above.
    for (Long _item : _map.keySet()) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contact_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfAccountName = _cursor.getColumnIndexOrThrow("account_name");
      final int _cursorIndexOfIsCallEnabled = _cursor.getColumnIndexOrThrow("is_call_enabled");
      final int _cursorIndexOfIsMessageEnabled = _cursor.getColumnIndexOrThrow("is_message_enabled");
      while(_cursor.moveToNext()) {
        final long _tmpContactId = _cursor.getLong(_cursorIndexOfContactId);
        final ContactEntry _entry = _map.get(_tmpContactId);
        // A row whose contact_id is not in the map is skipped.
        if (_entry != null) {
          final MessengerAccount _item = new MessengerAccount(
              _cursor.getString(_cursorIndexOfPackageName),
              _cursor.getString(_cursorIndexOfAccountName),
              _tmpContactId,
              _cursor.getInt(_cursorIndexOfIsCallEnabled) != 0,
              _cursor.getInt(_cursorIndexOfIsMessageEnabled) != 0);
          // The id is not a constructor argument, so it is set after construction.
          _item.setId(_cursor.getLong(_cursorIndexOfId));
          _entry.getMessengerAccounts().add(_item);
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }
}
