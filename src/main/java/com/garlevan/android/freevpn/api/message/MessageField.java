/*
 * Holds one typed value of a message, keyed by a Nova that supplies the type bits and field value,
 * plus a small sys number placed at bit 24 of the 32-bit field id. The typed getters cast data and
 * return a zero or empty value when data is null. build writes the 4-byte id followed by the
 * value's bytes, little-endian. sys is both the short/long form flag and, for TYPE_BOOL, the value
 * itself. build sets sys before it writes the id, so the id bytes depend on the branch taken.
 * toString renders the value by type for display. compareTo picks its ordering from the class of
 * this field's data.
 */
package com.garlevan.android.freevpn.api.message;

import android.util.Log;

import com.garlevan.android.freevpn.api.nova.Nova;
import com.garlevan.android.freevpn.utils.MtUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Vector;

public class MessageField implements Comparable<MessageField> {
    private Nova nova = Nova.emptyNova();
    private Object data = null;
    /**
     * 0 means long form or false, 1 means short form or true. Only its lowest bit is read by
     * isShort.
     */
    private int sys = 0;

    public MessageField(){
        nova = Nova.emptyNova();
    }

    public MessageField(int id){
        // Keeps id bits 24-26, giving 0..7; e.g. id 0x01000005 yields sys 1.
        sys = (id & 0x7000000)>>24;
        nova = Nova.getNova(id);
    }

    public MessageField(Nova nova, Object data){
        // A null Nova becomes the empty one, so getType and getIdArray never see null.
        this.nova = (nova==null?Nova.emptyNova():nova);
        this.data = data;
    }


    public static MessageField emptyField(){
        return new MessageField();
    }


    public int getSys(){
        return sys;
    }
    public Object getData(){
        return data;
    }

    public void setData(Object data){
        this.data = data;
    }

    /**
     * Each getter casts data to its own type, so a value of another class throws
     * ClassCastException.
     */
    public Integer getInt(){
        if(data == null){
            return 0;
        }
        return (Integer)data;
    }

    public Long getLong(){
        if(data == null){
            return 0L;
        }
        return (Long)data;
    }

    public String getString(){
        if(data ==null){
            return "";
        }
        return (String)data;
    }
    public Message getMsg(){
        if(data == null){
            return new Message();
        }
        return (Message)data;
    }

    public int[] getIntA(){
        if (data == null)
            return new int[0];
        return (int[])data;
    }

    public long[] getLongA(){
        if (data == null)
            return new long[0];
        return (long[])data;
    }

    public boolean[] getBoolA(){
        if (data == null)
            return new boolean[0];
        return (boolean[])data;
    }

    public byte[] getRaw(){
        if (data == null)
            return new byte[0];
        return (byte[])data;
    }

    public Message[] getMsgA(){
        if (data == null)
            return new Message[0];
        return (Message[])data;
    }
    public String[] getStringA(){
        if (data == null)
            return new String[0];
        return (String[])data;
    }
    public Vector<byte[]> getRawA(){
        if (data == null)
            return new Vector<>();
        return (Vector<byte[]>)data;
    }


