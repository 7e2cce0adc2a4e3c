/*
 * Defines the Room database for tunnel configurations at schema version 7 and the migrations that
 * bring older files up to it. Each step from 2 to 6 only adds columns, and it checks first so it
 * can run on a table that already has them. The step to 7 renames columns to iface_ and peer_
 * names and adds two more. It does this with ALTER TABLE, or on Android 10 and older by copying
 * every row into a rebuilt table.
 */
package com.garlevan.android.freevpn.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig

@Database(
    entities = [
        TunnelConfig::class,
    ], version = 7, exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tunnelsDao(): TunnelDao

    companion object {
        /**
         * Reads the column set by running a query that returns no rows; any failure, such as a
         * missing table, is reported as false. Names are placed into the SQL unquoted, so callers
         * pass fixed literals.
         */
        private fun colExists(
            db: SupportSQLiteDatabase,
            tblName: String,
            clmnToCheck: String,
        ): Boolean {
            try {
                val c = db.query("SELECT * FROM $tblName LIMIT 0")
                return c.use { it.getColumnIndex(clmnToCheck) != -1 }
            } catch (ex: Exception) {
                return false
            }
        }

        /**
         * Skipping an existing column keeps the migration from failing with a duplicate column
         * error when it runs again.
         */
        private fun addIfNotExists(db: SupportSQLiteDatabase, clmnName: String, clmnProps: String) {
            if (!colExists(db, "tunnels", clmnName))
                db.execSQL("ALTER TABLE tunnels ADD COLUMN $clmnName $clmnProps")
        }

        private fun renameIfExists(db: SupportSQLiteDatabase, sourceClm: String, targetClm: String) {
            if (colExists(db, "tunnels", sourceClm))
                db.execSQL("ALTER TABLE tunnels RENAME COLUMN $sourceClm TO $targetClm")
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                addIfNotExists(db, "swid", "TEXT")
            }
        }
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                addIfNotExists(db, "last_connected", "INTEGER DEFAULT 0")
            }
        }
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts ADD COLUMN with NOT NULL only when a default is given; existing
                // rows receive the empty string.
                addIfNotExists(db, "applist", "TEXT NOT NULL DEFAULT ''")
            }
        }
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                addIfNotExists(db, "files_token", "TEXT NOT NULL DEFAULT ''")
                addIfNotExists(db, "peer_preshared_key", "TEXT NOT NULL DEFAULT ''")
            }
        }
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {

                // Maps old column names to new ones. For example, a value in dns ends up in
                // iface_dns, while unlisted columns such as name keep their names.
                val remap = mapOf<String, String>(
                    "dns" to "iface_dns",
                    "address" to "iface_address",
                    "public_key" to "iface_public_key",
                    "private_key" to "iface_private_key",
                    "preshared_key" to "peer_preshared_key",
                )

                // RENAME COLUMN needs SQLite 3.25, which these Android versions do not ship, so
                // the table is rebuilt instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    // Copy all rows under the new column names into a rebuilt table
                    val defValues = mapOf(
                        "iface_mtu" to "0",
                        "peer_keepalive" to "30"
                    )
                    val cur = db.query("SELECT * FROM tunnels")
                    val contentValues = ArrayList<ContentValues>()
                    while (cur.moveToNext()) {
                        val vals = ContentValues()
                        defValues.entries.forEach {
                            vals.put(it.key, it.value)
                        }
                        cur.columnNames.forEach {
                            // Every value is read as text; the INTEGER columns of the new table
                            // turn numeric text back into numbers by type affinity.
                            val value = cur.getString(cur.getColumnIndex(it))
                            if (remap.containsKey(it)) {
                                vals.put(remap[it], value)
                            } else {
                                vals.put(it, value)
                            }
                        }
                        contentValues.add(vals)
                    }
                    // Room checks the schema after migrating, so this definition has to match what
                    // it expects for TunnelConfig at version 7.
                    db.execSQL("""CREATE TABLE IF NOT EXISTS new_tunnels (
    `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `name` TEXT NOT NULL, `description` TEXT NOT NULL,
    `iface_private_key` TEXT NOT NULL,
    `iface_public_key` TEXT NOT NULL,
    `iface_address` TEXT NOT NULL,
    `iface_dns` TEXT NOT NULL,
    `peer_key` TEXT NOT NULL,
    `peer_endpoint_ddns_address` TEXT NOT NULL,
    `peer_endpoint_address` TEXT NOT NULL,
    `peer_endpoint_relay_address` TEXT NOT NULL,
    `peer_endpoint_port` INTEGER NOT NULL,
    `peer_allowed_address` TEXT NOT NULL,
    `expires` INTEGER,
    `shared` INTEGER NOT NULL DEFAULT 0,
    `login_usr` TEXT, `login_pwd` TEXT,
    `parent_id` INTEGER,
    `swid` TEXT,
    `last_connected` INTEGER,
    `applist` TEXT NOT NULL,
    `peer_preshared_key`TEXT NOT NULL,
    `files_token` TEXT NOT NULL,
    `iface_mtu` INTEGER NOT NULL,
    `peer_keepalive` INTEGER NOT NULL
)""")
                    contentValues.forEach {
                        db.insert("new_tunnels", SQLiteDatabase.CONFLICT_NONE, it)
                    }
                    // Dropped only after all rows are inserted into new_tunnels; the rename then
                    // gives the copy the old name.
                    db.execSQL("DROP TABLE tunnels;")
                    db.execSQL("ALTER TABLE new_tunnels RENAME TO tunnels;")
                } else {
                    remap.entries.forEach {
                        renameIfExists(db, it.key, it.value)
                    }
                    addIfNotExists(db, "iface_mtu", "INTEGER NOT NULL DEFAULT 0")
                    addIfNotExists(db, "peer_keepalive", "INTEGER NOT NULL DEFAULT 0")
                }
            }
        }

        /**
         * Steps run in sequence from 2 to 7; no migration starts at version 1.
         */
        fun getMigrations(): List<Migration> {
            return listOf(
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
            )
        }
    }
}
