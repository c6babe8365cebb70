/*
 * Builds the Room database over four tables (contact, night_mode, app_settings,
 * messenger_accounts) at schema version 1, and hands out one lazily created DAO per table group.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and validates those tables,
 * then passes it to the configured open-helper factory; Room calls that delegate when the file is
 * created, opened or migrated. The invalidation tracker watches the same four tables, so the table
 * lists in createAllTables, dropAllTables, validateMigration, createInvalidationTracker and
 * clearAllTables must stay in step. Every DAO receives this instance as its RoomDatabase and runs
 * its transactions through it.
 */
package com.dratadex.soundless.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppDatabase_Impl extends AppDatabase {
  // Each DAO field is volatile so that the unlocked null check in its getter sees a fully
  // constructed instance published by another thread.
  private volatile ContactDao _contactDao;

  private volatile NightModeDao _nightModeDao;

  private volatile SettingsDao _settingsDao;

  private volatile MessengerDao _messengerDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version. The two strings after the delegate are the hashes
    // RoomOpenHelper compares with the value stored in room_master_table; a mismatch stops the
    // database from opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes creation safe to repeat. Every column is NOT NULL and ids
        // autoincrement, which lets the DAOs' nullif(?, 0) inserts obtain a new id when given 0.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `category` INTEGER NOT NULL, `is_always_ringtone_played` INTEGER NOT NULL, `ringtone_volume` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `night_mode` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start` TEXT NOT NULL, `end` TEXT NOT NULL, `is_enabled` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messenger_accounts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contact_id` INTEGER NOT NULL, `package_name` TEXT NOT NULL, `account_name` TEXT NOT NULL, `is_call_enabled` INTEGER NOT NULL, `is_message_enabled` INTEGER NOT NULL)");
        // room_master_table keeps a single row whose stored string must equal the first hash given
        // to RoomOpenHelper. The fixed row id together with INSERT OR REPLACE keeps it at one row
        // however often this runs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"689dcc8fcbc4f64e6e2c00885a8ac0f8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the four app tables and leaves room_master_table in place; createAllTables
        // overwrites its row when the schema is rebuilt.
        _db.execSQL("DROP TABLE IF EXISTS `contact`");
        _db.execSQL("DROP TABLE IF EXISTS `night_mode`");
        _db.execSQL("DROP TABLE IF EXISTS `app_settings`");
        _db.execSQL("DROP TABLE IF EXISTS `messenger_accounts`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered. These onCreate callbacks run only
        // when the database file is first created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker initialised before user callbacks
        // run, so a callback that queries through this database finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of contact: true marks NOT NULL and the last Column argument is the
        // primary-key position (1 for id, 0 for the other columns). No foreign keys or indices are
        // expected.
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(5);
        _columnsContact.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsContact.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsContact.put("category", new TableInfo.Column("category", "INTEGER", true, 0));
        _columnsContact.put("is_always_ringtone_played", new TableInfo.Column("is_always_ringtone_played", "INTEGER", true, 0));
        _columnsContact.put("ringtone_volume", new TableInfo.Column("ringtone_volume", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContact = new TableInfo("contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(_db, "contact");
        // TableInfo.read describes the live table, and any difference throws, so the database is
        // never used with a mismatched schema. For example, a migration that left ringtone_volume
        // nullable gives notNull false, equals fails, and the message prints both descriptions.
        if (! _infoContact.equals(_existingContact)) {
          throw new IllegalStateException("Migration didn't properly handle contact(com.dratadex.soundless.database.entity.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        final HashMap<String, TableInfo.Column> _columnsNightMode = new HashMap<String, TableInfo.Column>(4);
        _columnsNightMode.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsNightMode.put("start", new TableInfo.Column("start", "TEXT", true, 0));
        _columnsNightMode.put("end", new TableInfo.Column("end", "TEXT", true, 0));
        _columnsNightMode.put("is_enabled", new TableInfo.Column("is_enabled", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNightMode = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNightMode = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNightMode = new TableInfo("night_mode", _columnsNightMode, _foreignKeysNightMode, _indicesNightMode);
        final TableInfo _existingNightMode = TableInfo.read(_db, "night_mode");
        if (! _infoNightMode.equals(_existingNightMode)) {
          throw new IllegalStateException("Migration didn't properly handle night_mode(com.dratadex.soundless.database.entity.NightMode).\n"
                  + " Expected:\n" + _infoNightMode + "\n"
                  + " Found:\n" + _existingNightMode);
        }
        final HashMap<String, TableInfo.Column> _columnsAppSettings = new HashMap<String, TableInfo.Column>(3);
        _columnsAppSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAppSettings.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsAppSettings.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppSettings = new TableInfo("app_settings", _columnsAppSettings, _foreignKeysAppSettings, _indicesAppSettings);
        final TableInfo _existingAppSettings = TableInfo.read(_db, "app_settings");
        if (! _infoAppSettings.equals(_existingAppSettings)) {
          throw new IllegalStateException("Migration didn't properly handle app_settings(com.dratadex.soundless.database.entity.AppSetting).\n"
                  + " Expected:\n" + _infoAppSettings + "\n"
                  + " Found:\n" + _existingAppSettings);
        }
        // The same build, read and compare check is repeated for night_mode, app_settings and
        // messenger_accounts, in that order; the first table that differs stops validation.
        final HashMap<String, TableInfo.Column> _columnsMessengerAccounts = new HashMap<String, TableInfo.Column>(6);
        _columnsMessengerAccounts.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMessengerAccounts.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", true, 0));
        _columnsMessengerAccounts.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0));
        _columnsMessengerAccounts.put("account_name", new TableInfo.Column("account_name", "TEXT", true, 0));
        _columnsMessengerAccounts.put("is_call_enabled", new TableInfo.Column("is_call_enabled", "INTEGER", true, 0));
        _columnsMessengerAccounts.put("is_message_enabled", new TableInfo.Column("is_message_enabled", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessengerAccounts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessengerAccounts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessengerAccounts = new TableInfo("messenger_accounts", _columnsMessengerAccounts, _foreignKeysMessengerAccounts, _indicesMessengerAccounts);
        final TableInfo _existingMessengerAccounts = TableInfo.read(_db, "messenger_accounts");
        if (! _infoMessengerAccounts.equals(_existingMessengerAccounts)) {
          throw new IllegalStateException("Migration didn't properly handle messenger_accounts(com.dratadex.soundless.database.entity.MessengerAccount).\n"
                  + " Expected:\n" + _infoMessengerAccounts + "\n"
                  + " Found:\n" + _existingMessengerAccounts);
        }
      }
    }, "689dcc8fcbc4f64e6e2c00885a8ac0f8", "84789fe64ae3227ef182903a44c9a86d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory in the configuration, so only the file name and the
    // callback are set here.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers on the tracker are notified of writes to these named tables only; a table left out
    // of this list would never trigger them.
    return new InvalidationTracker(this, "contact","night_mode","app_settings","messenger_accounts");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, because the deletes,
    // checkpoint and VACUUM below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction. If any delete throws, setTransactionSuccessful is
      // skipped and endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `contact`");
      _db.execSQL("DELETE FROM `night_mode`");
      _db.execSQL("DELETE FROM `app_settings`");
      _db.execSQL("DELETE FROM `messenger_accounts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, even when it failed. A full WAL checkpoint copies the log
      // back into the main file, and the returned cursor is closed at once because only the side
      // effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. When clearAllTables runs within an outer
      // transaction, the space is therefore not reclaimed here.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ContactDao contactDao() {
    // Double-checked locking: once the DAO exists, the fast path skips the lock. The second check
    // inside synchronized(this) stops two threads from each building a ContactDao_Impl.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  @Override
  public NightModeDao nightModeDao() {
    // Same lazy single-instance pattern, so every caller shares one NightModeDao_Impl.
    if (_nightModeDao != null) {
      return _nightModeDao;
    } else {
      synchronized(this) {
        if(_nightModeDao == null) {
          _nightModeDao = new NightModeDao_Impl(this);
        }
        return _nightModeDao;
      }
    }
  }

  @Override
  public SettingsDao appSettingsDao() {
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          _settingsDao = new SettingsDao_Impl(this);
        }
        return _settingsDao;
      }
    }
  }

  @Override
  public MessengerDao messengerDao() {
    // Same pattern for the messenger DAO. Because the lock is on this database object, the four
    // getters also serialize with each other during first creation.
    if (_messengerDao != null) {
      return _messengerDao;
    } else {
      synchronized(this) {
        if(_messengerDao == null) {
          _messengerDao = new MessengerDao_Impl(this);
        }
        return _messengerDao;
      }
    }
  }
}
