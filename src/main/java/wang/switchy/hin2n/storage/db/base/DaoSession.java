/*
 * Builds one session's DAOs from the master's shared configs and registers them, so greenDAO's
 * generic session calls can find the DAO for an entity class.
 */
package wang.switchy.hin2n.storage.db.base;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

import wang.switchy.hin2n.storage.db.base.model.N2NSettingModel;
import wang.switchy.hin2n.storage.db.base.model.UserModel;

/**
 * The app's database session: one DAO per entity.
 */
public class DaoSession extends AbstractDaoSession {

    private final UserModelDao userModelDao;
    private final N2NSettingModelDao n2NSettingModelDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Each config is cloned before its identity scope is set, so sessions with different scope
        // types never share one cache. Both classes must have been registered by DaoMaster, or get
        // returns null here.
        DaoConfig userModelDaoConfig = daoConfigMap.get(UserModelDao.class).clone();
        userModelDaoConfig.initIdentityScope(type);
        DaoConfig n2NSettingModelDaoConfig = daoConfigMap.get(N2NSettingModelDao.class).clone();
        n2NSettingModelDaoConfig.initIdentityScope(type);

        userModelDao = new UserModelDao(userModelDaoConfig, this);
        n2NSettingModelDao = new N2NSettingModelDao(n2NSettingModelDaoConfig, this);

        // Maps each entity class to its DAO, for the session's insert, update and load calls that
        // take only an entity.
        registerDao(UserModel.class, userModelDao);
        registerDao(N2NSettingModel.class, n2NSettingModelDao);
    }

    public UserModelDao getUserModelDao() {
        return userModelDao;
    }

    public N2NSettingModelDao getN2NSettingModelDao() {
        return n2NSettingModelDao;
    }
}
