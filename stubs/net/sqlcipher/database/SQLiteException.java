package net.sqlcipher.database;

/**
 * Stand-in (own code, not SQLCipher) for net.sqlcipher.database.SQLiteException: the error the
 * stand-in SQLiteDatabase throws when android.database.sqlite reports one.
 */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(android.database.sqlite.SQLiteException cause) {
        super(cause.getMessage(), cause);
    }
}
