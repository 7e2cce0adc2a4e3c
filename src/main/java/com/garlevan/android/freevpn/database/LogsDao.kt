/*
 * Room DAO for the logs table: reads all rows or rows by id, inserts, updates, and deletes one row
 * or every row.
 */
package com.garlevan.android.freevpn.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.garlevan.android.freevpn.tunnels.model.LogEntry

@Dao
interface LogsDao {
    @Query("SELECT * FROM logs")
    fun getAll(): List<LogEntry>

    /**
     * Room expands the array into a list of bound parameters.
     */
    @Query("SELECT * FROM logs WHERE log_id IN (:logIds)")
    fun loadAllByIds(logIds: IntArray): List<LogEntry>

    @Insert
    fun insert(tunnel: LogEntry) : Long

    @Insert
    fun insertAll(vararg tunnels: LogEntry)

    @Update
    fun updateAll(vararg tunnels: LogEntry)

    @Delete
    fun delete(tunnel: LogEntry)

    /**
     * SQLite ignores case in table names, so this clears logs.
     */
    @Query("DELETE FROM LOGS")
    fun deleteAll()
}
