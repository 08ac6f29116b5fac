/*
 * Stores UserModel objects in a four-column table, passing the password through PasswordCipher on
 * the way in and out while every other field is copied as is. bindValues writes the value returned
 * by PasswordCipher.encrypt into the PASSWORD column. Both readEntity methods hand that column's
 * text to PasswordCipher.decrypt. The column therefore holds whatever encrypt returns, and models
 * read back carry whatever decrypt returns.
 */
package wang.switchy.hin2n.storage.db.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.tool.PasswordCipher;

/**
 * DAO of table "USER_MODEL" for {@link UserModel}, in greenDAO's form (written by hand: no generator runs).
 */
public class UserModelDao extends AbstractDao<UserModel, Long> {

    public static final String TABLENAME = "USER_MODEL";

    /**
     * The entity's properties, for queries.
     */
    public static class Properties {
        /**
         * Ordinal n is cursor column offset+n and statement parameter n+1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property DeviceTxt = new Property(3, String.class, "deviceTxt", false, "DEVICE_TXT");
    }

    public UserModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS. DaoMaster's OpenHelper passes false, since it only runs
        // on a new file.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER_MODEL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"USERNAME\" TEXT," +
                "\"PASSWORD\" TEXT," +
                "\"DEVICE_TXT\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserModel entity) {
        // Cleared first because the statement is reused, so skipped parameters bind as NULL.
        stmt.clearBindings();
        Long idValue = entity.getId();
        if (idValue != null) {
            stmt.bindLong(1, idValue);
        }
        String usernameValue = entity.getUsername();
        if (usernameValue != null) {
            stmt.bindString(2, usernameValue);
        }
        // The password is kept encrypted with the device's keystore key.
        String passwordValue = PasswordCipher.encrypt(entity.getPassword());
        // When encrypt returns null, PASSWORD is left NULL. Reading back a NULL column yields a
        // null password without calling decrypt.
        if (passwordValue != null) {
            stmt.bindString(3, passwordValue);
        }
        String deviceTxtValue = entity.getDeviceTxt();
        if (deviceTxtValue != null) {
            stmt.bindString(4, deviceTxtValue);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserModel entity) {
        // Delegates to the DatabaseStatement overload so the password conversion happens in one
        // place.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the _id column at offset, and a NULL there gives a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public UserModel readEntity(Cursor cursor, int offset) {
        // Decryption runs only for a non-NULL PASSWORD column. The other columns map straight to
        // the constructor's arguments in order.
        return new UserModel(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : PasswordCipher.decrypt(cursor.getString(offset + 2)),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    public void readEntity(Cursor cursor, UserModel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // The same decryption rule applies when refreshing an entity in place.
        entity.setPassword(cursor.isNull(offset + 2) ? null : PasswordCipher.decrypt(cursor.getString(offset + 2)));
        entity.setDeviceTxt(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(UserModel entity, long rowId) {
        // Writes SQLite's new rowid back into the entity after an insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserModel entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(UserModel entity) {
        // Expects a non-null entity, and only a null id means the entity is not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update and refresh UserModel rows.
        return true;
    }
}
