/*
 * A Room entity that stores one log record per row in the logs table.
 */
package com.garlevan.android.freevpn.tunnels.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "logs")
data class LogEntry(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "log_id") var uid: Long,
    var level: Int,
    var tag: String,
    var message: String,
    var extra: String
)
