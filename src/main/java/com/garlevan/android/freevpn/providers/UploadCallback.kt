package com.garlevan.android.freevpn.providers

import android.util.Log

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Logs the progress of a file sent by BthFileProvider.upload, at each whole percent.
 */
internal val uploadOnProgress: (File, Float, Float, Long) -> Unit = { file, progress, oldProgress, bytesRead ->
	if (progress.toInt() != oldProgress.toInt()) {
		Log.d("BthFileProvider", "Upload ${file.name}: ${progress.toInt()}% ($bytesRead bytes)")
	}
}

/**
 * Result of one file sent by BthFileProvider.upload; a status of 400 or above counts as failed.
 */
class UploadCallback(val file: File) : Callback {

	override fun onFailure(call: Call, e: IOException) {
		Log.e("BthFileProvider", "Upload ${file.name} failed: $e")
	}

	override fun onResponse(call: Call, response: Response) {
		response.use {
			if (it.code >= 400) {
				Log.e("BthFileProvider", "Upload ${file.name} failed: ${it.code} ${it.message}")
			} else {
				Log.i("BthFileProvider", "Upload ${file.name} done")
			}
		}
	}
}
