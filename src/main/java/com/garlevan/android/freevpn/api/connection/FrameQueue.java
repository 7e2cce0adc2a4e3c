package com.garlevan.android.freevpn.api.connection;

import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bounded queue of frames. Every add ages all queued frames, and a frame is dropped after 16 adds,
 * counting the add that queued it.
 */
public class FrameQueue extends LinkedBlockingQueue<FrameQueue.QueueContainer>
{

  public OnDataAdded onDataAdded = null;
  private boolean closed = false;
  private boolean accept = true;

  public FrameQueue(int capacity)
  {
    super(capacity);
  }

  /**
   * same as addRaw but first passes the byte[] through the onDataAdded pre-processing callback
   * ! sync
   *
   * @param bb
   * @return
   */
  public boolean addB(byte[] bb, int len)
  {
    // A closed or non-accepting queue drops the data but reports success, so callers keep going.
    if (closed || !accept) return true; // we are closed... but it's technically a success
    if (len < bb.length) bb = Arrays.copyOf(bb, len); // only the first len bytes are data

    if (onDataAdded != null){
      // Waits in 10 ms steps while any queue is inside a native preprocessing call.
      // JNILib.processing is one static flag shared by all queues; the lock makes its test and set
      // one step, so two threads never both find it clear.
      synchronized (JNILib.class){
        while (JNILib.processing){
          Log.e("jnilib", "Avoid too fast proc.");
          try
          {
            Thread.sleep(10);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        JNILib.processing = true;
      }
      // A preprocess result that is null or empty is not queued by addRaw.
      bb = onDataAdded.preProcess(bb);
      JNILib.processing = false;
    }
    return addRaw(bb);
  }

  public boolean addB(byte[] bb)
  {
    return addB(bb, bb.length);
  }

  /**
   * puts the byte[] to queue and calls the callbacks
   *
   * @param bb
   * @return
   */
  public boolean addRaw(byte[] bb)
  {
    if (closed || !accept) return true; // we are closed... but it's technically a success

    boolean res = false;
    if (bb != null && bb.length > 0)
    {
      QueueContainer container = new QueueContainer(bb);
      res = super.add(container);
      if (onDataAdded != null){
        // A frame the callback fully handled is taken out of the queue at once, so it is never
        // returned by the poll or take methods.
        if (onDataAdded.processSingle(bb)){ // need to remove the ready object from queue
          container.ttl = 0; // first remove
          remove(container);
        }
        onDataAdded.processMulti(this);
      }
    }
    // Runs on every call, even when nothing was queued, so ageing is driven by add attempts rather
    // than by time.
    checkTTL();
    return res;
  }

  public void setOnDataAdded(FrameQueue.OnDataAdded onDataAdded)
  {
    this.onDataAdded = onDataAdded;
  }


  public QueueContainer peekContainer(){
    // After close, peek, poll and take report null even if frames remain queued.
    if (closed) return null;
    return super.peek();
  }

  public byte[] peekB()
  {
    if (closed) return null;
    QueueContainer res = super.peek();
    return res != null ? res.obj : null;
  }


  public byte[] pollB()
  {
    if (closed) return null;
    QueueContainer res = super.poll();
    return res != null ? res.obj : null;
  }


  public byte[] pollB(long to, TimeUnit tu) throws InterruptedException
  {
    if (closed) return null;
    QueueContainer res = super.poll(to, tu);
    return res != null ? res.obj : null;
  }

  /**
   * take and pass through callback
   * @return
   * @throws InterruptedException
   */
  public byte[] takeB() throws InterruptedException
  {
    // Blocks until a frame arrives. Requires onDataAdded to be set, since the frame always goes
    // through postProcess.
    if (closed) return null;
    QueueContainer res = super.take();
    return onDataAdded.postProcess(res.obj);
  }

  private void checkTTL()
  {
    int minttl = 64;
    for (FrameQueue.QueueContainer mm : this)
    {
      if (minttl > mm.ttl) minttl = mm.ttl;
      mm.ttl--;
      // A fresh container starts at ttl 16. It drops to 15 in the same add, and it is removed on
      // the 16th add counting its own.
      if (mm.ttl == 0)
        remove(mm);
    }
  }

  //------- dispose

  /**
   * dispose()
   */
  public void close()
  {
    // Cannot be undone: no method clears the flag.
    closed = true;
  }

  /**
   * set accepting status
   * true - accept data to queue
   * false - ignore new incoming data
   * @param accept
   */
  public void accept(boolean accept)
  {
    this.accept = accept;
  }


  //---------- iface
  public interface OnDataAdded
  {
    /**
     * Pre process data before it is put to queue.
     * @param data
     * @param size
     * @return processed data
     */
    byte[] preProcess(byte[] data, int size);

    /**
     * Pre process data before it is put to queue.
     * @param data
     * @return processed data
     */
    default byte[] preProcess(byte[] data){
      return preProcess(data, data.length);
    }

    /**
     * Process frame
     * @param data - frame of data packed like:
     *             [0] - len
     *             [1] - proto
     *             [2] - payload 1
     *             ...
     *             [n] - payload n
     * @return true - frame intercepted and processed, false - not processed, just place to queue
     */
    boolean processSingle(byte[] data);

    /**
     * Process entire queue
     * @param frameQueue
     */
    void processMulti(FrameQueue frameQueue);

    /**
     * Post process data taken from the queue.
     * @param data
     * @return processed data
     */
    byte[] postProcess(byte[] data);
  }

  //------ container
  public class QueueContainer
  {

    /**
     * Number of addRaw calls a frame survives before checkTTL removes it.
     */
    int ttl = 16;

    byte[] obj;

    public QueueContainer(byte[] data)
    {
      this.obj = data;
    }
  }

}
