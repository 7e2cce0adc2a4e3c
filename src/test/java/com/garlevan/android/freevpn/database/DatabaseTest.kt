package com.garlevan.android.freevpn.database

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Room
import com.garlevan.android.freevpn.tunnels.model.LogEntry
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.model.TunnelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.garlevan.android.freevpn.AppTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(AppTestRunner::class)
class DatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Room refuses queries on the main thread, which is the test's thread here. */
    private fun <T> offMain(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(Callable { block() }).get()
        } finally {
            executor.shutdown()
        }
    }

    private fun tunnel(name: String) = TunnelConfig(
        0, name, "", "priv", "pub", "10.0.0.2/32", "10.0.0.1", "peer", "", "host.example", "", 13231, "0.0.0.0/0"
    )

    @Test
    fun tunnelIsAddedUpdatedAndRemoved() {
        val manager = TunnelManager(context)
        val tc = tunnel("home").apply { loginUser = "user"; expires = 1_900_000_000 }
        val id = offMain { manager.add(tc) }
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "tunnels").build()
        val dao = db.tunnelsDao()
        val ids = intArrayOf(id.toInt())
        assertEquals(listOf(tc), offMain { dao.loadAllByIds(ids) })

        tc.description = "renamed"
        tc.loginUser = null
        offMain { manager.update(tc) }
        assertEquals(listOf(tc), offMain { dao.loadAllByIds(ids) })

        offMain { manager.remove(tc) }
        assertTrue(offMain { dao.loadAllByIds(ids) }.isEmpty())
        assertNull(manager.tunnels[id])
        db.close()
    }

    @Test
    fun startupDropsAChildWithoutItsParent() {
        offMain { TunnelManager(context).add(tunnel("orphan").apply { parent_id = 999 }) }
        val manager = TunnelManager(context)
        manager.onCreate()
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "tunnels").build()
        repeat(50) { if (offMain { db.tunnelsDao().getAll() }.isNotEmpty()) Thread.sleep(100) }
        Thread.sleep(100)
        assertTrue(manager.tunnels.isEmpty())
        db.close()
    }

    @Test
    fun logEntriesAreStoredAndRead() {
        val db = Room.databaseBuilder(context, LogDatabase::class.java, "logs").build()
        val dao = db.logsDao()
        val id = offMain { dao.insert(LogEntry(0, Log.INFO, "Tag", "first", "01.01.2025. 10:00:00.000")) }
        offMain { dao.insertAll(LogEntry(0, Log.WARN, "Tag", "second", "")) }
        assertEquals(listOf("first", "second"), offMain { dao.getAll() }.map { it.message })
        assertEquals(LogEntry(id, Log.INFO, "Tag", "first", "01.01.2025. 10:00:00.000"),
            offMain { dao.loadAllByIds(intArrayOf(id.toInt())) }.single())

        offMain { dao.deleteAll() }
        assertTrue(offMain { dao.getAll() }.isEmpty())
        db.close()
    }

    @Test
    fun version2DatabaseMigratesAndKeepsItsRow() {
        val file = context.getDatabasePath("old_tunnels")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `tunnels` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `private_key` TEXT NOT NULL, `public_key` TEXT NOT NULL, `address` TEXT NOT NULL, `dns` TEXT NOT NULL, `peer_key` TEXT NOT NULL, `peer_endpoint_ddns_address` TEXT NOT NULL, `peer_endpoint_address` TEXT NOT NULL, `peer_endpoint_relay_address` TEXT NOT NULL, `peer_endpoint_port` INTEGER NOT NULL, `peer_allowed_address` TEXT NOT NULL, `expires` INTEGER, `shared` INTEGER NOT NULL, `login_usr` TEXT, `login_pwd` TEXT, `parent_id` INTEGER)")
            db.execSQL(
                "INSERT INTO `tunnels` VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf(5, "old", "", "priv", "pub", "10.0.0.2/32", "10.0.0.1", "peer", "", "host.example", "", 13231, "0.0.0.0/0", null, 0, null, null, null)
            )
            db.version = 2
        }

        val db = Room.databaseBuilder(context, AppDatabase::class.java, "old_tunnels")
            .addMigrations(*AppDatabase.getMigrations().toTypedArray())
            .build()
        // SDK 35 takes the RENAME COLUMN path of MIGRATION_6_7; the added columns take their defaults.
        val expected = tunnel("old").copy(uid = 5, lastConnected = 0, peerKeepalive = 0)
        assertEquals(listOf(expected), offMain { db.tunnelsDao().getAll() })
        db.close()
    }
}
