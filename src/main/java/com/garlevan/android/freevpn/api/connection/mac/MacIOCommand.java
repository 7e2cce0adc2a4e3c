/*
 * Runs a small reliable byte stream over UDP broadcast between two MAC-addressed peers. run is the
 * single loop: it moves frames from outBuf into sendBuffer through sendFrame and hands received
 * packets addressed to the local MAC to recvRaw. Outgoing bytes leave in sequence-numbered DATA
 * packets tracked in sendWindow, cumulative ACKs trim sendBuffer and the window, and a 500 ms
 * timer resends the whole window. In-order incoming data is split into frames by processFrame and
 * pushed to inBuf, while three Timer threads drive sending, retransmission and the handshake
 * through synchronized handlers.
 */
package com.garlevan.android.freevpn.api.connection.mac;

import android.util.Log;

import com.garlevan.android.freevpn.api.connection.FrameHeader;
import com.garlevan.android.freevpn.api.connection.FrameQueue;
import com.garlevan.android.freevpn.utils.MtUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import static com.garlevan.android.freevpn.api.connection.mac.MacConnection.ETH_PACKET_SIZE;
import static com.garlevan.android.freevpn.api.connection.mac.MacConnection.MAX_WINDOW_SIZE;
import static com.garlevan.android.freevpn.api.connection.mac.MacConnection.MTCP_TYPE_ACK;
import static com.garlevan.android.freevpn.api.connection.mac.MacConnection.MTCP_TYPE_DATA;
import static com.garlevan.android.freevpn.api.connection.mac.MacConnection.MTCP_TYPE_SYN;
import static com.garlevan.android.freevpn.api.connection.mac.MacConnection.MTCP_VERSION;

/**
 * Provide working with COM API communication protocol, through UDP connection
 */
public  class MacIOCommand implements Runnable
{
    /**
     * Selectors for addTimer and removeTimerByID, each naming its own Timer.
     */
    private static final int TIMER_SYN=0;
    private static final int TIMER_TIM=1;
    private static final int TIMER_SEND=2;
    /**
     * Pause in milliseconds after each frame taken from outBuf.
     */
    public static final long SLEEP=5;
    FrameQueue inBuf;
    FrameQueue outBuf;
    private short sport;
    private byte[] srcMac;
    private byte[] dstMac;

    private boolean running=false;
    private boolean stopped=false;

    private InetAddress broadcastAddr;

    private MulticastSocket sock;

