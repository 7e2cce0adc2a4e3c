/*
 * Pairs a sent message with an optional callback that runs when a reply with the same request id
 * arrives. Each handler gets a deadline 3 seconds after construction. After a match, or after a
 * non-matching message seen past the deadline, removePending reports true for the owner to act on.
 */
package com.garlevan.android.freevpn.api.message;

public class MessageHandler{
    public static interface OnMessageReceived{
        void processMessage(Message rsp);
    }

    private static final long HANDLER_TIMEOUT = 3000;

    private Message message;
    private OnMessageReceived onMessageReceived;
    private long timeout;
    private boolean remove;

    public MessageHandler(Message msg){
        super();
        timeout = 0;
        onMessageReceived = null;
        remove = false;
        message = msg;
        timeout = System.currentTimeMillis() + HANDLER_TIMEOUT;

    }
    public MessageHandler(Message msg, OnMessageReceived omr){
        this(msg);
        setOnMessageReceived(omr);
    }

    /**
     * A matching request id runs the callback if one is set, marks the handler for removal and
     * returns true.
     */
    public boolean handle(Message msg){
        if (message.getRequestId() == msg.getRequestId()){
            if (onMessageReceived != null) {
                onMessageReceived.processMessage(msg);
            }
            remove = true;
            return true;
        } else {
            // The deadline is only checked here, so a handler that sees no messages is never
            // marked.
            if (timedOut()){
                remove = true;
            }
            return false;
        }
    }

    public boolean timedOut(){
        return (System.currentTimeMillis() > timeout);
    }

    public void setOnMessageReceived(OnMessageReceived omr){
        onMessageReceived = omr;
    }

    public Message getMessage(){
        return message;
    }

    public boolean removePending(){
        return remove;
    }

    public OnMessageReceived getHandler(){
        return onMessageReceived;
    }

    public void setRemove(){
        remove = true;
    }

}
