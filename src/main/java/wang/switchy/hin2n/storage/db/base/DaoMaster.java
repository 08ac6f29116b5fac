/*
 * Ties greenDAO to the app's two tables. The constructor registers each DAO class so its config
 * lands in daoConfigMap, which every new DaoSession clones. OpenHelper builds the tables when the
 * database file is first created.
 */
package wang.switchy.hin2n.storage.db.base;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry to the app's database: knows every DAO class and makes the tables.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the master and to OpenHelper. The helper only creates tables on a fresh file,
     * so an existing file keeps the layout it was made with.
     */
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserModelDao.class);
        registerDaoClass(N2NSettingModelDao.class);
    }

    public static void createAllTables(Database db, boolean ifNotExists) {
        UserModelDao.createTable(db, ifNotExists);
        N2NSettingModelDao.createTable(db, ifNotExists);
    }

    @Override
    public DaoSession newSession() {
        // A default session caches entities by key within that one session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the database file and makes the tables the first time.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }
    }
}