    /**
     * Default constructor
     * @param inBuf FrameQueue of incoming data
     * @param outBuf FrameQueue of outgoing data
     */
    public MacIOCommand(MulticastSocket sock,FrameQueue inBuf, FrameQueue outBuf, byte[] srcMac, byte[] dstMac)
    {
        this.sock=sock;
        this.inBuf=inBuf;
        this.outBuf=outBuf;
        this.srcMac=srcMac;
        this.dstMac=dstMac;
        Random r=new Random();
        // nextInt() % 65535 lies in -65534..65534 and the cast keeps the low 16 bits, so any short
        // value can result; it serves as the session id and goes into every header.
        this.sport=(short)((short)(r.nextInt()%65535)&0xFFFF);
        try {
            // The system property "mac.broadcast" points the broadcast elsewhere (e.g. at this machine).
            this.broadcastAddr=InetAddress.getByName(System.getProperty("mac.broadcast", "255.255.255.255"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Timer tasks call back through these listeners into synchronized handlers, so timer
        // threads and the receiving thread never run those handlers at the same time.
        this.sendLstn=new UdpEventListener() {
            @Override
            public void onEvent() {
                flush(this);
            }
        };
        this.timeoutLstn=new UdpEventListener() {
            @Override
            public void onEvent() {
                onTimeout(this);
            }
        };
        this.synTimeoutLstn=new UdpEventListener() {
            @Override
            public void onEvent() {
                onSynTimeout(this);
            }
        };

    }

    /**
     * Reused for every receive, so a datagram longer than 2048 bytes is truncated to fit.
     */
    byte[] receiveBuffer=new byte[2048];
    @Override
    public void run() {
        running=true;
        byte[] buf;
        DatagramPacket recv=new DatagramPacket(receiveBuffer,receiveBuffer.length);

        while(isRunning()) try {
            // At most one outgoing frame moves per pass before receive blocks for up to the socket
            // timeout, so with no incoming traffic the queue drains about one frame per timeout.
            if(!this.outBuf.isEmpty()){
                buf = outBuf.takeB();
                int len = buf.length;

                if (len > 0) {
                    sendFrame(buf);
                    bytesSent += len;
                    Thread.sleep(SLEEP);
                }

            }
            try {
                sock.receive(recv);
                // Datagrams shorter than the 22-byte header are dropped before parsing.
                if (recv.getLength() < MtcpHeader.size) {
                    continue;
                }
                MtcpHeader p = new MtcpHeader(recv.getData(), recv.getLength());
                // only accept packets addressed to this device
                if (Arrays.equals(p.dst, srcMac)) {
                    // This device's own broadcasts carry dstMac as their destination, so they are
                    // dropped unless dstMac equals srcMac.
                    int plen = recv.getLength();
                    recvRaw(recv.getData(), plen);
                    // Counts whole datagrams including the 22-byte header, whereas bytesSent
                    // counts only frame bytes taken from outBuf.
                    bytesReceived += plen;
                }
            }catch(IOException e){}

        } catch (InterruptedException e) {
            // An interrupt ends the loop from inside; otherwise it runs until stop clears running.
            running=false;
            e.printStackTrace();
        }
    }

    /**
     * Called when the syn timer expires without an answer
     * @param e the listener of the event
     */
    private synchronized void onSynTimeout(UdpEventListener e)
    {
        // Cleared first so recvRaw no longer takes an ACK as the sync answer, then the whole
        // command stops.
        synTimerTask=null;
        disconnect(false, "Could not connect");
    }

    /**
     * Sends syn packet for synced resetting
     */
    public synchronized void sendSyn()
    {
        // Resets the outgoing sequence, window and buffer so that the seq == 0 check in recvRaw
        // can match; any data still queued is discarded.
        seq=0;
        sendWindow.clear();
        sendBuffer=new byte[0];
        MtcpHeader p=fillHeader(MTCP_TYPE_SYN, 0);
        byte[] b=p.build();
        // The timer goes first: recvRaw takes the ACK as the sync only while synTimerTask is set,
        // and on a fast link the ACK can come back before the next line would run.
        this.synTimerTask=addTimer(100, TIMER_SYN, synTimeoutLstn);
        sendRaw(b, b.length);
    }

    /**
     * Build DatagramPacket for broadcast
     * @param buffer byte[]
     * @param len length of data
     * @return DatagramPacket
     */
    private DatagramPacket buildPacket(byte[] buffer, int len)
    {
        // Every packet goes to the broadcast address, and the peer is picked out only by the MAC
        // in the header.
        DatagramPacket packet=new DatagramPacket(buffer, len, this.broadcastAddr, MacConnection.MTCP_PORT);
        return packet;
    }

    private String disconnStatus="";
    /**
     * Stops main listener
     */
    public synchronized void stop(String reason)
    {
        // An empty reason stops without logging and keeps the previous disconnStatus.
        if(!reason.isEmpty()){
            Log.e("udpio", "disconnected: " + reason);
            disconnStatus=reason;
        }
        running=false;
        stopped=true; // the session is over: its timer threads end, and addTimer schedules no more
        // Timer.schedule throws IllegalStateException on a cancelled Timer, and addTimer returns
        // before scheduling once stopped is set.
        sendTimer.cancel();
        timer.cancel();
        synTimer.cancel();
    }

    public boolean isRunning()
    {
        return running;
    }
    public boolean isSync(){
        // Reports the handshake flag set by connected(), not whether the loop is still running.
        return connected;
    }

    /**
     * @return session id (source port)
     */
    public int getSessionId()
    {
        return sport;
    }

    /**
     * Each Timer runs its tasks on one background thread, so sends, retransmit timeouts and the
     * SYN timeout run on three separate threads.
     */
    private Timer sendTimer=new Timer(), timer=new Timer(), synTimer=new Timer();
    private TimerTask sendTimerTask=null, timerTask=null;
    private volatile TimerTask synTimerTask=null; // set by sendSyn, read by the receiving thread

    public interface UdpEventListener extends EventListener {
        void onEvent();
    }
    private UdpEventListener sendLstn, timeoutLstn,synTimeoutLstn;

    private int recvdFrames=0;

    //seq fill
    //send window fills until there is space
    //send()      -> when something is in sendbuffer
    //sendwindowfree space -> on recv rcvd acks
    private int resends=0;
    // Set by the receiving thread while MacConnection.setupConnection waits on isSync().
    private volatile boolean connected=false;

    /**
     * Both count bytes: seq is the offset of the next new DATA payload, and rseq is the next
     * offset expected from the peer, returned in every ACK.
     */
    private int seq=0, rseq=0;
    /**
     * Protocol of the last frame part, taken over by a continuation part whose proto is -1.
     */
    private int lastproto=-1;

    /**
     * Bytes queued but not yet acknowledged; the window's packets cover its first bytes in order,
     * so their summed sizes give the offset of the next unsent byte.
     */
    private byte[] sendBuffer=new byte[0];
    private byte[] recvBuffer=new byte[0];
    /**
     * Once set, sendFrame takes no more frames, and send finishes the disconnect when the buffer
     * and window are drained.
     */
    private boolean disconnecting=false;

    private void connected()
    {
        resends=0;
        sendBuffer=new byte[0];
        sendWindow.clear();
        // removeTimerByID dereferences synTimerTask; recvRaw calls this only after checking that
        // the task is non-null.
        removeTimerByID(TIMER_SYN);
        connected=true;
    }

    /**
     * Method for receiving processing
     * @param buf byte[]
     */
    private synchronized void recvRaw(byte[] buf, int len)
    {
        // Rejects a length outside the buffer or shorter than a header.
        if(len<MtcpHeader.size || len>buf.length)
            return;
        MtcpHeader p=new MtcpHeader(buf);
        if(p.type==MTCP_TYPE_ACK)
        {
            // ACK numbers are cumulative byte offsets: an ACK equal to an entry's seq plus its
            // size confirms that entry and all before it.
            int nack=p.seq;
            // While the SYN timer is set and nothing has been sent, an ACK of 0 is the handshake
            // answer.
            if(synTimerTask!=null && seq==0 && nack==0){
                Log.i("udpio","recv ack :: sync ok "+sport);
                connected();
                return;
            }
            else if(!connected)
                Log.w("udpio", "recv ack :: sync NOK seq: " + seq + " pseq: " + nack);
            // When the first entry still starts at nack the peer has confirmed nothing new, so the
            // window stays and send only tries to add a packet.
            if(sendWindow.isEmpty() || sendWindow.get(0).seq!=nack)
            {
                // Example: with entries (0,1450) and (1450,300), an ACK of 1450 matches at i=0
                // with ofs 1450, so 1450 bytes leave sendBuffer and the window keeps only
                // (1450,300).
                int ofs=0;
                for(int i=0;i<sendWindow.size();i++)
                {
                    ofs+= sendWindow.get(i).size;
                    if(sendWindow.get(i).seq+ sendWindow.get(i).size==nack)
                    {
                        resends=0;
                        sendBuffer= MtUtils.eraseFirst(sendBuffer, ofs);
                        List<PackInfo> p2=sendWindow.subList(i+1, sendWindow.size());
                        sendWindow=new ArrayList<PackInfo>(p2);
                        send();
                        return;
                    }
                }
                if(seq!=nack)
                    Log.w("udpio","out of order ack seq "+nack+", expected "+seq);
            }
            else
                send();
        }
        else if(p.type==MTCP_TYPE_DATA)
        {
            // Only data starting exactly at rseq is taken; anything else is not buffered.
            if(p.seq==rseq)
            {
                int ln=len-MtcpHeader.size;
                rseq+=ln;
                byte[] b=new byte[ln];
                System.arraycopy(buf, MtcpHeader.size, b, 0, ln);
                recvBuffer= MtUtils.merge(recvBuffer, b);
                processFrame();
            }
            // Computed in long, the difference spans -2^32..2^32; with rseq 3000, p.seq 1450 gives
            // 1550 and p.seq 4500 gives -1500, both below 2^31, so each is answered with ACK 3000.
            if((long)rseq- p.seq <1L<<31)
            {
                MtcpHeader h=fillHeader(MTCP_TYPE_ACK, rseq);
                byte[] b=h.build();
                sendRaw(b, b.length);
            }
            else
                Log.w("udpio","out of order data recvd seq="+ p.seq+", expected="+rseq);
        }
        else{
            Log.w("udpio","unknown type="+ p.type);
        }
    }

    private byte[] messageBuffer=new byte[0];

    /**
     * recvBuffer holds a stream of parts, each a length byte, a proto byte and a body of
     * h.getLen() bytes. Whole parts are cut from the front, rebuilt with their own length and
     * proto bytes and merged into messageBuffer; an incomplete trailing part waits for the next
     * packet.
     */
    private void processFrame()
    {
        int ofs=0;
        boolean newFrame = false;
        while(ofs + 2 <= recvBuffer.length)
        {
            FrameHeader h= new FrameHeader();
            h.length= recvBuffer[ofs];
            h.proto= recvBuffer[ofs+1];
            int proposalSize = ofs + 2 + h.getLen();
            if(proposalSize > recvBuffer.length)
            {
                break;
            }

            // A proto of -1 takes the previous part's protocol for lastproto, though newbuff keeps
            // the -1 byte.
            int proto= h.proto ==-1?lastproto: h.proto;
            lastproto=proto;
            byte[] newbuff= new byte[proposalSize - ofs];
            // The body length is stored as a byte, so a 255-byte body is stored as 0xFF.
            newbuff[0]= (byte)(newbuff.length-2);
            newbuff[1]= h.proto;
            System.arraycopy(recvBuffer,ofs+2, newbuff,2,proposalSize-ofs-2);
            messageBuffer= MtUtils.merge(messageBuffer,newbuff);
	        recvdFrames++;
            byte length = newbuff[0];
            // a full-length (0xFF) part means the message continues in the next frame
            if(length != (byte) 0xff) {
                this.inBuf.addB(messageBuffer);
                messageBuffer = new byte[0];
                newFrame = true;
            }
	        ofs = proposalSize;
        }
        // ofs counts consumed bytes; zero means not one whole part arrived and recvBuffer stays as
        // is.
        if(ofs>0) {
            // Example: a 514-byte messageBuffer gives 514 / 257 * 255 = 510, so it is delivered
            // once bytes 2 and 3 encode a value of at most 508.
            if (!newFrame) {
                // messageBuffer holds full frames only (257 bytes each): delivered once they hold
                // the 2 length bytes and the body they give
                if (messageBuffer.length > 3 && messageBuffer.length / 257 * 255
                        >= ((messageBuffer[2] & 0xFF) << 8 | (messageBuffer[3] & 0xFF)) + 2) {
                    inBuf.addB(messageBuffer);
                    messageBuffer = new byte[0];
                }
            }
            // Only consumed parts are dropped; the partial tail stays at the front for the next
            // DATA packet.
            recvBuffer = MtUtils.eraseFirst(recvBuffer, ofs);
        }
    }


    /**
     * Puts frame (byte[]) into sendBuffer (internal buffer)
     * @param rawFrameData byte[]
     */
    private void queueFrame(int proto,byte[] rawFrameData, int size)
    {
        // Splits rawFrameData into parts of at most 255 bytes, each led by a FrameHeader; the
        // first carries proto and the rest -1. Example: size 600 gives parts of 255, 255 and 90,
        // and size 0 gives one empty part.
        int nlen=Math.min(size, 0xFF);
        if(nlen<0)nlen=0xFF;
        FrameHeader h=new FrameHeader();
        h.proto=(byte) proto;
        h.length=(byte) nlen;
        sendBuffer= MtUtils.merge(sendBuffer,h.get());
        int offset=0;
        while(true)
        {
            byte[] b=new byte[nlen];
            System.arraycopy(rawFrameData, offset, b, 0, b.length);
            sendBuffer= MtUtils.merge(sendBuffer, b);
            offset+=nlen;
            if(offset==size) return;
            nlen=Math.min(size-offset,0xFF);
            if(nlen<0)nlen=0xFF;
            h=new FrameHeader();
            h.proto=(byte) -1;
            h.length=(byte) nlen;
            sendBuffer= MtUtils.merge(sendBuffer,h.get());
        }
    }

    private void queueFrame(byte[] buf)
    {
        // buf is taken as already framed and merged in unchanged; this is the form sendFrame uses.
        sendBuffer= MtUtils.merge(sendBuffer,buf);
    }

    /**
     * Puts frame into send buffer and schedules sending
     * @param rawFrameData byte[]
     */
    private synchronized void sendFrame(byte[] rawFrameData)
    {
            // Frames handed over once disconnecting is set are dropped. While a flush is pending,
            // later frames only join sendBuffer, so one 1 ms timer covers a burst.
            if (sock != null) {
                if (!disconnecting) {
                    queueFrame(rawFrameData);
                    if (this.sendTimerTask == null)
                        this.sendTimerTask = addTimer(1, TIMER_SEND, sendLstn);
                }
            }
    }

    /**
     * Sets new timer
     * @param timeout time, once it timeouts
     * @param tasktype id of timer (SYN/TIM/SEND)
     * @param e listener
     */
    private TimerTask addTimer(int timeout, int tasktype, final UdpEventListener e)
    {
        TimerTask tmr=new TimerTask() {
            @Override
            public void run() {
                e.onEvent();
            }
        };
        // When stopped, the task is returned unscheduled, so callers still hold a non-null task
        // whose later cancel has no effect.
        if(stopped) return tmr;
        switch(tasktype)
        {
            case TIMER_TIM:
                this.timer.schedule(tmr, timeout);
                break;
            case TIMER_SEND:
                this.sendTimer.schedule(tmr, timeout);
                break;
            case TIMER_SYN:
                this.synTimer.schedule(tmr, timeout);
                break;
        }
        return tmr;
    }

    /**
     * Cancel active timer
     * @param tasktype id of timer (SYN/TIM/SEND)
     */
    private void removeTimerByID(int tasktype)
    {
        // Expects the matching task field to be non-null, which each caller checks first; purge
        // removes cancelled tasks from that Timer's queue.
        switch(tasktype)
        {
            case TIMER_TIM:
                this.timerTask.cancel();
                this.timer.purge();
                break;
            case TIMER_SEND:
                this.sendTimerTask.cancel();
                this.sendTimer.purge();
                break;
            case TIMER_SYN:
                this.synTimerTask.cancel();
                this.synTimer.purge();
                break;
        }
    }


    /**
     * One packet in flight: its starting sequence as a byte offset and its payload length.
     */
    public class PackInfo
    {
        int seq;
        int size;
        public PackInfo(int s, int len)
        {
            this.seq=s;
            this.size=len;
        }
    }

    /**
     * Oldest first; the sizes sum to the number of sendBuffer bytes already sent.
     */
    private ArrayList<PackInfo> sendWindow=new ArrayList<>();

    private synchronized void flush(UdpEventListener e)
    {
        // Cleared before send so that send does not cancel the very task now running.
        this.sendTimerTask=null;
        send();
    }

    private synchronized void onTimeout(UdpEventListener e)
    {
        if(sendWindow.isEmpty())
        {
            disconnect(false, "window empty");
        }
        timerTask=null;
        // Thirty resend rounds are made; the 31st consecutive timeout stops the command.
        resends++;
        if(resends>MAX_RESENDS)
        {
            disconnect(false, "timed out");
            return;
        }
        // Resends every entry from its offset in sendBuffer; each sendData re-arms the 500 ms
        // timer, so the last one sets the next deadline.
        int offset=0;
        for(int i=0;i<sendWindow.size();i++)
        {
            PackInfo info=sendWindow.get(i);
            sendData(info.seq,offset,info.size);
            offset+= info.size;
        }
    }

    private void send()
    {
        // Any pending flush is cancelled, because this call does its work now.
        if(this.sendTimerTask!=null)
        {
            removeTimerByID(TIMER_SEND);
            sendTimerTask=null;
        }

        // Adds at most one new packet per call, taken from the bytes after those the window
        // covers. Example: entries of 1450 and 300 with a 2000-byte buffer give ofs 1750 and a
        // 250-byte packet.
        int seqSize=sendWindow.size();
        if(seqSize==MAX_WINDOW_SIZE)return;
        int ofs=0;
        for(int i=0;i<seqSize;i++)
            ofs+= sendWindow.get(i).size;

        int dataToSend=Math.min(sendBuffer.length-ofs, ETH_PACKET_SIZE- MtcpHeader.size);
        if(dataToSend<0)dataToSend=Math.max(sendBuffer.length - ofs, ETH_PACKET_SIZE - MtcpHeader.size);
        // With nothing left to send and an empty window, the retransmit timer is dropped and a
        // pending disconnect completes here.
        if(dataToSend==0)
        {
            if(sendWindow.isEmpty())
            {
                if(this.timerTask!=null)
                {
                    removeTimerByID(TIMER_TIM);
                    timerTask=null;
                }
                if(disconnecting)
                {
                    disconnect(false, "");
                }
            }
            return;
        }
        sendWindow.add(new PackInfo(seq, dataToSend));
        sendData(seq,ofs,dataToSend);
        // seq advances by the payload size, staying equal to the last entry's seq plus its size.
        seq+=dataToSend;
    }
    /**
     * Header and payload go into a 1472-byte array; the payload is copied only when sendBuffer
     * reaches ofs + length, otherwise that many zero bytes follow the header. Every call restarts
     * the 500 ms retransmit timer.
     */
    private void sendData(int sq, int ofs, int length)
    {
        final int plen= MtcpHeader.size;
        byte[] b=new byte[ETH_PACKET_SIZE];
        MtcpHeader p=fillHeader(MTCP_TYPE_DATA, sq);
        System.arraycopy(p.build(), 0, b, 0, plen);
        if(this.sendBuffer.length>=ofs+length)
            System.arraycopy(sendBuffer, ofs, b, plen, length);
        if(this.timerTask!=null)
        {
            removeTimerByID(TIMER_TIM);
        }
        timerTask=addTimer(500, TIMER_TIM, timeoutLstn);
        sendRaw(b, length + plen);
    }

    private MtcpHeader fillHeader(int type, int seq)
    {
        MtcpHeader p = new MtcpHeader();
        p.version = MTCP_VERSION;
        p.type = (byte) type;
        System.arraycopy(srcMac, 0, p.src,0,6);
        System.arraycopy(dstMac, 0, p.dst, 0, 6);
        p.sport = sport;
        // The destination port is fixed at 3984; receivers in this class compare only the
        // destination MAC.
        p.dport = 3984;
        p.seq = seq;
        return p;
    }

    /**
     * Broadcasts the given data
     * @param buf byte[]
     * @return true if sent, false on error
     */
    private boolean sendRaw(byte[] buf, int length)
    {
        // Failures are logged and returned as false, but the callers ignore the result, so a lost
        // DATA packet is left to the retransmit timer and a lost SYN to the SYN timeout.
        try{
            sock.send(this.buildPacket(buf,length));
        }
        catch (IOException e) {
            Log.e("udpio", "send failed");
            return false;
        }
        return true;
    }

    /**
     * @param waitForSend boolean
     * @param lastWords String
     */
    private void disconnect(boolean waitForSend, String lastWords)
    {
        // With waitForSend and bytes still queued it only sets disconnecting; otherwise it cancels
        // each pending timer and stops.
        if(waitForSend && sendBuffer.length!=0)
        {
            disconnecting=true;
            return;
        }
        if(timerTask!=null)
        {
            removeTimerByID(TIMER_TIM);
            timerTask=null;
        }
        if(synTimerTask!=null)
        {
            removeTimerByID(TIMER_SYN);
            synTimerTask=null;
        }
        if(sendTimerTask!=null){
            removeTimerByID(TIMER_SEND);
            sendTimerTask=null;
        }
        this.stop(lastWords);
    }

    /**
     * With the 500 ms timer this allows about 15 seconds without an ACK confirming any entry.
     */
    private static final int MAX_RESENDS=30;

    private long bytesSent=0;
    private long bytesReceived=0;
    public long getBytesSent(){
        return bytesSent;
    }

    public long getBytesReceived(){
        return bytesReceived;
    }

    public void sendFin(){
    }

    /**
     * Big-endian 22-byte layout: version at 0, type at 1, source MAC at 2-7, destination MAC at
     * 8-13, source port at 14-15, destination port at 16-17, seq at 18-21.
     */
    public class MtcpHeader
    {
        byte version;
        byte type;
        byte[] src=new byte[6];
        byte[] dst=new byte[6];
        short sport;
        short dport;
        int seq;

        /**
         * Filled only when a DATA packet is parsed with bytes past the header; build never writes
         * it.
         */
        byte[] data=new byte[0];

        public static final int size=22;
        public MtcpHeader() {

        }

        public MtcpHeader(byte[] buf) {
            this(buf, buf.length);
        }

        /**
         * bufLen bounds only the payload copy, and buf must hold at least 22 bytes.
         */
        public MtcpHeader(byte[] buf, int bufLen) {
            this.version = buf[0];
            this.type = buf[1];
            System.arraycopy(buf, 2, this.src, 0, 6);
            System.arraycopy(buf, 8, this.dst, 0, 6);
            this.sport = (short)(((buf[14] & 0xFF)<<8)|(buf[15] & 0xFF));
            this.dport = (short)(((buf[16] & 0xFF)<<8)|(buf[17] & 0xFF));
            this.seq=(((buf[18] & 0xFF) << 24) | ((buf[19] & 0xFF) << 16) | ((buf[20] & 0xFF) << 8) | ((buf[21] & 0xFF) << 0));
            if(this.type==MTCP_TYPE_DATA)
            {
                int payloadLen = bufLen-size;
                if (payloadLen > 0) {
                    byte[] b = new byte[payloadLen];
                    System.arraycopy(buf, size, b, 0, payloadLen);
                    this.data=b;
                }
            }
        }

        public byte[] build() {
            byte[] b = new byte[size];
            b[0] = version;
            b[1] = type;
            System.arraycopy(this.src, 0, b, 2, 6);
            System.arraycopy(this.dst, 0, b, 8, 6);
            b[14] = (byte)(sport>>8&0xFF);
            b[15] = (byte)(sport>>0&0xFF);
            b[16] = (byte) (dport >> 8 & 0xFF);
            b[17] = (byte) (dport >> 0 & 0xFF);
            b[18] = (byte) (seq >> 24 & 0xFF);
            b[19] = (byte) (seq >> 16 & 0xFF);
            b[20] = (byte) (seq >> 8 & 0xFF);
            b[21] = (byte) (seq >> 0 & 0xFF);
            return b;
        }
    }
}
