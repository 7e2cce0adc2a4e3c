package com.garlevan.android.freevpn.providers

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Watches DownloadManager.ACTION_DOWNLOAD_COMPLETE for the download of name. When it failed, the
 * same request is enqueued again through BthFileProvider.enqueueDownload, until retries run out.
 * It stays registered, so it also sees the completion of those retries.
 */
class EnqueueDownloadReceiver(
	private val downloadManager: DownloadManager,
	private val name: String,
	private var retries: Int,
	private val request: DownloadManager.Request
) : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
		if (id < 0) return

		downloadManager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
			if (!cursor.moveToFirst()) return
			// The download is recognised by its title or by the name of its local file.
			val title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE))
			val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
			val localName = localUri?.let { Uri.parse(it).lastPathSegment }
			if (title != name && localName != name) return

			val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
			if (status == DownloadManager.STATUS_FAILED) {
				retries--
				Log.d("UserFileManager", "Download $name failed, retries left: $retries")
				BthFileProvider.enqueueDownload(downloadManager, request, name, retries)
			}
		}
	}
}