    /**
     * Null data renders as "". Each case needs data of the class it casts to.
     */
    public String toString(){
        if (data==null)
            return "";
        switch (Nova.getType(nova)){
            case Nova.TYPE_BOOL:
                if (data instanceof Integer){
                    // An Integer counts as true when it is above zero.
                    return Boolean.toString((Integer)data > 0);
                } else {
                    return Boolean.toString((Boolean)data);
                }

            case Nova.TYPE_U32:
                // Goes through Number, so either an Integer or a Long is accepted.
                return Integer.toString(((Number) data).intValue());

            case Nova.TYPE_U64:
                // The cast unboxes, so data must be a Long here.
                return Long.toString((long)data);

            case Nova.TYPE_STRING:
                if (data instanceof String){
                    return (String)data;
                } else {
                    return "?";
                }

            case Nova.TYPE_ADDR6:
                if (data instanceof byte[]){
                    return MtUtils.ipv6BytesToHex((byte[])data);
                } else {
                    return "?";
                }

            case Nova.TYPE_RAW:
                return MtUtils.macBytesToHex((byte[])data);

            case Nova.TYPE_U32_ARRAY:
                String str = "";
                if (data instanceof int[]){
                    for (int num : (int[])data ){
                        // Each number is followed by a space, e.g. {1, 2} gives "1 2 ". A lone
                        // Integer is rendered without the space.
                        str += Integer.toString(num) + " ";
                    }
                } else {
                    str = Integer.toString((Integer) data);
                }

                return str;

            case 0x90000000:
                String val = "";
                for (long num: (long[]) data){
                    // Each long is appended in decimal with nothing between them, e.g. {1, 23}
                    // gives "123".
                    val += Long.toString(num);
                }
                return val;

            case Nova.TYPE_MESSAGE_ARRAY:
                String fieldA = "";
                for (Message msg: (Message[]) data){
                    // Joins, with a trailing space each, what findField(Nova.STD_NAME) returns for
                    // every message.
                    fieldA+= msg.findField(Nova.STD_NAME) + " ";
                }
                return fieldA;

            default:
                // Unhandled types log their type bits in hex and fall through to "-1".
                Log.d("Msg Field toString", "Failed to convert to String data type: "+Integer.toHexString(Nova.getType(nova)));

        }
        return "-1";
    }


