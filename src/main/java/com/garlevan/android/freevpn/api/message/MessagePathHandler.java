/*
 * Matches incoming messages by sender path instead of request id. On a match it runs its own
 * callback and then each added handler's callback. The added handlers fire once and are then
 * dropped; the path handler itself is never marked for removal, and its inherited deadline is not
 * checked.
 */
package com.garlevan.android.freevpn.api.message;

import java.util.ArrayList;
import java.util.Arrays;

public class MessagePathHandler extends MessageHandler{
    private int[] from;
    private ArrayList<MessageHandler> extraHandlers = new ArrayList<>();
    /**
     * Not read inside this class; it is only set by strict and reported by isStrict.
     */
    private boolean strict = false;

    private int relayId = -1;

    public MessagePathHandler(int[] from){
        super(new Message());
        this.from = from;
    }

    @Override
    public boolean handle(Message msg) {
        int [] path = msg.getFromPath();
        // Strips a relay prefix, e.g. path {2, 5, 7, 9} with relayId 5 becomes {7, 9}. This needs
        // more than two elements, and -1 disables it.
        if (relayId != -1 && path.length > 2 && path[0] == 0x02 && path[1] == relayId){
            int[] from = new int[path.length-2];
            for (int i = 0; i <from.length; i++ ){
                from[i] = path[i + 2];
            }
            path = from;
        }
        if(pathMatches(path)) {
            if(getHandler() != null)
                getHandler().processMessage(msg);
            for (MessageHandler handler: extraHandlers) {
                // Each added handler must carry a callback, since its getHandler result is called
                // directly.
                handler.getHandler().processMessage(msg);
            }
            extraHandlers.clear();
            return true;
        } else {
            return false;
        }
    }

    public boolean pathMatches(int ... path){
        return Arrays.equals(path, from);
    }

    public void addHandler(MessageHandler handler){
        extraHandlers.add(handler);
    }

    public int[] getPath() {
        return from;
    }
    public MessagePathHandler strict(){
        strict = true;
        return this;
    }

    public boolean isStrict(){
        return strict;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
    }
}
