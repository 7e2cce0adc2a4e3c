/*
 * Sets up a point-to-point link over UDP broadcast on port 20561, addressed by MAC. The
 * constructor reads the local hardware address and calls setup only when it is six bytes long.
 * setupConnection then opens the socket on a helper thread and hands it, with the queues from
 * getInBuf and getOutBuf, to a MacIOCommand on a daemon thread. It then waits for that command's
 * SYN/ACK handshake. disconnect tears down the command, the socket and the Wi-Fi multicast lock,
 * and the byte constants are the version and type codes carried in each packet header.
 */
package com.garlevan.android.freevpn.api.connection.mac;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.garlevan.android.freevpn.api.connection.Connection;
import com.garlevan.android.freevpn.api.message.Message;
import com.garlevan.android.freevpn.utils.MtUtils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MacConnection extends Connection {

    /**
     * Both the local bind port and the destination port of every broadcast packet that
     * MacIOCommand builds.
     */
    public static final short MTCP_PORT = 20561;

    /**
     * MacIOCommand allocates this many bytes per DATA packet and caps a packet's payload at 1472 -
     * 22 = 1450 bytes.
     */
    public static final int ETH_PACKET_SIZE = 1472;
    /**
     * Count of unacknowledged DATA packets MacIOCommand keeps in flight; send adds no new packet
     * while the window holds this many.
     */
    public static final int MAX_WINDOW_SIZE = 16;
    private PipedOutputStream out=null;
    /**
     * 4096-byte pipe buffer; setupConnection connects out to it.
     */
    private PipedInputStream in= new PipedInputStream(4096);
    // Set by the socket thread while setupConnection waits for it, so every read sees the write.
    private volatile MulticastSocket sock=null;
    private MacIOCommand ioCommand=null;
    private Thread listener=null;
    private byte[] srcMac;
    private byte[] dstMac;
    private WifiManager.MulticastLock mLock;

    public MacConnection(Message msgIn, MtNotifier notifier) {
        Log.i("Connecting", "Secure mode, MAC");
        srcMac = getMacAddr();
        // When the interface lookup yields anything other than six bytes, setup is skipped and the
        // object stays unconfigured.
        if (srcMac.length != 6) return;
        setup(msgIn, notifier);
    }

    /**
     * Opens the broadcast socket and synchronizes with the remote side
     *
     * @param ctx context used to obtain the multicast lock
     * @param ip destination MAC address
     * @param port unused
     */
    @Override
    public boolean setupConnection(Context ctx, String ip, int port) {

        // The ip argument carries the peer's MAC address; fillHeader copies the first six bytes of
        // the result into every header, so it needs at least six.
        this.dstMac = MtUtils.addressToBytes(ip);

        try {
            this.out=new PipedOutputStream(this.in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The socket is created on another thread while this one polls for it for up to 10
        // seconds; if binding fails, sock stays null and setup returns false at the deadline.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sock = new MulticastSocket(MTCP_PORT);
                    // The 500 ms receive timeout lets the MacIOCommand loop return from receive
                    // and service its outgoing queue even when nothing arrives.
                    sock.setSoTimeout(500);
                }catch(IOException e){
                }

            }
        });
        t.start();
        long setupTimeout=System.currentTimeMillis()+ 10000;
        while(sock==null && System.currentTimeMillis()<setupTimeout);
        if (sock == null) {
            Log.d("UdpCon", "Failed setup 1");
            return false;
        }

        ioCommand=new MacIOCommand(sock, getInBuf(), getOutBuf(), srcMac, dstMac);
        WifiManager wifiMan = (WifiManager) ctx.getSystemService(
                Context.WIFI_SERVICE);
        // Acquired for the life of the connection and released in disconnect.
        mLock = wifiMan.createMulticastLock("wblock");
        mLock.acquire();
        listener=new Thread(ioCommand);
        // As a daemon thread the listener does not keep the JVM alive on its own.
        listener.setDaemon(true);
        listener.setName("iocommand");
        listener.start();

        // sendSyn arms a 100 ms SYN timer; an ACK of 0 before it fires makes isSync true, while
        // expiry stops the command.
        ioCommand.sendSyn();
        //wait for synced

        long syncTimeout = System.currentTimeMillis() + 5000;
        // If the command already stopped on the SYN timeout, isSync stays false and this loop ends
        // only at the 5 s deadline.
        while(!ioCommand.isSync()){
            if (syncTimeout < System.currentTimeMillis()) {
                Log.w("UdpCon", "Syn failed");
                Log.d("UdpCon", "Failed setup 2");
                return false;
            }
        }


        setConnected(true);
        Log.d("UdpCon", "Synced: " + ioCommand.getSessionId());
        return true;
    }

    @Override
    public long getBytesSent(){
        // Valid only between setupConnection and disconnect, since ioCommand is null outside that
        // span.
        return ioCommand.getBytesSent();
    }

    @Override
    public long getBytesReceived(){
        return ioCommand.getBytesReceived();
    }

    /**
     * called when disconnecting
     */
    @Override
    public void disconnect() {
        // Stops the command's loop and timers, then closes the socket so a receive blocked in the
        // listener ends, then releases the lock if still held; each step is skipped when its field
        // is already null, so a second call only clears the flag again.
        if(ioCommand!=null){
            ioCommand.sendFin();
            ioCommand.stop("");
            ioCommand=null;
        }
        if(sock != null){
            sock.close();
            sock = null;
        }
        if (mLock != null && mLock.isHeld()) {
            mLock.release();
            mLock = null;
        }
        setConnected(false);
    }

    /**
     * @return true if the socket is open and the io command is running
     */
    @Override
    public boolean isConnected() {
        // All four must hold: the command can stop itself on a timeout while the base class flag
        // stays set.
        if(sock!=null && !sock.isClosed())
            if(ioCommand!=null)
                if(ioCommand.isRunning())
                    if(super.isConnected())
                        return true;
        return false;
    }


    /**
     * An eth* interface with an address overwrites the fallback, and the first wlan0 returns at
     * once with its address, or the current fallback if it has none. So wlan0 wins when listed,
     * else the last eth* with an address, else six zero bytes; any exception also returns the
     * current fallback.
     */
    private static byte[] getMacAddr() {
        byte[] macBase={0,0,0,0,0,0};
        try
        {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : all) {
                if (networkInterface.getName().startsWith("eth")) {
                    if (networkInterface.getHardwareAddress() != null) macBase = networkInterface.getHardwareAddress();

                } else if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return macBase;
                    }else{
                        return macBytes;
                    }
                }
            }
        }
        catch (Exception ex) { }
        return macBase;
        }

    /**
     * Written into byte 0 of every header by fillHeader; the type code follows in byte 1.
     */
    public static final byte MTCP_VERSION=1;

    public static final byte MTCP_TYPE_SYN=0x00;
    public static final byte MTCP_TYPE_DATA=0x01;
    public static final byte MTCP_TYPE_ACK=0x02;
    public static final byte MTCP_TYPE_ERR=0x03;
    public static final byte MTCP_TYPE_PING=0x04;
    public static final byte MTCP_TYPE_PONG=0x05;
    public static final byte MTCP_TYPE_FIN=-0x01;
}
