/*
 * Maps N2NSettingModel objects to rows of one SQLite table for greenDAO. createTable defines the
 * columns, bindValues writes an entity's fields into an insert or update statement, and the two
 * readEntity methods turn a cursor row back into a model. All of these follow a single column
 * order, as do the Properties ordinals and the model's constructor, so position n in Properties is
 * cursor column offset+n and statement parameter n+1. After an insert, greenDAO calls
 * updateKeyAfterInsert to give the entity its new row id.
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

import wang.switchy.hin2n.storage.db.base.model.N2NSettingModel;

/**
 * DAO of table "N2_NSETTING_MODEL" for {@link N2NSettingModel}, in greenDAO's form (written by hand: no generator runs).
 */
public class N2NSettingModelDao extends AbstractDao<N2NSettingModel, Long> {

    /**
     * Must equal the table name used in createTable.
     */
    public static final String TABLENAME = "N2_NSETTING_MODEL";

    /**
     * The entity's properties, for queries.
     */
    public static class Properties {
        /**
         * The first argument is the column position and the last is the column name. Id is the
         * only property marked as primary key and maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Version = new Property(1, int.class, "version", false, "VERSION");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property IpMode = new Property(3, int.class, "ipMode", false, "IP_MODE");
        public final static Property Ip = new Property(4, String.class, "ip", false, "IP");
        public final static Property Netmask = new Property(5, String.class, "netmask", false, "NETMASK");
        public final static Property Community = new Property(6, String.class, "community", false, "COMMUNITY");
        public final static Property Password = new Property(7, String.class, "password", false, "PASSWORD");
        public final static Property DevDesc = new Property(8, String.class, "devDesc", false, "DEV_DESC");
        public final static Property SuperNode = new Property(9, String.class, "superNode", false, "SUPER_NODE");
        /**
         * Boolean properties are stored as INTEGER 0 or 1.
         */
        public final static Property MoreSettings = new Property(10, boolean.class, "moreSettings", false, "MORE_SETTINGS");
        public final static Property SuperNodeBackup = new Property(11, String.class, "superNodeBackup", false, "SUPER_NODE_BACKUP");
        public final static Property MacAddr = new Property(12, String.class, "macAddr", false, "MAC_ADDR");
        public final static Property Mtu = new Property(13, int.class, "mtu", false, "MTU");
        public final static Property LocalIP = new Property(14, String.class, "localIP", false, "LOCAL_IP");
        public final static Property HolePunchInterval = new Property(15, int.class, "holePunchInterval", false, "HOLE_PUNCH_INTERVAL");
        public final static Property ResolveSupernodeIP = new Property(16, boolean.class, "resolveSupernodeIP", false, "RESOLVE_SUPERNODE_IP");
        public final static Property LocalPort = new Property(17, int.class, "localPort", false, "LOCAL_PORT");
        public final static Property AllowRouting = new Property(18, boolean.class, "allowRouting", false, "ALLOW_ROUTING");
        public final static Property DropMuticast = new Property(19, boolean.class, "dropMuticast", false, "DROP_MUTICAST");
        public final static Property UseHttpTunnel = new Property(20, boolean.class, "useHttpTunnel", false, "USE_HTTP_TUNNEL");
        public final static Property TraceLevel = new Property(21, int.class, "traceLevel", false, "TRACE_LEVEL");
        public final static Property IsSelcected = new Property(22, boolean.class, "isSelcected", false, "IS_SELCECTED");
        public final static Property GatewayIp = new Property(23, String.class, "gatewayIp", false, "GATEWAY_IP");
        public final static Property DnsServer = new Property(24, String.class, "dnsServer", false, "DNS_SERVER");
        public final static Property EncryptionMode = new Property(25, String.class, "encryptionMode", false, "ENCRYPTION_MODE");
        /**
         * Ordinals run from 0 to 26 without gaps, so the highest one plus one is the statement's
         * last parameter index.
         */
        public final static Property HeaderEnc = new Property(26, boolean.class, "headerEnc", false, "HEADER_ENC");
    }

