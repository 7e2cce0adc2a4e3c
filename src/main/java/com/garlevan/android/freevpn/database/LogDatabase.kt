/*
 * Room database for log entries. Its companion reads, clears and appends logs through the DAO
 * reached via get(), and it treats an absent database as having no logs.
 */
package com.garlevan.android.freevpn.database

import android.os.Build
import androidx.room.Database
import androidx.room.RoomDatabase
import com.garlevan.android.freevpn.tunnels.model.LogEntry
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Database(
    entities = [
        LogEntry::class,
    ], version = 1, exportSchema = false
)
abstract class LogDatabase : RoomDatabase() {
    abstract fun logsDao(): LogsDao

    companion object {
        private var INSTANCE: LogDatabase? = null

        fun get() : LogDatabase? {
            return null
        }

        fun getLogs() : List<LogEntry> {
            return get()?.logsDao()?.getAll() ?: emptyList()
        }

        fun deleteLogs() {
             get()?.logsDao()?.deleteAll()
        }

        fun log(level: Int, tag: String, message: String) {
            // Uses local date-time text on API 26 and up, where java.time exists; older devices
            // store epoch milliseconds as text.
            val time = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss.SSS"))
                else System.currentTimeMillis().toString()
            // The time is taken before the thread starts. The insert runs off the caller's thread,
            // because Room rejects queries on the main thread by default.
            Thread {
                get()?.logsDao()?.insert(
                    LogEntry(0, level, tag, message, time)
                )
            }.start()
        }
    }
}
