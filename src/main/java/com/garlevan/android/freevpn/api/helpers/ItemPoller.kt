/*
 * Polls one item over a Connection on a java.util.Timer, hands each reply to an
 * OnItemLoadListener, and can also subscribe to change messages on the same path. setup builds the
 * poll message from cmd, path, filter and stdid, and must run before start. start schedules a
 * chain of tasks: each task waits for ready, sends the poll, and reschedules itself. The ready,
 * running and timerTask fields are shared between timer threads, reply callbacks and callers, and
 * stop cancels everything.
 */
package com.garlevan.android.freevpn.api.helpers

import android.util.Log
import com.garlevan.android.freevpn.api.connection.Connection
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.message.MessageHandler
import com.garlevan.android.freevpn.api.message.MessagePathHandler
import com.garlevan.android.freevpn.api.nova.Nova
import java.util.Timer
import java.util.TimerTask

class ItemPoller(private val connection: Connection?) {
    /**
     * Read only by setup, so a change takes effect only after setup runs again.
     */
    var cmd = 0xfe0002
    private var pollMessage: Message? = null
    var lastMessage: Message = Message()
        private set
    /**
     * -1 means the poll message gets no std id.
     */
    var stdid = -1
    var filter = 5

    private var isRefresh : Boolean = false
    /**
     * Milliseconds between polls; start repeats only when this exceeds 100, so 1000 polls every
     * second while 50 polls once.
     */
    var fullDelay : Long = 1000
    private var timer : Timer? = null
    /**
     * Written from caller threads and read inside run() on the timer thread.
     */
    @Volatile
    private var timerTask: TimerTask? = null
    private var timeoutTimer : Timer? = null
    private var timeoutTimerTask: TimerTask? = null
    private val timeoutDelay : Long = 5000
    /**
     * When true, each poll from scheduleTask starts a 5000 ms timeout, which fires only if no
     * later poll restarts it first.
     */
    var checkTimeout : Boolean = false
    /**
     * False from sending a poll until its reply arrives, so pending tasks spin until the item has
     * answered.
     */
    var ready = false
    private var running = false
    var subscribe = false
    var path : IntArray = IntArray(0)

    internal var onItemLoadListener: OnItemLoadListener = emptyLoadListener()

    private var msph : MessagePathHandler? = null
    /**
     * Rebuilds pollMessage, so calling it while running changes what the next poll sends.
     */
    fun setup() {
        pollMessage = Message(true, cmd, path).addField(Nova.STD_FILTER, filter)

        if (stdid != -1 && pollMessage != null)
            pollMessage!!.setStdId(stdid)
    }

    /**
     * Each run schedules its successor, so only the newest task in timerTask keeps the chain
     * going.
     */
    private fun scheduleTask(delay: Long) {
        timerTask = object : TimerTask() {
            override fun run() {
                // wait until the previous poll has been answered
                while (!ready)
                    Thread.sleep(20)
                // A task replaced while waiting (by scheduleNow) ends here, so one chain polls.
                if (timerTask !== this) return
                pollData()
                if (checkTimeout) scheduleTimeout(timeoutDelay)
                if (isRefresh) scheduleTask(fullDelay)
            }
        }
        // After stop the timer is null, so nothing is scheduled and the chain ends.
        if (timer != null)
            timer!!.schedule(timerTask, delay)
    }

    private fun scheduleTimeout(delay: Long) {
        // Cancelling before re-arming keeps at most one pending timeout.
        if (timeoutTimerTask != null)
            timeoutTimerTask!!.cancel()
        timeoutTimerTask = object : TimerTask() {
            override fun run() {
                connection?.onTimeout()
                timeoutTimerTask = null
            }
        }
        if (timeoutTimer != null)
            timeoutTimer!!.schedule(timeoutTimerTask, delay)
    }

    /**
     * Polls at once and replaces any pending task; forcing ready lets it send even while a reply
     * is still outstanding, and it starts no timeout.
     */
    fun scheduleNow() {
        if (timerTask != null)
            timerTask!!.cancel()
        ready = true
        timerTask = object : TimerTask() {
            override fun run() {
                while (!ready)
                    Thread.sleep(20)
                if (timerTask !== this) return
                pollData()
                if (isRefresh) scheduleTask(fullDelay)
            }
        }
        if (timer != null)
            timer!!.schedule(timerTask, 0)
    }