    /**
     * Called by DaoSession with a cloned config that already carries the session's identity scope.
     */
    public N2NSettingModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists false, the statement fails if the table already exists. OpenHelper passes
     * false because it only runs on a new file.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so a row inserted with a NULL id gets a fresh
        // rowid that is never reused. Every int and boolean column is NOT NULL, while the TEXT
        // columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"N2_NSETTING_MODEL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"VERSION\" INTEGER NOT NULL," +
                "\"NAME\" TEXT," +
                "\"IP_MODE\" INTEGER NOT NULL," +
                "\"IP\" TEXT," +
                "\"NETMASK\" TEXT," +
                "\"COMMUNITY\" TEXT," +
                "\"PASSWORD\" TEXT," +
                "\"DEV_DESC\" TEXT," +
                "\"SUPER_NODE\" TEXT," +
                "\"MORE_SETTINGS\" INTEGER NOT NULL," +
                "\"SUPER_NODE_BACKUP\" TEXT," +
                "\"MAC_ADDR\" TEXT," +
                "\"MTU\" INTEGER NOT NULL," +
                "\"LOCAL_IP\" TEXT," +
                "\"HOLE_PUNCH_INTERVAL\" INTEGER NOT NULL," +
                "\"RESOLVE_SUPERNODE_IP\" INTEGER NOT NULL," +
                "\"LOCAL_PORT\" INTEGER NOT NULL," +
                "\"ALLOW_ROUTING\" INTEGER NOT NULL," +
                "\"DROP_MUTICAST\" INTEGER NOT NULL," +
                "\"USE_HTTP_TUNNEL\" INTEGER NOT NULL," +
                "\"TRACE_LEVEL\" INTEGER NOT NULL," +
                "\"IS_SELCECTED\" INTEGER NOT NULL," +
                "\"GATEWAY_IP\" TEXT," +
                "\"DNS_SERVER\" TEXT," +
                "\"ENCRYPTION_MODE\" TEXT," +
                "\"HEADER_ENC\" INTEGER NOT NULL);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, N2NSettingModel entity) {
        // The statement is reused between entities, so bindings are cleared first. A parameter
        // skipped below for a null field then stays NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
        Long idValue = entity.getId();
        // A new entity has no id, and leaving parameter 1 NULL lets SQLite pick the key.
        if (idValue != null) {
            stmt.bindLong(1, idValue);
        }
        // The parameter index is the property ordinal plus one: version has ordinal 1 and binds to
        // index 2.
        stmt.bindLong(2, entity.getVersion());
        String nameValue = entity.getName();
        if (nameValue != null) {
            stmt.bindString(3, nameValue);
        }
        stmt.bindLong(4, entity.getIpMode());
        String ipValue = entity.getIp();
        if (ipValue != null) {
            stmt.bindString(5, ipValue);
        }
        String netmaskValue = entity.getNetmask();
        if (netmaskValue != null) {
            stmt.bindString(6, netmaskValue);
        }
        String communityValue = entity.getCommunity();
        if (communityValue != null) {
            stmt.bindString(7, communityValue);
        }
        String passwordValue = entity.getPassword();
        if (passwordValue != null) {
            stmt.bindString(8, passwordValue);
        }
        String devDescValue = entity.getDevDesc();
        if (devDescValue != null) {
            stmt.bindString(9, devDescValue);
        }
        String superNodeValue = entity.getSuperNode();
        if (superNodeValue != null) {
            stmt.bindString(10, superNodeValue);
        }
        // Booleans become 1L or 0L to fit the INTEGER NOT NULL column, and readEntity turns any
        // non-zero value back into true.
        stmt.bindLong(11, entity.getMoreSettings() ? 1L : 0L);
        String superNodeBackupValue = entity.getSuperNodeBackup();
        if (superNodeBackupValue != null) {
            stmt.bindString(12, superNodeBackupValue);
        }
        String macAddrValue = entity.getMacAddr();
        if (macAddrValue != null) {
            stmt.bindString(13, macAddrValue);
        }
        stmt.bindLong(14, entity.getMtu());
        String localIPValue = entity.getLocalIP();
        if (localIPValue != null) {
            stmt.bindString(15, localIPValue);
        }
        // Primitive ints are bound as they are, so a model whose ints were never set stores 0 in
        // each of these columns.
        stmt.bindLong(16, entity.getHolePunchInterval());
        stmt.bindLong(17, entity.getResolveSupernodeIP() ? 1L : 0L);
        // Any int is written here, with no range check on the port or any other numeric field.
        stmt.bindLong(18, entity.getLocalPort());
        stmt.bindLong(19, entity.getAllowRouting() ? 1L : 0L);
        stmt.bindLong(20, entity.getDropMuticast() ? 1L : 0L);
        stmt.bindLong(21, entity.getUseHttpTunnel() ? 1L : 0L);
        stmt.bindLong(22, entity.getTraceLevel());
        stmt.bindLong(23, entity.getIsSelcected() ? 1L : 0L);
        String gatewayIpValue = entity.getGatewayIp();
        if (gatewayIpValue != null) {
            stmt.bindString(24, gatewayIpValue);
        }
        String dnsServerValue = entity.getDnsServer();
        if (dnsServerValue != null) {
            stmt.bindString(25, dnsServerValue);
        }
        String encryptionModeValue = entity.getEncryptionMode();
        if (encryptionModeValue != null) {
            stmt.bindString(26, encryptionModeValue);
        }
        // Index 27 is the last of the 27 columns, matching HeaderEnc's ordinal 26.
        stmt.bindLong(27, entity.getHeaderEnc() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, N2NSettingModel entity) {
        // Adapter for the raw Android statement type. All binding logic lives in the
        // DatabaseStatement overload.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset points at the _id column, and a NULL there yields a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public N2NSettingModel readEntity(Cursor cursor, int offset) {
        // Builds a new model from the row, reading column offset+n into the constructor's n-th
        // argument. The offset lets the entity's columns start partway into a wider row. For
        // example, with offset 0, NAME is read from column 2 and passed as name. A NULL there
        // becomes a null String, while NOT NULL columns are read directly.
        return new N2NSettingModel(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.getInt(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
                cursor.getShort(offset + 10) != 0,
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11),
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12),
                cursor.getInt(offset + 13),
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14),
                cursor.getInt(offset + 15),
                cursor.getShort(offset + 16) != 0,
                cursor.getInt(offset + 17),
                cursor.getShort(offset + 18) != 0,
                cursor.getShort(offset + 19) != 0,
                cursor.getShort(offset + 20) != 0,
                cursor.getInt(offset + 21),
                cursor.getShort(offset + 22) != 0,
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23),
                cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24),
                cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25),
                cursor.getShort(offset + 26) != 0);
    }

    @Override
    public void readEntity(Cursor cursor, N2NSettingModel entity, int offset) {
        // Fills an existing object in place, with the same column order and null handling as the
        // method above. greenDAO uses this form when refreshing an entity it already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIpMode(cursor.getInt(offset + 3));
        entity.setIp(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNetmask(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCommunity(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPassword(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDevDesc(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSuperNode(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // Any non-zero stored number reads as true, not only 1.
        entity.setMoreSettings(cursor.getShort(offset + 10) != 0);
        entity.setSuperNodeBackup(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMacAddr(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMtu(cursor.getInt(offset + 13));
        entity.setLocalIP(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setHolePunchInterval(cursor.getInt(offset + 15));
        entity.setResolveSupernodeIP(cursor.getShort(offset + 16) != 0);
        entity.setLocalPort(cursor.getInt(offset + 17));
        entity.setAllowRouting(cursor.getShort(offset + 18) != 0);
        entity.setDropMuticast(cursor.getShort(offset + 19) != 0);
        entity.setUseHttpTunnel(cursor.getShort(offset + 20) != 0);
        entity.setTraceLevel(cursor.getInt(offset + 21));
        entity.setIsSelcected(cursor.getShort(offset + 22) != 0);
        entity.setGatewayIp(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setDnsServer(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setEncryptionMode(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        // This is the last column, offset+26. A new column needs matching changes in createTable,
        // Properties, both bindValues methods, both readEntity methods and the model's
        // constructor.
        entity.setHeaderEnc(cursor.getShort(offset + 26) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(N2NSettingModel entity, long rowId) {
        // SQLite's new rowid is written back so the entity can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(N2NSettingModel entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(N2NSettingModel entity) {
        // Only the id is checked, and the entity itself must not be null here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update rows from this entity and refresh it through readEntity.
        return true;
    }
}
