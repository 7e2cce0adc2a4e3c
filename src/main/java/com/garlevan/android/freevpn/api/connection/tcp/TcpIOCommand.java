package com.garlevan.android.freevpn.api.connection.tcp;

import com.garlevan.android.freevpn.api.connection.FrameHeader;
import com.garlevan.android.freevpn.api.connection.FrameQueue;
import com.garlevan.android.freevpn.utils.MtUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A single thread both sends and receives. Each pass writes at most one queued frame, sleeps SLEEP
 * ms, then reads what is already available, or waits for one byte up to the read timeout.
 */
public class TcpIOCommand implements Runnable{
    public static final long SLEEP = 5;
    private InputStream in;
    private volatile boolean running = false;
    FrameQueue inBuf;
    private DataOutputStream out;
    FrameQueue outBuf;
    private int lastproto = -1;
    private byte[] messageBuffer = new byte[0];
    private byte[] recvBuffer = new byte[0];
    private long bytesSent = 0;
    private long bytesReceived = 0;

    public TcpIOCommand(InputStream in, FrameQueue inBuf, DataOutputStream out, FrameQueue outBuf){
        this.in = in;
        this.inBuf = inBuf;
        this.out = out;
        this.outBuf = outBuf;
    }
    public void run() {
        running = true;
        while (isRunning()) {
            try {
                if (!outBuf.isEmpty()) {
                    byte[] command = outBuf.takeB();
                    int len = command.length;
                    if (len > 0) {
                        if (!runCommand(command)) throw new IOException("write failed");
                        bytesSent += len;
                    }
                }
                Thread.sleep(SLEEP);

                // Reads the available() bytes, or waits for one byte no longer than the socket's
                // read timeout, so queued output still goes out while the peer is silent, and the
                // end of the stream is seen when the peer closes.
                int count = Math.max(in.available(), 1);
                byte[] recvData = new byte[count];
                count = in.read(recvData, 0, count);
                if (count < 0) throw new IOException("closed by the peer");
                if (count > 0) {
                    recvRaw(recvData, count);
                    bytesReceived += count;
                }

            } catch (SocketTimeoutException e) {
                // nothing arrived within the read timeout
            } catch (IOException e) {
                e.printStackTrace();
                // A read or write error ends the loop, and isRunning() then reports false.
                running = false;
            } catch (InterruptedException e) {
                // Interruption does not stop the loop; only stop() or an I/O error does.
                e.printStackTrace();
            }
        }
    }
    private void recvRaw(byte[] recvData, int count) {
        byte[] data;
        //cleanup
        if (count < recvData.length) {
            data = Arrays.copyOfRange(recvData, 0, count);
        } else {
            data = recvData;
        }

        recvBuffer = MtUtils.merge(recvBuffer, data);
        processFrame();

    }

    /**
     * Each frame is a length byte and a protocol byte followed by fh.getLen() payload bytes.
     * Frames are parsed from the start of recvBuffer.
     */
    private void processFrame() {
        int i = 0;
        boolean process = false;
        while (i+2 <= recvBuffer.length){
            FrameHeader fh = new FrameHeader();
            fh.length = recvBuffer[i];
            fh.proto = recvBuffer[i+1];

            // An incomplete frame stays in recvBuffer until more data arrives.
            if (i+2+fh.getLen() > recvBuffer.length){
                break;
            }
            int proto = fh.proto;
            // -1 reuses the last seen protocol
            if (proto == -1){
                proto = lastproto;
            }
            lastproto = proto;
            byte[] frame = new byte[fh.getLen()+2];
            frame[0] = (byte) fh.getLen();
            // The copy keeps the protocol byte as received, including -1; the resolved value only
            // updates lastproto.
            frame[1] = fh.proto;

            System.arraycopy(recvBuffer, i+2,frame,2, fh.getLen());
            messageBuffer = MtUtils.merge(messageBuffer, frame);

            // A length byte of -1 marks a continuation. Frames, headers included, build up in
            // messageBuffer until a frame with any other length completes the message.
            if (frame[0] != -1) {
                inBuf.addB(messageBuffer);
                messageBuffer = new byte[0];
                process = true;
            }
            i = i + fh.getLen() + 2;
        }



        if (i > 0) {

            // If this pass completed no message, messageBuffer holds full frames only (257 bytes
            // each); it is delivered once they hold the 2 length bytes and the body they give.
            if (!process && messageBuffer.length > 3 && messageBuffer.length / 257 * 255
                    >= ((messageBuffer[2] & 0xFF) << 8 | (messageBuffer[3] & 0xFF)) + 2) {
                inBuf.addB(messageBuffer);
                messageBuffer = new byte[0];
            }


            // Only the consumed bytes are dropped; a trailing partial frame is kept.
            recvBuffer = MtUtils.eraseFirst(recvBuffer, i);

        }
    }
    public boolean runCommand(byte[] data){
        try {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    public void stop(){
        running = false;
    }
    public boolean isRunning(){
        return running;
    }
    public long getBytesReceived() {return bytesReceived;}
    public long getBytesSent() {return bytesSent;}

}