    /**
     * Writes the id, then the payload for the type. Types with an instanceof guard produce an
     * empty array when data has another class. No case matches TYPE_MESSAGE_ARRAY-unrelated types
     * outside the switch, so those give an empty array too.
     */
    public byte[] build(){
        ByteArrayOutputStream os = new ByteArrayOutputStream(1500);

        switch (Nova.getType(nova)){
            case Nova.TYPE_U32:
                if (data instanceof Integer) {
                    // values that fit in one byte use the short form
                    if (((Integer) data & ~0xFF) == 0) {
                        setShort();
                        addArray(os, getIdArray());
                        os.write(((Integer) data).byteValue());
                    } else {
                        setLong();
                        addArray(os, getIdArray());
                        // Big-endian putInt reversed gives little-endian, e.g. 300 = 00 00 01 2C
                        // is written as 2C 01 00 00, after an id built with sys 0.
                        addArray(os, MtUtils.reverseArray(ByteBuffer.allocate(Integer.SIZE / 8).putInt((Integer) data).array()));
                    }
                } else if (data instanceof Boolean) {
                    // A Boolean in a U32 field is written in short form as a single 1 or 0 byte.
                    setShort();
                    addArray(os, getIdArray());
                    os.write((Boolean) data ? 1 : 0);
                }
                break;
            case Nova.TYPE_U64:
                // The Integer is widened with its sign kept, e.g. -1 becomes -1L. No setShort or
                // setLong call is made, so the id keeps whatever sys the field already had.
                if (data instanceof Integer) {
                    data = (long) ((Integer) data).intValue();
                }
                if (data instanceof Long) {
                    addArray(os, getIdArray());
                    addArray(os, MtUtils.reverseArray(ByteBuffer.allocate(Long.SIZE /8).putLong((Long) data).array()));
                }
                break;
            case Nova.TYPE_STRING:
                if (data instanceof String) {
                    String str = (String) data;
                    // Encoded with the platform default charset. The length counts bytes, not
                    // characters.
                    byte[] strb = str.getBytes(Charset.defaultCharset());
                    int len = strb.length;
                    // Below 256 bytes the length is one byte in short form. Otherwise it is two
                    // bytes in long form, e.g. 300 bytes gives 2C 01.
                    if (strb.length < 256){
                        setShort();
                        addArray(os, getIdArray());
                        os.write((byte) (len & 0xFF));
                    } else {
                        setLong();
                        addArray(os, getIdArray());
                        addLength(os, len);
                    }


                    addArray(os, strb);
                }
                break;
            case Nova.TYPE_MESSAGE:
                if (data instanceof Message) {
                    // The nested message is serialized first, so its byte length picks short or
                    // long form the same way as for strings.
                    byte[] build = ((Message) data).buildMessageAlt(true, false);
                    int msglen = build.length;
                    if (build.length < 256){
                        setShort();
                        addArray(os, getIdArray());
                        os.write((byte) (msglen & 0xFF));
                    } else {
                        setLong();
                        addArray(os, getIdArray());
                        addLength(os, msglen);

                    }
                    addArray(os, build);
                }
                break;
            case Nova.TYPE_ADDR6:
                // The address bytes follow the id with no length prefix.
                if (data instanceof byte[]){
                    addArray(os, getIdArray());
                    addArray(os, (byte[]) data);
                }
                break;
            case Nova.TYPE_RAW:
                if (data instanceof byte[]){
                    byte[] b = (byte[]) data;
                    int msglen = b.length;
                    if (b.length < 256){
                        setShort();
                        addArray(os, getIdArray());
                        os.write((byte) (msglen & 0xFF));
                    } else {
                        setLong();
                        addArray(os, getIdArray());
                        addLength(os, msglen);

                    }
                    addArray(os, b);
                }
                break;
            case Nova.TYPE_BOOL_ARRAY:
                // Each byte of the array is written as one element, after a 2-byte count.
                if (data instanceof byte[]) {
                    addArray(os, getIdArray());
                    byte[] ba = (byte[]) data;
                    addLength(os, ba.length);
                    for (byte value : ba) {
                        os.write(value);
                    }
                }
                break;
            case Nova.TYPE_U32_ARRAY:
                // The id is written before the data's class is checked. Anything other than int[]
                // or Integer writes a zero count, e.g. {1} gives the id, then 01 00, then 01 00 00
                // 00.
                addArray(os, getIdArray());
                int[] ia = null;
                if (data instanceof int[]){
                    ia = (int[]) data;
                } else if (data instanceof Integer){
                    ia = new int[]{(Integer) data};
                } else {
                    ia = new int[0];
                }
                int count = ia.length;


                addLength(os, count);
                for (int number : ia) {
                    addArray(os, MtUtils.reverseArray(ByteBuffer.allocate(Integer.SIZE / 8).putInt(number).array()));
                }

                    break;

            // A 2-byte count, then each long as 8 little-endian bytes. The data must be a long[].
            case 0x90000000:
                addArray(os, getIdArray());

                long[] iL = (long[]) data;
                addLength(os, iL.length);

                for (long number : iL) {
                    addArray(os, MtUtils.reverseArray(ByteBuffer.allocate(Long.SIZE / 8).putLong(number).array()));
                }
                break;

            case Nova.TYPE_ADDR6_ARRAY:
                addArray(os, getIdArray());
                Vector<byte[]> ipA = (Vector<byte[]>) data;
                // A 2-byte count, then each address's bytes with no per-item length.
                addLength(os, ipA.size());
                for (byte[] ip : ipA) {
                    addArray(os, ip);
                }
                break;

            case Nova.TYPE_STRING_ARRAY:
                addArray(os, getIdArray());
                String[] sa = (String[]) data;
                // A 2-byte count, then each string as a 2-byte byte length followed by its
                // default-charset bytes.
                addLength(os, sa.length);
                for (String s : sa) {
                    byte[] sb = s.getBytes(Charset.defaultCharset());
                    addLength(os, sb.length);
                    addArray(os, sb);
                }
                break;

            case Nova.TYPE_MESSAGE_ARRAY:
                addArray(os, getIdArray());
                Message[] ma = (Message[]) data;
                addLength(os, ma.length);
                for (Message msg: ma){
                    // A 2-byte count, then each message's bytes. No per-item length is written
                    // here.
                    addArray(os, msg.buildMessageAlt(true, true));
                }

                break;

            case Nova.TYPE_RAW_ARRAY:
                addArray(os, getIdArray());
                Vector<byte[]> rawA = (Vector<byte[]>) data;

                // A 2-byte count, then each item as a 2-byte length followed by its bytes.
                addLength(os, (rawA.size()));
                for (byte[] raw: rawA){
                    addLength(os, raw.length);
                    addArray(os, raw);
                }


                break;

            // No payload: the value travels only in the id's sys bit, true as 1 and false as 0. An
            // Integer counts as true when it is above zero.
            case Nova.TYPE_BOOL:
                if (data instanceof Boolean){
                    if((Boolean)data){
                        setTrue();
                    } else {
                        setFalse();
                    }
                    addArray(os, getIdArray());
                } else if (data instanceof Integer){
                    setBool((Integer) data);
                    addArray(os, getIdArray());
                }

                break;
        }


        return os.toByteArray();
    }

