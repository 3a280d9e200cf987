package net.sqlcipher.database;

/**
 * Stand-in (own code, not SQLCipher) for net.sqlcipher.database.SQLiteDatabaseHook: called
 * before and after the key would be applied (the stand-in applies no key).
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
