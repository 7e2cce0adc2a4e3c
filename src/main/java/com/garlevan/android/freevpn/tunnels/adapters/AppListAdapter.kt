/*
 * Lists apps that hold the INTERNET permission in a RecyclerView, where tapping a row toggles its
 * selection. The constructor starts a background thread that asks the package manager for these
 * packages and marks those whose package name is in selectedApps. It then sorts them by lowercase
 * label and passes the list and this adapter to onAppsLoaded on that same thread. A tap flips
 * AppInfo.sel, rebinds that row and calls onSelect with the app and the whole list.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.R

class AppListAdapter(
    context: Context,
    selectedApps: List<String>,
    onAppsLoaded: (List<AppInfo>, AppListAdapter) -> Unit
) : RecyclerView.Adapter<AppListAdapter.ViewHolder>() {

    /**
     * The loader thread fills this list. The apps getter returns this same list typed as
     * read-only, so it shows later changes.
     */
    private val mutableApps = mutableListOf<AppInfo>()
    val apps: List<AppInfo>
        get() = mutableApps

    /**
     * The default does nothing. Callers assign it to react to each toggle.
     */
    var onSelect: (AppInfo, List<AppInfo>) -> Unit = { _, _ -> Unit }

    /**
     * The PackageInfoFlags overload exists only from API 33 (TIRAMISU). Older releases use the
     * int-flags form, which is deprecated from 33 on.
     */
    @Suppress("DEPRECATION")
    private fun getPackagesHoldingPermissions(pm: PackageManager, permissions: Array<String>): List<PackageInfo> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackagesHoldingPermissions(permissions, PackageManager.PackageInfoFlags.of(0))
        } else {
            pm.getPackagesHoldingPermissions(permissions, 0)
        }
    }
    init {
        // Load apps that use the network in the background, then report them sorted by name
        Thread {
            // Any failure ends the scan but keeps the apps gathered so far, and onAppsLoaded still
            // runs.
            try {
                val packageManager = context.packageManager
                val packages = getPackagesHoldingPermissions(packageManager, arrayOf(android.Manifest.permission.INTERNET))
                for (packageInfo in packages) {
                    val pckg = packageInfo.packageName
                    // Packages without applicationInfo are skipped, because the label and icon
                    // come from it.
                    val info = packageInfo.applicationInfo ?: continue
                    val name = info.loadLabel(packageManager).toString()
                    val icon = info.loadIcon(packageManager)
                    val sel = selectedApps.contains(pckg)
                    mutableApps.add(AppInfo(name, pckg, icon, sel))
                }
            } catch (_: Throwable) { }
            if (mutableApps.size > 1) {
                // Sorting by a lowercase key ignores case, so "alpha" comes before "Beta".
                mutableApps.sortBy { it.name.lowercase() }
            }
            onAppsLoaded(mutableApps, this@AppListAdapter)
        }.start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.adapter_app, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = mutableApps[position]
        holder.setData(app)
        // The listener captures this app and position at bind time.
        holder.background.setOnClickListener {
            app.sel = !app.sel
            // Only this row is rebound, so it redraws with the new checkbox icon.
            notifyItemChanged(position)
            onSelect(app, mutableApps)
        }
    }

    override fun getItemCount(): Int = mutableApps.size

    /**
     * Holds a row's views. setData shows the app's name and icon, and a checked or unchecked
     * circle according to sel.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val background: LinearLayout = view.findViewById(R.id.background)
        val checkBox: ImageView = view.findViewById(R.id.checkbox)
        val titleText: TextView = view.findViewById(R.id.titleText)
        val imageView: ImageView = view.findViewById(R.id.imageView)
        fun setData(app: AppInfo) {
            titleText.text = app.name
            imageView.setImageDrawable(app.icon)
            if (app.sel) {
                checkBox.setImageResource(R.drawable.mt_check_circle_checked_20)
            } else {
                checkBox.setImageResource(R.drawable.mt_check_circle_20)
            }
        }
    }

    /**
     * Clears every flag without notifying the adapter, so rows already shown keep their icons
     * until they are rebound.
     */
    fun selectNone() {
        mutableApps.forEach { app -> app.sel = false }
    }

    /**
     * Sets every flag without notifying the adapter, just as selectNone does.
     */
    fun selectAll() {
        mutableApps.forEach { app -> app.sel = true }
    }
}