    private byte[] getIdArray(){
        byte[] fieldId = new byte[4];
        // Ors the type bits, sys shifted to bit 24 and the Nova value. The result is stored low
        // byte first, e.g. 0x12345678 becomes 78 56 34 12.
        int field = Nova.getType(nova) | (sys << 24) | nova.getValue();
        fieldId[3] = (byte) ( (field & 0xFF000000) >> 24);
        fieldId[2] = (byte) ( (field & 0x00FF0000) >> 16);
        fieldId[1] = (byte) ( (field & 0x0000FF00) >> 8);
        fieldId[0] = (byte) ( (field & 0x000000FF) >> 0);
        return fieldId;
    }
    public Nova getNova(){
        return nova;
    }

    public int getType(){
        return Nova.getType(nova);
    }

    public boolean isShort(){
        // Tests bit 24 of sys << 24, which is the lowest bit of sys: sys 1 is short, sys 2 is not.
        return (sys << 24& 0b1000000000000000000000000) > 0;
    }

    public void setLong(){ sys = 0;}
    public void setShort(){ sys = 1;}
    /**
     * Boolean fields reuse the form flag, so true is short (sys 1) and false is long (sys 0).
     */
    public void setTrue() {setShort();};
    public void setFalse() {setLong();};
    public void setBool(int val){
        setFalse();
        if (val > 0){
            setTrue();
        }
    }

    // two bytes, little-endian
    public void addLength(ByteArrayOutputStream os, int len){
        // Only the low 16 bits are written, e.g. 300 gives 2C 01.
        os.write((byte) (len & 0xFF));
        os.write((byte) ((len & 0xFF00) >> 8));
    }

    public void addArray(ByteArrayOutputStream os, byte[] array){
        try {
            os.write(array);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    public boolean isEmpty(){
        // Compares by reference with the instance Nova.emptyNova() returns, and also requires sys
        // 0.
        return (sys == 0 &&  nova ==  Nova.emptyNova());
    }

    public boolean getBool(){
        // Reads the sys bit, not data, so a field reflects its value only after build or a setter
        // has set sys.
        return isShort();
    }

    @Override
    public int compareTo(MessageField another) {
        // The branch follows this field's data class, and the other field's getter then casts to
        // that same class. Boolean compares the sys-derived bits. Integer compares signed, since &
        // ~0L keeps every bit. Anything else compares the toString output.
        if(data instanceof Boolean){
            return Boolean.valueOf(getBool()).compareTo(another.getBool());
        } else if (data instanceof Integer){
            return Long.valueOf(getInt().longValue() & ~0L).compareTo(Long.valueOf(another.getInt().longValue() & ~0L));
        } else if (data instanceof Long){
            return getLong().compareTo(another.getLong());
        } else {
            return toString().compareTo(another.toString());
        }
    }
}
