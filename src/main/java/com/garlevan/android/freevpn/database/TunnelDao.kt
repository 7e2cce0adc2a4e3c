/*
 * Room DAO for the tunnels table returned by AppDatabase: reads all rows or rows by uid, inserts,
 * updates and deletes rows.
 */
package com.garlevan.android.freevpn.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig

@Dao
interface TunnelDao {
    @Query("SELECT * FROM tunnels")
    fun getAll(): List<TunnelConfig>

    @Query("SELECT * FROM tunnels WHERE uid IN (:tunnelIds)")
    fun loadAllByIds(tunnelIds: IntArray): List<TunnelConfig>

    /**
     * Returns the row id of the new row.
     */
    @Insert
    fun insert(tunnel: TunnelConfig) : Long

    @Insert
    fun insertAll(vararg tunnels: TunnelConfig)

    /**
     * Update and delete match rows by the primary key uid.
     */
    @Update
    fun updateAll(vararg tunnels: TunnelConfig)

    @Delete
    fun delete(tunnel: TunnelConfig)
}
