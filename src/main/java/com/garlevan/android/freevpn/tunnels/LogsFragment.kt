/*
 * Shows stored log entries in a list, newest first, and lets the user write them to the system log
 * or delete them. The view binding and the adapter are created together in onCreateView. Database
 * reads and deletes run on background threads, and the adapter is notified through the activity's
 * UI thread once they finish. LogAdapter keeps its own copy of the entries, so the list only
 * matches the database after logs is replaced and notifyDataSetChanged runs.
 */
package com.garlevan.android.freevpn.tunnels

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.database.LogDatabase
import com.garlevan.android.freevpn.databinding.FragmentLogsBinding
import com.garlevan.android.freevpn.tunnels.model.LogEntry

class LogsFragment : Fragment() {

    private lateinit var binding: FragmentLogsBinding
    private lateinit var adapter: LogAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentLogsBinding.inflate(inflater, container, false)

        adapter = LogAdapter()
        binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter

        binding.buttonBack.setOnClickListener {
            findNavController().navigateUp()
        }

        // Writes every stored entry to the system log on a worker thread, in stored order rather
        // than reversed. Each entry keeps its level and gets a fixed prefix on its tag. Nothing on
        // screen changes.
        binding.buttonPrint.setOnClickListener {
            object : Thread() {
                override fun run() {
                    LogDatabase.getLogs().forEach { log ->
                        Log.println(
                            log.level,
                            "RE:${log.tag}",
                            "[${log.extra}] ${log.message}"
                        )
                    }
                }
            }.start()
        }
        // Deletes all entries off the main thread, then empties the adapter on the UI thread. If
        // the fragment has no activity by the time the delete finishes, the list on screen is left
        // as it was.
        binding.buttonClear.setOnClickListener {
            Thread {
                LogDatabase.deleteLogs()
                activity?.runOnUiThread {
                    adapter.logs = listOf()
                    adapter.notifyDataSetChanged()
                }
            }.start()
        }

        // Newest entries first
        Thread {
            // If the activity is gone when the read finishes, the notify call is skipped.
            adapter.logs = LogDatabase.getLogs().reversed()
            activity?.runOnUiThread { adapter.notifyDataSetChanged() }
        }.start()
        return binding.root
    }

    /**
     * Binds one LogEntry to each row inflated from adapter_log.
     */
    internal class LogAdapter : RecyclerView.Adapter<LogAdapter.ViewHolder>() {
        internal class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val dateText: TextView = view.findViewById(R.id.dateText)
            val tagText: TextView = view.findViewById(R.id.tagText)
            val messageText: TextView = view.findViewById(R.id.messageText)

            fun setData(log: LogEntry) {
                dateText.text = "[${log.extra}]"
                tagText.text = log.tag
                messageText.text = log.message

                // Chooses the message colour by level: ERROR and ASSERT are red, WARN orange, INFO
                // green and DEBUG white. Any other level, such as VERBOSE, falls back to
                // text_dark. Only the message is tinted; the date and tag keep their layout
                // colours.
                val color = ContextCompat.getColor(
                    dateText.context,
                    when (log.level) {
                        Log.ERROR, Log.ASSERT -> R.color.text_red
                        Log.WARN -> R.color.text_orange
                        Log.INFO -> R.color.text_green
                        Log.DEBUG -> R.color.text_white
                        else -> R.color.text_dark
                    }
                )

                messageText.setTextColor(color)
            }
        }

        /**
         * Owned by the adapter. The logs setter clears it and copies the given list in, so later
         * changes to the caller's list do not reach the adapter.
         */
        private val entries = ArrayList<LogEntry>()

        var logs: List<LogEntry>
            get() = entries
            set(value) {
                entries.clear()
                entries.addAll(value)
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogAdapter.ViewHolder {
            return LogAdapter.ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.adapter_log, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: LogAdapter.ViewHolder, position: Int) {
            // position comes from the same list whose size getItemCount reports.
            holder.setData(logs[position])
        }

        override fun getItemCount(): Int {
            return logs.size
        }
    }
}