    fun start() {
        // setup must have run first.
        if (pollMessage == null) {
            Log.e("ItemPoller", "get msg not set")
            return
        }

        if (running) return

        running = true
        // Lets the first task send without waiting.
        ready = true
        isRefresh = fullDelay > 100

        // New Timers on each start, because stop cancels the old ones and a cancelled Timer cannot
        // schedule again.
        timer = Timer()
        timeoutTimer = Timer()

        if (timerTask != null)
            timerTask!!.cancel()
        scheduleTask(0)

        if (subscribe)
            subscribe()
    }

    fun stop() {
        running = false
        isRefresh = false
        if (timerTask != null)
            timerTask!!.cancel()
        timerTask = null
        if (timeoutTimerTask != null)
            timeoutTimerTask!!.cancel()
        timeoutTimerTask = null
        if (timer != null)
            timer!!.cancel()
        if (timeoutTimer != null)
            timeoutTimer!!.cancel()
        timer = null
        timeoutTimer = null
        // Undoes the subscription that start made.
        if (subscribe)
            unsubscribe()
        onItemLoadListener.onStopped()
    }

    private fun subscribe() {
        if (msph != null) {
            unsubscribe()
        }
        // A message with that cmd and no STD_DEAD field has its fields merged into lastMessage
        // without calling onLoaded; with STD_DEAD, the poller stops and the listener is told the
        // object was removed.
        msph = MessagePathHandler(path).apply {
            setOnMessageReceived { message: Message ->
                if (message.cmd == 0xfe000b) {
                    if (message.findField(Nova.STD_DEAD).isEmpty()) {
                        for (field in message.fields.values) {
                            lastMessage.addField(field)
                        }
                    } else {
                        // stop sub
                        this@ItemPoller.stop()
                        // stop runs first, so the listener gets onStopped before onObjectRemoved.
                        onItemLoadListener.onObjectRemoved(message)
                    }
                }
            }
        }
        if (connection != null)
            connection.addPathHandler(msph!!)

        // The request is sent with no reply handler, and changes arrive only through the path
        // handler.
        val msg = Message(true, 0xfe0012, path)
        connection?.sendMessage(msg, null)
    }

    private fun unsubscribe() {
        if (msph != null) {
            if (connection != null)
                connection.removePathHandler(msph!!)
            msph = null
        }

        // Sent even when no handler was registered.
        val msg = Message(false, 0xfe0013, path)
        connection?.sendMessage(msg, null)
    }

    private fun pollData() {
        if (!running)
            return

        if (pollMessage == null)
            return

        // Cleared before sending so later tasks wait for this reply.
        ready = false

        connection?.sendMessage(pollMessage!!, onPolledData())
    }

    private fun onPolledData(): MessageHandler.OnMessageReceived {
        return MessageHandler.OnMessageReceived { response: Message ->
            if (!running) {
                ready = true
                return@OnMessageReceived
            }

            // Each reply replaces lastMessage, discarding fields merged from subscription
            // messages.
            lastMessage = response
            onItemLoadListener.onLoaded(lastMessage)
            ready = true
        }
    }

    fun setOnItemLoadListener(oll: OnItemLoadListener) {
        onItemLoadListener = oll
    }

    interface OnItemLoadListener {
        fun onLoaded(message: Message)
        fun onStopped()
        fun onObjectRemoved(obj: Message)
        fun onObjectChanged(obj: Message)
    }

    companion object {
        /**
         * A listener that ignores every callback, used until setOnItemLoadListener is called.
         */
        fun emptyLoadListener(): OnItemLoadListener {
            return object : OnItemLoadListener {
                override fun onLoaded(message: Message) {

                }

                override fun onStopped() {

                }

                override fun onObjectRemoved(obj: Message) {

                }

                override fun onObjectChanged(obj: Message) {

                }
            }
        }
    }
}
