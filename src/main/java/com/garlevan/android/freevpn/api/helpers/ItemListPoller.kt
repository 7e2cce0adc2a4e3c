/*
 * Keeps a local, ordered copy of the item list at path on a Connection, loading it page by page
 * and, if asked, keeping it current through pushed updates. start() clears state, makes a Timer
 * and schedules pollData(), which sends pollMessage. onPolledData() keeps asking for the next page
 * while replies carry STD_GETALLID, then moves the gathered rows into messages and calls
 * onAllLoaded. When fullDelay is above 100, scheduleTask reschedules itself so the full load
 * repeats. With subscribe set, a MessagePathHandler applies pushed add, change, move and remove
 * records to messages, and the polling flag keeps a new load from starting while pages are still
 * arriving.
 */
package com.garlevan.android.freevpn.api.helpers

import android.util.Log
import com.garlevan.android.freevpn.api.connection.Connection
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.message.MessageField
import com.garlevan.android.freevpn.api.message.MessageHandler
import com.garlevan.android.freevpn.api.message.MessagePathHandler
import com.garlevan.android.freevpn.api.nova.Nova
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

class ItemListPoller(
    private val connection: Connection,
    /** Path who requests and callbacks will be sent to  */
    val path: IntArray,
    /** Value for STD_FILTER field  */
    val filter: Int = 5,
    /** Millisecond delay between database reloads. Periodic reloading is enabled only above 100  */
    private var fullDelay: Long = 0,
    /** Whether to subscribe to object updates from the server  */
    val subscribe: Boolean = true,
    /** Whether to retry queries on timeout  */
    val retryOnTimeout: Boolean = false
) {
    /**
     * messages holds the last complete list in row order; messages is cleared and refilled from it
     * only when the last page arrives.
     */
    private val messages = LinkedList<Message>()
    /**
     * buffer gathers the pages of the load in progress.
     */
    private val buffer = LinkedList<Message>()
    /**
     * Sent as STD_QUERY with every poll while non-empty; replaced as a whole by setFilters.
     */
    private val hardFilters = ArrayList<Message>()
    internal var onLoadListener: OnLoadListener = Companion.emptyLoadListener()

    /**
     * One message object is reused for every request; its page and extra fields are changed in
     * place, so addExtra and removeExtra affect all later polls.
     */
    private val pollMessage: Message = Message(true, 16646148, path)
        .addField(Nova.STD_FILTER, filter)

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var timeoutTask: TimerTask? = null
    private val halfDelay: Long = fullDelay / 2
    private var running: Boolean = false
    /**
     * Volatile because it is written and read by the timer task, the reply handler and the spin
     * loop in waitUntilDone.
     */
    @Volatile
    private var polling: Boolean = false
    private var refresh: Boolean = false
    private var timeouts: Int = 0
    private var msph: MessagePathHandler? = null

    /**
     * A tick skips the poll while a load is still in progress but still reschedules when refresh
     * is on, so a slow load only costs one tick. Each task schedules the next from inside run, so
     * cancelling the timer in stop() ends the chain.
     */
    private fun scheduleTask(delay: Long) {
        timerTask = object : TimerTask() {
            override fun run() {
                if (!polling) {
                    pollData()
                }

                if (refresh) {
                    scheduleTask(fullDelay)
                }
            }
        }
        timer?.schedule(timerTask, delay)
    }

    /** Polls once. Does nothing unless the poller is running without periodic refresh  */
    fun poll() {
        // In periodic mode the timer already drives polls, so manual calls are ignored.
        if (running && !refresh) {
            pollData()
        }
    }

    /** Starts the poller. The poller will retrieve and update data as it is configured  */
    fun start() {
        if (running) {
            return
        }

        clear()
        running = true
        // Decided once per start: fullDelay 1000 repeats the load every 1000 ms, while 100 or less
        // loads only once.
        refresh = fullDelay > 100
        if (timerTask != null) {
            timerTask!!.cancel()
        }
        timer = Timer()
        scheduleTask(0)
        if (this.subscribe) {
            subscribe()
        }
    }

    /** Stops the poller. This will not stop requests immediately  */
    fun stop() {
        // With running false, a reply still in flight takes the clearing branch in onPolledData
        // instead of asking for another page.
        running = false
        refresh = false
        if (this.timerTask != null) {
            this.timerTask!!.cancel()
        }
        this.timerTask = null
        // The timer's thread ends with it; start() makes a new one.
        if (this.timer != null) {
            this.timer!!.cancel()
        }
        this.timer = null
        this.buffer.clear()
        this.messages.clear()
        unsubscribe()
    }

    private fun subscribe() {
        if (this.msph != null) {
            unsubscribe()
        }

        // Any earlier handler is removed first, so only one handler per poller is registered with
        // the connection.
        this.msph = MessagePathHandler(this.path)
        this.msph!!.setOnMessageReceived(MessageHandler.OnMessageReceived { msg ->
            when (msg!!.cmd) {
                16646155 -> {
                    run {
                        val policy = msg.findField(Nova.SYS_POLICY)
                        if (!policy.isEmpty) {
                            policy.getInt()!!
                        }

                        // Each pushed row is new, an update of a known row, or dead when it
                        // carries STD_DEAD.
                        val rowObjs = msg.stdObjects
                        val addedObjs = LinkedList<Message>()
                        for (rowObj in rowObjs) {
                            if (rowObj.findField(Nova.STD_DEAD).isEmpty) {
                                val newNextID = rowObj.findField(Nova.STD_NEXTID)
                                val idx = findMessageKey(rowObj.stdId)
                                // Unknown ids are appended and reported together in one
                                // onObjectsAdded call after the loop.
                                if (idx == -1) {
                                    messages.add(rowObj)
                                    addedObjs.add(rowObj)
                                } else {
                                    val oldNextID = messages[idx].findField(Nova.STD_NEXTID)
                                    val fields = rowObj.fields
                                    // Fields are merged into the existing object rather than
                                    // replacing it, so references listeners already hold see the
                                    // update.
                                    for (field in fields.entries) {
                                        messages[idx].addField(field.value)
                                    }

                                    if (!newNextID.isEmpty) {
                                        val nextID = newNextID.getInt()
                                        // A nextID of -1 is rewritten to the current list size;
                                        // when no row has that id, the object ends up last.
                                        if (nextID != null && nextID == -1) {
                                            newNextID.setData(messages.size)
                                        }
                                    }

                                    // NextID names the row this object should sit before. Example:
                                    // rows A, B, C and B's nextID changes to A's id, so B is
                                    // removed from index 1, A is found at 0, B is inserted at 0
                                    // and onObjectMoved reports 1 to 0.
                                    if (oldNextID.int !=
                                        newNextID.int
                                    ) {
                                        val obj = messages.removeAt(idx)
                                        var newIDX = findMessageKey(newNextID.getInt())
                                        if (newIDX == -1) {
                                            newIDX = messages.size
                                        }
                                        messages.add(newIDX, obj)
                                        onLoadListener.onObjectMoved(messages, idx, newIDX)
                                    } else {
                                        onLoadListener.onObjectChanged(messages, messages[idx])
                                    }
                                }
                            } else {
                                // Dead records for ids not in the list are ignored.
                                val idx = findMessageKey(rowObj.stdId)
                                if (idx != -1) {
                                    onLoadListener.onObjectRemoved(messages, messages.removeAt(idx))
                                }
                            }
                        }

                        if (!addedObjs.isEmpty()) {
                            onLoadListener.onObjectsAdded(messages, addedObjs)
                        }
                    }
                }
            }
        })

        // The handler is registered before the subscribe request is sent, so pushes that arrive
        // right after are handled.
        this.connection.addPathHandler(this.msph!!)
        val subscribeMsg = Message(true, 16646162, this.path)
        this.connection.sendMessage(subscribeMsg, null)
    }

    private fun unsubscribe() {
        if (this.msph != null) {
            this.connection.removePathHandler(this.msph!!)
            this.msph = null
        }

        // The unsubscribe request goes out even when no handler was registered.
        val unsubscribeMsg = Message(false, 16646163, this.path)
        this.connection.sendMessage(unsubscribeMsg, null)
    }

    /**
     * Linear search returning the index of the first row with that stdId, or -1.
     */
    private fun findMessageKey(id: Int): Int {
        var i = 0
        for (msg in this.messages) {
            if (msg.stdId == id) {
                return i
            }
            i++
        }

        return -1
    }

    private fun pollData() {
        if (!running) {
            return
        }

        // Filters are applied again on every poll, so setFilters takes effect with the next load.
        if (!this.hardFilters.isEmpty()) {
            this.pollMessage.addField(
                MessageField(
                    Nova.STD_QUERY,
                    hardFilters.toTypedArray()
                )
            )
        } else {
            this.pollMessage.removeField(Nova.STD_QUERY)
        }
        // Set before sending so a timer tick during the request does not start a second load.
        polling = true
        scheduleTimeout()
        this.connection.sendMessage(this.pollMessage, onPolledData())
    }

    private fun scheduleTimeout() {
        // Only one timeout is pending at a time; each new request replaces the previous one.
        if (!retryOnTimeout) return
        if (timeoutTask != null) timeoutTask!!.cancel()
        timeoutTask = object : TimerTask() {
            override fun run() {
                // The fourth timeout stops the poller; earlier ones clear polling and schedule a
                // fresh load right away.
                timeouts++
                if (timeouts > 3) {
                    Log.e(
                        "ItemListPoller",
                        "Timed out: " + path.joinToString(",")
                    )
                    stop()
                } else {
                    Log.w(
                        "ItemListPoller",
                        "Timed out: " + path.joinToString(",") + " (" + timeouts + ")"
                    )
                    polling = false
                    if (running) {
                        scheduleTask(0)
                    }
                }
            }
        }

        // The timeout fires fullDelay * 2 ms after the request, for example 2000 ms when fullDelay
        // is 1000; a poller that loads once waits 5000 ms.
        if (timer != null) timer!!.schedule(timeoutTask, if (refresh) this.fullDelay * 2 else 5000L)
    }

    private fun onPolledData(): MessageHandler.OnMessageReceived {
        // Called when polled data is received. Passes the data on to the load listener
        val poller = this
        return MessageHandler.OnMessageReceived { msg ->
            if (timeoutTask != null) timeoutTask!!.cancel()

            // An error reply clears running, so the branch below drops partial data and resets the
            // page to 0.
            if (msg!!.hasErrors()) {
                poller.onLoadListener.onError(msg)
                poller.running = false
            }

            if (!poller.running) {
                poller.messages.clear()
                poller.buffer.clear()
                poller.pollMessage.itemPage(0)
                poller.polling = false
            } else {
                // STD_GETALLID is present while more pages remain; its value is the page to
                // request next.
                val rem = msg.findField(Nova.STD_GETALLID)
                poller.pollMessage.itemPage(rem.int!!)
                poller.polling = true

                poller.buffer.addAll(listOf(*msg.stdObjects))
                if (!rem.isEmpty) {
                    // Listeners get a copy of buffer, so later pages appending to it do not change
                    // what they hold.
                    poller.onLoadListener.onPageLoaded(poller.buffer.clone() as LinkedList<Message>, msg.stdObjects)
                    poller.pollMessage.itemPage(rem.int!!)
                    poller.connection.sendMessage(poller.pollMessage, poller.onPolledData())
                    // Each page request gets its own timeout.
                    poller.scheduleTimeout()
                } else {
                    // The page goes back to 0 so the next load starts from the first page.
                    poller.pollMessage.itemPage(0)
                    poller.messages.clear()
                    poller.messages.addAll(poller.buffer)
                    poller.buffer.clear()
                    poller.polling = false
                    // The listener receives a copy, while lastMessages returns the live list,
                    // which later pushes and loads modify.
                    poller.onLoadListener.onAllLoaded(poller.messages.clone() as LinkedList<Message>)
                }
            }
        }
    }

    fun setOnLoadListener(oll: OnLoadListener) {
        this.onLoadListener = oll
    }

    /**
     * Spins until polling is false; the scheduled task forces it false after timeout ms, so the
     * wait ends either when the load finishes or at the timeout. With no timer, it waits only for
     * the load.
     */
    fun waitUntilDone(timeout: Long) {
        val t = object : TimerTask() {
            override fun run() {
                polling = false
            }
        }

        if (timer != null) timer!!.schedule(t, timeout)
        while (polling) {
        }
    }

    fun clear() {
        messages.clear()
        buffer.clear()
    }

    /** Returns the last set of messages  */
    val lastMessages: LinkedList<Message>
        get() = messages

    /**
     * The field is added to pollMessage and sent with every later request until removeExtra.
     */
    fun addExtra(id: Nova, data: Any) {
        this.pollMessage.addField(id, data)
    }

    fun removeExtra(id: Nova) {
        this.pollMessage.removeField(id)
    }

    /**
     * The given list is copied, so later changes to it do not reach the poller.
     */
    fun setFilters(filters: List<Message>) {
        this.hardFilters.clear()
        this.hardFilters.addAll(filters)
    }

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    interface OnLoadListener {
        /** Called after each received page, with the buffered objects so far and the objects of that page  */
        fun onPageLoaded(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {}

        /** Called when all pages have been received, with a copy of the full list  */
        fun onAllLoaded(stdObjs: LinkedList<Message>) {}

        fun onObjectsAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {}
        fun onObjectRemoved(stdObjs: LinkedList<Message>, obj: Message) {}

        /** Update a single item. Received from the server  */
        fun onObjectChanged(stdObjs: LinkedList<Message>, obj: Message) {}
        fun onObjectMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {}
        fun onError(rsp: Message) {}
    }

    companion object {

        /**
         * Used as the default so onLoadListener is never null and events before setOnLoadListener
         * are dropped.
         */
        fun emptyLoadListener(): OnLoadListener {
            return object : OnLoadListener {
            }
        }
    }
}
