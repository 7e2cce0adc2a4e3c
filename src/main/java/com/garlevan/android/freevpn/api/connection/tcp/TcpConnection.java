/*
 * Resolves the connection's stored address and opens a TCP socket to it, then hands the socket
 * streams and the inherited in and out frame queues to a TcpIOCommand, which runs on a daemon
 * thread. The address is either an IPv6 literal with an optional "%interface" scope or a host
 * name, which gets the DNS domain appended when MtUtils.isSn accepts it. The socket is created on
 * a helper thread while setupConnection polls for it, stopping at a 10-second deadline or on
 * abort. The byte counters read from the live TcpIOCommand, which setupConnection creates and
 * disconnect clears.
 */
package com.garlevan.android.freevpn.api.connection.tcp;

import android.content.Context;

import com.garlevan.android.freevpn.api.connection.Connection;
import com.garlevan.android.freevpn.api.message.Message;
import com.garlevan.android.freevpn.utils.MtUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TcpConnection extends Connection {
    // Set by the socket thread while setupConnection waits for it, so every read sees the write.
    private volatile Socket sock = null;
    private DataOutputStream out = null;
    private InputStream in = null;
    private TcpIOCommand ioCommand = null;
    private Thread listener = null;

    public TcpConnection(Message loginInfo, MtNotifier info ){
        super();
        super.setup(loginInfo, info);
    }
    @Override
    public boolean setupConnection(Context ctx, String address, final int port){
        final InetAddress finalIa;
        // Splits off the scope, e.g. "fe80::1%wlan0" gives "fe80::1" and "wlan0".
        String[] addr = getAddress().split("%");
        try {

            if (MtUtils.isIPv6(addr[0])) {
                // Without a scope part, the interface is looked up by the empty name.
                String interfaceName = (addr.length > 1) ? addr[1] : "";
                NetworkInterface i = NetworkInterface.getByName(interfaceName);
                InetAddress ia = Inet6Address.getByName(addr[0]);
                // Rebuilds the address from its raw bytes so that it carries the scope interface.
                finalIa = Inet6Address.getByAddress(null, ia.getAddress(), i);
            } else {
                String mtAddress = getAddress();
                mtAddress += MtUtils.isSn(mtAddress) ? ("." + Companion.getDNS_DOMAIN()) : "";
                finalIa = InetAddress.getByName(mtAddress);
            }



            // Connect runs on its own thread so the wait below can end early on abort or after the
            // deadline. A failed connect is swallowed and leaves sock null.
            Thread t = new Thread(new Runnable(){
                public void run(){
                    try{
                        sock = new Socket(finalIa, port);
                    }catch (IOException e){

                    }
                }
            }, "TcpMakeSock"
            );
            t.start();
            // wait up to 10 seconds for the socket thread
            long timelimit = System.currentTimeMillis()+ 10000L;
            // Spins until the thread publishes the socket, the deadline passes, or isAborted turns
            // true.
            while (sock ==null && System.currentTimeMillis() < timelimit && !isAborted()){
            }

            // Covers a timeout, an abort, and a connect that threw.
            if (sock == null ){
                return false;
            }

            sock.setSoTimeout((int) TcpIOCommand.SLEEP); // TcpIOCommand's read waits no longer
            in = sock.getInputStream();
            out = new DataOutputStream(sock.getOutputStream());
            ioCommand = new TcpIOCommand(sock.getInputStream(), getInBuf(),out, getOutBuf());
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The flag is set before the I/O thread starts, so isConnected can report true once
        // ioCommand.isRunning does.
        setConnected(true);
        listener = new Thread(ioCommand);
        // As a daemon thread, the I/O loop does not keep the process alive.
        listener.setDaemon(true);
        listener.setName("iocommand");
        listener.start();
        return true;
    }

    @Override
    public long getBytesSent() {
        return ioCommand.getBytesSent();
    }

    @Override
    public long getBytesReceived() {
        return ioCommand.getBytesReceived();
    }

    @Override
    public void disconnect(){
        // stop only clears the loop flag. Closing the socket next makes any read blocked in the
        // loop end with an exception.
        if(ioCommand != null){
            ioCommand.stop();
            ioCommand = null;
        }
        try {
            if (sock != null){
                sock.close();
                sock = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setConnected(false);

    }
    @Override
    public boolean isConnected() {
        // All four must hold: a socket, a connected socket, a running I/O loop and the base class
        // flag.
        if (sock != null && sock.isConnected() &&
                ioCommand != null && ioCommand.isRunning() && super.isConnected()){
            return true;
        }
        return false;
    }

}
