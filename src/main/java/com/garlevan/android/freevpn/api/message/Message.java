/*
 * Encodes and decodes a binary message made of numbered, typed fields, and builds a small
 * fixed-size file request. Fields live in one map keyed by their numeric id, so each id holds at
 * most one value. The request constructors fill in the routing fields and the command. The
 * byte-array constructor finds the 0x4D 0x32 start marker and hands the rest to readFields.
 * buildMessage turns the map back into bytes, assigning a request id first; prepareMessage then
 * adds the length header and inserts a two-byte marker after each 255-byte chunk, which stripData
 * removes. Every instance shares two static values: the REQ_ID counter, and the secure mode, which
 * changes both how packets are scanned for the marker and whether a header is added.
 */
package com.garlevan.android.freevpn.api.message;

import android.util.Log;

import com.garlevan.android.freevpn.api.ErrorCodes;
import com.garlevan.android.freevpn.api.Hasher;
import com.garlevan.android.freevpn.api.nova.Nova;
import com.garlevan.android.freevpn.api.nova.NovaUserman;
import com.garlevan.android.freevpn.utils.MtUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

/**
 * A message is a mutable map of fields: the setters and builder helpers change this same instance,
 * so an instance built more than once keeps the request id it got the first time.
 */
public class Message {



    /**
     * Equals the bytes 0x4D then 0x32 read low byte first (0x4D + 0x32 * 256 = 12877), the same
     * two bytes buildMessageAlt writes ahead of the fields.
     */
    private final static int MAGIC_NUMBER = 12877;
    /**
     * One shared request, built at class load with reply expected and command 0x80001 to path
     * {17}; assignRequestId only acts while request_id is 0, so every later build of this instance
     * reuses its first request id.
     */
    public static Message UNDO = new Message(0x80001, new int[] {17});

    /**
     * Sent as the USER_CONN_TYPE value in login_message.
     */
    private final static int CONN_TIKAPP = 12;

    public static final byte PROTO_CTRL = 0x00;
    public static final byte PROTO_ANY  = -1;
    public static final byte PROTO_MSG  = 0x01;
    public static final byte PROTO_FILE = 0x02;
    public static final byte PROTO_TLS  = 0x03;
    public static final byte PROTO_DUMP = 0x04;
    public static final byte PROTO_KXSC = 0x05;
    public static final byte PROTO_APAK = 0x06;

    /**
     * Next request id to hand out; it is static, so one counter serves every Message, and
     * updateRequestId reads it and then increments it.
     */
    public static int REQ_ID = 1;
    /**
     * A HashMap, so buildMessageAlt writes fields in the map's iteration order, not in the order
     * they were added.
     */
    private Map<Integer, MessageField> fields; //id -> field

    /**
     * Set only when the byte-array constructor receives null; a message with no fields, or one
     * whose marker was not found, still reports false from isEmpty.
     */
    private boolean is_empty = false;
    private byte[] raw_data; //whatever is the content of the message, if present, will be in raw data, intact

    /**
     * Defaults to PROTO_MSG for messages built in code, and the byte-array constructor may replace
     * it with the second packet byte. PROTO_FILE makes buildMessage return raw_data as is, and
     * every value except PROTO_APAK gets the marker bytes when built.
     */
    public byte proto = 1;
    /**
     * Zero means no id yet; it is set from a parsed request id field or by updateRequestId, and
     * assignRequestId reads it to decide whether a new id is needed.
     */
    private int request_id = 0;

    /**
     * A static mode shared by all instances: PROTO_APAK replaces the marker scan with a check at
     * offset 0, and PROTO_APAK or PROTO_KXSC makes buildMessage leave out the length header.
     */
    public static int secure  = PROTO_MSG;// 5 and 6 are secure, see isSecure()


    /**
     * Starts with no routing fields at all; error() builds on this.
     */
    public Message () {
        fields = new HashMap<>();
    }

    /**
     * A request with reply expected and command 0xFE000D, sent to the given path.
     */
    public static Message getItem(int[] path) {
        return new Message(true, 0xFE000D,  path);
    }


    /**
     * Same as the four-argument constructor, with a from path of {0, 0}.
     */
    public Message(boolean reply_exp, int sys_cmd, int[] sys_to) {
      this(reply_exp, sys_cmd, sys_to, new int[] {0, 0});
    }

    /**
     * Reply expected, with a from path of {0, 0}.
     */
    public Message(int sys_cmd, int[] sys_to) {
        this(true, sys_cmd, sys_to, new int[] {0, 0});
    }

    /**
     * Create a message object
     * @param reply_exp if reply expected or not
     * @param sys_cmd command
     * @param sys_to identifier path to node
     * @param sys_from identifier path from node
     */
    public Message(boolean reply_exp, int sys_cmd, int[] sys_to, int[] sys_from) {
        this.fields = new HashMap<>();

        // SYS_TO and SYS_FROM are added whatever the path values are, because addField(Nova,
        // Object) makes no check.
        this.addField(Nova.SYS_TO, sys_to);
        this.addField(Nova.SYS_FROM, sys_from);

        if (reply_exp) {
            this.addField(Nova.SYS_REPLYEXP, true);
        }

        // A command of -1 means none, and SYS_CMD is then left out of the message.
        if (sys_cmd!=-1) {
            this.addField(Nova.SYS_CMD, sys_cmd);
        }

    }


    /**
     * Takes the protocol from the packet's second byte.
     */
    public Message(byte[] packet) {
        this(packet, true);
    }

    /**
     * Message can be constructed from previously built message
     * @param packet
     * @param with_proto
     */
    public Message(byte[] packet, boolean with_proto) {
        this.fields = new HashMap<>();
        // raw_data is kept even when parsing fails, so getFileData, and buildMessage for
        // PROTO_FILE, can return it.
        this.raw_data = packet;

        // A null packet gives a message with no fields whose isEmpty() returns true.
        if(packet==null) {
            Log.w("MSG", "packet was null");
            is_empty = true;
            return;
        }

        // The protocol is read from the second byte only when with_proto is set and the packet has
        // at least two bytes; entries of a nested message array are parsed with with_proto false,
        // so they count as PROTO_MSG.
        if(packet.length > 1 && with_proto) {
            proto = packet[1];
        } else {
            proto = PROTO_MSG;
        }

        if(proto==PROTO_FILE) {
            return;//file data is read via getFileData()
        }

        int offs = 0;

        // Outside APAK mode the marker may sit anywhere: the loop checks every adjacent byte pair,
        // read low byte first, and parsing starts right after the first match.
        if(secure!=PROTO_APAK) {
            boolean next = false;
            for(int i=0 ; i < packet.length - 1; i++) {
                // offs points at the marker's second byte, and readFields increments before it
                // reads. Example: a marker in bytes 0 and 1 gives offs 1, so the first field id is
                // read from bytes 2 to 5.
                if(  ((int)packet[i] + (((int) packet[i+1]<<8)))==MAGIC_NUMBER) {
                    next = true;
                    offs = i + 1;
                    break;
                }
            }
            // Without a marker the fields map stays empty, but isEmpty() still returns false.
            if(!next) {
                Log.e("umsg", "invalid message, " + packet.length + " bytes");
                return;
            }

        } else {
            // In APAK mode only offset 0 is checked; with no marker there, offs 0 makes readFields
            // read the first id from bytes 1 to 4.
            if(packet.length >= 2 && ((int)packet[0] + (((int) packet[1]<<8)))==MAGIC_NUMBER) {
                offs = 1;
            } else {
                offs = 0;
            }
        }

        readFields(packet, offs);
    }

    // Removes the two byte chunk markers that follow every 255 bytes of data
    public static byte[] stripData(byte[] bytes, int proto_encoded_bytes, boolean generate_gw_hdr) {

        // Counts the full 257-byte spans in the input (255 data bytes plus a 2-byte marker), used
        // only to size the output.
        int dlen = bytes.length / 257;
        int slen = 2 + proto_encoded_bytes;
        int s = 0;
        // Output size is the input minus two bytes per full span, minus the two header bytes and
        // the protocol bytes, plus 2 when the gateway header is kept. Example: 100 input bytes, no
        // protocol bytes and no gateway header give 0 spans and 98 output bytes, all copied in one
        // pass from index 2.
        if(generate_gw_hdr) {
            slen = bytes.length - 2*dlen - slen + 2;
            // s shifts every copy two places right, to leave room for the first two input bytes
            // copied below.
            s = 2;
        } else {
            slen = bytes.length - 2*dlen - slen;
        }

        byte[] ret = new byte[slen];
        int k = 2;
        boolean first = true;

        if(bytes.length < 2) {
            return bytes;
        }

        if(generate_gw_hdr) {
            ret[0] = bytes[0];
            ret[1] = bytes[1];
        }

        // Each pass copies up to 255 data bytes and then steps over them and the 2-byte marker;
        // dlen is recomputed in every pass, so the step uses the length just copied, and the last
        // pass takes whatever remains.
        for(int i=2 + proto_encoded_bytes; i < bytes.length; i+=(2 + dlen)) {
            dlen = bytes.length - i;
            if(dlen > 255) {
                dlen = 255;
            }
            // Only the first chunk is shortened by proto_encoded_bytes.
            if(first) {
                first = false;
                dlen -=proto_encoded_bytes;
            }
            // k counts copied bytes starting from 2, so k - 2 + s is the next free output index.
            System.arraycopy(bytes, i, ret, k - 2 + s, dlen);
            k+=dlen;
        }
        return ret;
    }

    public void setCmd(int cmd) {
        this.addField(Nova.SYS_CMD, cmd);
    }

    public void setPath(int[] path) {
        this.addField(Nova.SYS_TO, path);
    }

    /**
     * Parse raw bytes as message!
     * @param packet
     */
    private void readFields(final byte[] packet, int offs) {
        // i always points at the last byte consumed; every read below increments it first, which
        // is why each n-byte read is followed by i += n - 1.
        int i=offs;
        long tmp;

        // A field id needs four more bytes, so the loop stops once fewer than four bytes remain
        // after i.
        while (i < packet.length - 4 ) {
            int field_id;
            MessageField field;
            try {
                //get NOVA id
                i++; tmp = getNBytes(packet, i, 4);
                // Ids are four bytes, low byte first; an id of 0 ends the message.
                if(tmp==0) break;

                field_id = (int) tmp;
                // The MessageField built from the raw id supplies the type the switch dispatches
                // on and the short-form flag.
                i+=3; field = new MessageField(field_id);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                break;
            }

            Object o;
            try {

                int field_size = 0;
                int field_count = 0;

                // Each case reads its value's length and data straight from packet; array counts
                // and long-form lengths are two bytes, low byte first, masked to 0..65535.
                switch (field.getType()) {
                    // One byte per element, and a byte is true only when its signed value is above
                    // 0: 0x01 to 0x7F read as true, while 0x00 and 0x80 to 0xFF read as false.
                    case 0x80000000: // bool array
                        //calculate field_size
                        i++; field_size = (int)packet[i] & 0xff;
                        i++; field_size |= ((int)packet[i] & 0xff)<<8;

                        field_size&=0xffff;
                        o = new boolean[field_size];
                        for(int r=0;r<field_size;r++) {
                            ((boolean[])o)[r] = false;
                            i++;
                            if(packet[i]>0) {
                                ((boolean[])o)[r] = true;
                            }
                        }

                        break;
                    // The short form carries the value in one byte; otherwise it takes four bytes,
                    // low byte first.
                    case 0x08000000: // u32
                        int u32_value;
                        if(field.isShort()) {
                            i++; u32_value = ((int)packet[i] & 0xff);
                        } else {
                            i++; tmp = getNBytes(packet, i, 4);
                            i+=3;
                            u32_value = (int) tmp;
                        }
                        // Ids 0x08FF0006 and 0x09FF0006 also set request_id, so getRequestId
                        // returns the id carried in the packet.
                        o = u32_value;
                        // request id fields
                        if(field_id==0x08FF0006 || field_id==0x09FF0006)
                            this.request_id = u32_value;

                        break;
                    // Example: count bytes 03 00 give 3 values, read from the next 12 bytes as
                    // 4-byte little-endian ints.
                    case 0x88000000: // u32 array
                        //calculate field_size
                        i++; field_size = (int)packet[i] & 0xff;
                        i++; field_size |= ((int)packet[i] & 0xff)<<8;

                        field_size&=0xffff;
                        o = new int[field_size];
                        for(int r=0;r<field_size;r++) {
                            i++; tmp = getNBytes(packet, i, 4);
                            i+=3;
                            ((int[])o)[r] = (int) tmp;
                        }
                        break;
                    // Exactly 16 bytes follow, with no length prefix.
                    case 0x18000000: // 16 byte value
                        byte[] b16 = new byte[16];
                        for(int r=0;r<16;r++) {
                            i++; b16[r] = packet[i];
                        }
                        o = b16;
                        break;
                    // Eight bytes, low byte first; this type has no short form.
                    case 0x10000000: // u64
                        i++; tmp = getNBytes(packet, i, 8);
                        i+=7;
                        o = tmp;
                        break;
                    case 0x90000000: // u64 array

                        i++; field_size = (int)packet[i] & 0xff;
                        i++; field_size|= ((int)packet[i] & 0xff)<<8;

                        field_size&=0xffff;
                        o = new long[field_size];

                        for(int r=0;r<field_size;r++) {
                            i++; tmp = getNBytes(packet, i, 8);
                            i+=7;
                            ((long[])o)[r] = tmp;
                        }
                        break;
                    case 0x20000000: // string

                        // A short string has a one-byte length of up to 255; otherwise the length
                        // takes two bytes.
                        if(field.isShort()) {
                            i++;
                            field_size = ((int) packet[i] & 0xff);
                            field_size&=0xff;
                        }
                        else {
                            i++; field_size = packet[i] & 0xff;
                            i++; field_size|= ((int)packet[i] & 0xff)<<8;
                            field_size&=0xffff;
                        }

                        byte[] b = new byte[field_size];

                        for(int r=0;r<field_size;r++) {
                            // When the packet ends early the copy stops, and the rest of b stays
                            // zero bytes, which are decoded into the string too.
                            if(i == packet.length - 1 )
                                break; // AvoidArrayoutofbounds
                            i++; b[r] =(byte)(packet[i]&0xff);
                        }
                        // Decoded with the platform default charset.
                        o = new String(b, Charset.defaultCharset());
                        break;
                    // Same length rules as strings, but copied without the end-of-packet check, so
                    // a short packet raises the out-of-bounds exception caught below.
                    case 0x30000000: // binary data

                        if(field.isShort()) {
                            i++; field_size = ((int)packet[i] & 0xff);
                            field_size&=0xff;
                        }
                        else {
                            i++; field_size = packet[i] & 0xff;
                            i++; field_size|= ((int)packet[i] & 0xff)<<8;
                            field_size&=0xffff;
                        }
                        if(field_size<0) {
                            return;
                        }
                        o = new byte[field_size];

                        for(int r=0;r<field_size;r++) {
                            i++; ((byte[])o)[r] = packet[i];
                        }
                        break;
                    // A two-byte count, then that many 16-byte values with no length of their own,
                    // collected into a Vector.
                    case 0x98000000: // Array of 16 byte values

                        int field_count_sub = 0;

                        i++; field_count_sub = packet[i] & 0xff;
                        i++; field_count_sub |= ((int)packet[i] & 0xff)<<8;
                        field_count_sub&=0xffff;
                        Vector<byte[]> addr6_vector = new Vector<>();

                        for(int o1=0; o1 < field_count_sub; o1++) {
                            byte[] temp_ip = new byte[16];
                            for (int r = 0; r < 16; r++) {
                                i++;
                                temp_ip[r] = (byte) packet[i];
                            }
                            addr6_vector.add(temp_ip);
                        }
                        o = addr6_vector;
                        break;
                    // A two-byte count, then each string with its own two-byte length.
                    case 0xA0000000: // string array

                        i++; field_count_sub = packet[i] & 0xff;
                        i++; field_count_sub |= ((int)packet[i] & 0xff)<<8;
                        field_count_sub&=0xffff;

                        String[] strings_names = new String[field_count_sub];

                        for(int o1=0; o1 < field_count_sub; o1++) {
                            i++; field_size = packet[i] & 0xff;
                            i++; field_size|= ((int)packet[i] & 0xff)<<8;
                            field_size&=0xffff;
                            byte[] b1 = new byte[field_size];
                            for(int r=0;r<field_size;r++) {
                                i++; b1[r] =(byte)(packet[i]);
                            }
                            strings_names[o1] = new String(b1, Charset.defaultCharset());
                        }

                        o = strings_names;
                        break;

                    // Laid out like the string array, but each item stays as raw bytes in a
                    // Vector.
                    case 0xB0000000: // Array of binary data

                        i++; field_count_sub = packet[i] & 0xff;
                        i++; field_count_sub |= ((int)packet[i] & 0xff)<<8;
                        field_count_sub&=0xffff;
                        Vector<byte[]> bytes_vector = new Vector<>();
                        o = bytes_vector;

                        for(int o1=0; o1 < field_count_sub; o1++) {
                            i++; field_size = packet[i] & 0xff;
                            i++; field_size|= ((int)packet[i] & 0xff)<<8;
                            field_size&=0xffff;
                            if(field_size<0) {
                                return;
                            }
                            byte[] b3 = new byte[field_size];
                            if(field_size<0) {
                                return;
                            }
                            for(int r=0;r<field_size;r++) {
                                i++; b3[r] = packet[i];
                            }
                            bytes_vector.add(b3);
                        }
                        break;

                    // Each entry has its own length and is parsed as a separate Message with
                    // with_proto false; unless secure is PROTO_APAK, its bytes must still contain
                    // the marker.
                    case 0xA8000000:         // Array of nested messages

                        i++; field_count = packet[i] & 0xff;
                        i++; field_count |= ((int)packet[i] & 0xff)<<8;
                        field_count&=0xffff;

                        Message[] msg_list = new Message[field_count];

                        for(int o1=0; o1 < field_count; o1++) {

                            i++; field_size = packet[i] & 0xff;

                            if(packet.length > i) {
                                // The high byte is added as a signed value, and if the sum is
                                // negative only the low byte is kept. Example: 0x10 then 0x81 give
                                // 16 + (-127 << 8) = -32496, so the length becomes 16.
                                i++; field_size += (int) (packet[i] << 8);

                                if (field_size < 0) {
                                    field_size &= 0xff;
                                }

                                byte[] b1 = new byte[field_size];

                                for (int r = 0; r < field_size; r++) {
                                    if (i < packet.length) {
                                        i++;
                                        b1[r] = (byte) (packet[i] & 0xff);
                                    }
                                }

                                msg_list[o1] = new Message(b1, false);
                            }

                        }

                        o=msg_list;

                        break;
                    // A single nested message, with the same short or long length rule as strings;
                    // its bytes go to the one-argument constructor, so its protocol comes from its
                    // own second byte.
                    case 0x28000000: // nested message

                        if(field.isShort()) {
                            i++;
                            field_size = ((int) packet[i] & 0xff);
                            field_size&=0xff;
                        }
                        else {
                            i++; field_size = packet[i] & 0xff;
                            i++; field_size|= ((int)packet[i] & 0xff)<<8;
                            field_size&=0xffff;
                        }

                        if (packet.length > i) {
                            byte[] b2 = new byte[field_size];

                            for(int r=0;r<field_size;r++) {
                                if (i < packet.length) {
                                    i++; b2[r] =(byte)(packet[i] & 0xff);
                                }
                            }
                            o = new Message(b2);
                        } else {
                            o = null;
                        }

                        break;
                    case 0:
                        // boolean value is carried in the short flag
                        o = field.isShort();
                        break;

                    // Unknown types read no bytes and store 1, so the next id is read from the
                    // byte that follows.
                    default:
                        o = 1;
                        break;
                }
            } catch(ArrayIndexOutOfBoundsException e) {
                // A value that runs past the end of the packet stops parsing: the partly read
                // field is dropped and the fields already read are kept.
                return;
            }

            try {
                field.setData(o);

                // addField ignores fields whose Nova is empty, and a repeated id replaces the
                // earlier value.
                addField(field);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                break;
            }

        }

    }

    /**
     * A full message with a header and chunk markers.
     */
    public byte[] buildMessage() {
        return buildMessage(false);
    }

    public byte[] buildMessage(boolean short_message) {
        return buildMessage(short_message, true);
    }

    public byte[] buildMessage(boolean short_message, boolean add_header) {

        // File messages return the bytes they were parsed from; in secure mode no header is added
        // and short_message is ignored.
        if(proto==PROTO_FILE) {
            return raw_data;
        }
        if(isSecure()) {
            return buildMessageRaw();
        }
        return buildMessageAlt(short_message, add_header);
    }

    public byte[] buildMessageAlt(boolean short_message, boolean add_header) {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1500);
        // Must run before the loop, because it may add the SYS_REQID field that the loop then
        // writes.
        this.assignRequestId();

        // APAK messages carry no marker; every other protocol starts with the two bytes that
        // MAGIC_NUMBER matches.
        if(proto!=PROTO_APAK) {
            byteStream.write((byte) 0x4D);
            byteStream.write((byte) 0x32);
        }

        for (Map.Entry<Integer, MessageField> entry : fields.entrySet()) {
            try {

                // Fields whose Nova value is -1 are left out.
                if(entry.getValue().getNova().getValue()!=-1)
                    byteStream.write(entry.getValue().build());

            } catch (NullPointerException e) {
                // fields that cannot be built are skipped
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Without the header, the result is just the marker and the fields, which is what secure
        // mode sends.
        if(add_header) {
            return prepareMessage(byteStream.toByteArray(), short_message, proto);
        } else {
            return byteStream.toByteArray();
        }
    }

    public byte[] buildMessageRaw() {
       return buildMessageAlt(false, false);
    }

    /**
     * Prepend the length header to bytes and insert the chunk length markers
     * @param bytes
     * @param short_message if we are sending a short message, or normal standard type of message
     * @param proto identifier
     * @return new byte array with header and chunk length markers
     */
    public static byte[] prepareMessage(byte[] bytes, boolean short_message, byte proto) {

        // Two bytes beyond the payload are counted in the length used for clen and for placing the
        // chunk markers.
        int length = bytes.length + 2;
        int lengthMod = length % 255; int modOffset = 0;

        byte[] ret = new byte[0];

        if(proto==PROTO_CTRL) {
            //control messages get no header
            ret = new byte[] {
            };
            // For control messages the final chunk marker is the remainder minus 4.
            modOffset = -4;
        } else if(short_message) {
            // A nested message: two length bytes, low byte first, as readFields reads them, and
            // no chunk markers, which only a whole message on the wire carries.
            return MtUtils.merge(new byte[] {
                    (byte) bytes.length,
                    (byte) (bytes.length >> 8),
            }, bytes);

        } else {

            // The first byte holds the first chunk's length, capped at 255, followed by the
            // protocol and the payload length high byte first. Example: a 50-byte payload gives
            // length 52 and the header 52, proto, 0x00, 0x32, with no chunk markers, 54 bytes in
            // all.
            byte clen = (byte) (length > 255 ? 255 : length);
            int dataLength = bytes.length;

            ret = new byte[] {
                clen,
                proto,
                (byte)((dataLength & 0xFF00)>>8),
                (byte)((dataLength & 0xFF)),
            };

        }

        ret = MtUtils.merge(ret, bytes);

        // Each full 255-byte chunk after the first gets a 255 marker at i * 257; positions are
        // taken in the array as it grows, so earlier inserts are counted.
        for(int i=1;i<length/255;i++) {
            ret = pushLength(ret, i * 256 + i, (byte)255);
        }

        // The last, partial chunk gets a marker holding the remainder. Example: 600 payload bytes
        // give length 602, 602 / 255 = 2 and 602 % 255 = 92; a 255 marker goes in at 257, a 92
        // marker at 514, and the result is 608 bytes.
        if(lengthMod > 0 && length/255 > 0) {
            ret = pushLength(ret, (length/255) * 256 + (length/255), (byte)(lengthMod + modOffset));
        }

        return ret;
    }

    /**
     * Inserts the pair (length, 0xFF) at position and shifts the rest two places right; a position
     * at or past the end of orig returns orig unchanged.
     */
    public static byte[] pushLength(byte[] orig, int position, byte length) {

        byte[] c = new byte[orig.length + 2];

        if(position + 2 >= c.length) {
            return orig;
        }

        System.arraycopy(orig, 0, c, 0, position);
        c[position] = (byte)length;
        c[position + 1] = (byte)0xff;
        System.arraycopy(orig, position, c, position + 2,  orig.length-position);

        return c;
    }

    /**
     * Fields with an empty Nova are ignored; any other field replaces an earlier one with the same
     * id.
     */
    public Message addField(MessageField field) {
        if(!field.getNova().isEmpty()) {
            this.fields.put(field.getNova().getValue(), field);
        }
        return this;
    }

    /**
     * The value is also stored through setBool as 1 or 0.
     */
    public Message addField(Nova field_id, boolean data) {
        MessageField field = new MessageField(field_id, Boolean.valueOf(data));
        field.setBool(data ? 1 : 0);
        this.fields.put(field_id.getValue(), field);
        return this;
    }

    /**
     * Makes no empty-Nova or null check, unlike addField(MessageField); insert is the variant that
     * adds a null check.
     */
    public Message addField(Nova n, Object o) {
        MessageField field = new MessageField(n, o);
        this.fields.put(n.getValue(), field);
        return this;
    }

    public void addFields(ArrayList<MessageField> entries) {
        for (MessageField mf : entries) {
            addField(mf);
        }
    }

    /**
     * Getter *always must return something*
     *
     */
    public Integer   getu(Nova field_id, Integer def)  { return get(field_id, def); }
    /**
     * Each of these forwards to the get overload for its return type; geta and getr both use the
     * byte[] one, and getb boxes the boolean.
     */
    public Long     getq(Nova field_id, Long def) { return get(field_id, def); }
    public byte[]    geta(Nova field_id, byte[] def)  { return get(field_id, def);  }
    public String    gets(Nova field_id, String def) { return get(field_id, def);  }
    public Message   getm(Nova field_id, Message def){ return get(field_id, def);   }
    public byte[]    getr(Nova field_id, byte[] def)  { return get(field_id, def);  }
    public boolean[] getB(Nova field_id, boolean[] def)  { return get(field_id, def);  }
    public int[]     getU(Nova field_id, int[] def)  { return get(field_id, def);  }
    public long[]    getQ(Nova field_id, long[] def) { return get(field_id, def);  }
    public String[]  getS(Nova field_id, String[] def)  { return get(field_id, def);  }
    public Message[] getM(Nova field_id, Message[] def)  { return get(field_id, def);  }
    public Vector<byte[]>   getR(Nova field_id, Vector<byte[]> def)  { return get(field_id, def);  }
    public Boolean   getb(Nova field_id, boolean def)  { return get(field_id, def);  }

    /**
     * True when a field with this id exists, whatever its type.
     */
    public boolean   has(Nova field_id)  {  return !findField(field_id).isEmpty(); }

    /**
     * The two-argument getters pass no fallback message.
     */
    public boolean   get(Nova field_id, boolean def)          { return get(field_id, def, null);  }
    public int       get(Nova field_id, int def)              { return get(field_id, def, null);  }
    public long      get(Nova field_id, long def) { return get(field_id, def, null);  }
    public byte[]    get(Nova field_id, byte[] def)           { return get(field_id, def, null);  }
    public String    get(Nova field_id, String def)           { return get(field_id, def, null);  }
    public Message   get(Nova field_id, Message def)          { return get(field_id, def, null); }
    public boolean[] get(Nova field_id, boolean[] def)        { return get(field_id, def, null);  }
    public int[]     get(Nova field_id, int[] def)            { return get(field_id, def, null);  }
    public long[]    get(Nova field_id, long[] def)           { return get(field_id, def, null);  }
    public Vector<byte[]>   get(Nova field_id, Vector<byte[]> def)  { return get(field_id, def, null);  }
    public String[]  get(Nova field_id, String[] def)         { return get(field_id, def, null);  }
    public Message[] get(Nova field_id, Message[] def)        { return get(field_id, def, null);  }


    /**
     * Each three-argument get looks here only if the id passes its type check and the field
     * exists. Otherwise it asks latest through the two-argument get, which has no fallback, so the
     * chain is one message deep; failing that, it returns def.
     */
    public boolean get(Nova field_id, boolean def, Message latest) {
        MessageField field_v;
        if (field_id.isb()) {
            field_v = this.findField(field_id);
            if (!field_v.isEmpty()) {
                return field_v.getBool();
            }
        }
        return latest!=null ? latest.get(field_id, def) : def;
    }

    public int get(Nova field_id, int def, Message latest) {
        MessageField field_v;

        if(field_id.isu()) {
            field_v = this.findField(field_id);
            if(!field_v.isEmpty()) {
                return field_v.getInt();
            }
        }
        return latest!=null ? latest.get(field_id, def) : def;
    }

    public long get(Nova field_id, long def, Message latest) {
        MessageField field_v;

        if(field_id.isq()) {
            field_v = this.findField(field_id);
            if(!field_v.isEmpty()) {
                return field_v.getLong();
            }
        }
        return latest!=null ? latest.get(field_id, def) : def;
    }

    public byte[] get(Nova field_id, byte[] def, Message latest) {
        MessageField field_v;

        if(field_id.isr() || field_id.isa()) {
            field_v = this.findField(field_id);
            if(!field_v.isEmpty()) {
                return field_v.getRaw();
            }
        }
        return latest!=null ? latest.get(field_id, def) : def;
    }

    public String get(Nova field_id, String def, Message latest) {
        MessageField field_v;

        if(field_id.iss()) {
            field_v = this.findField(field_id);
            if(!field_v.isEmpty()) {
                return field_v.getString();
            }
        }
        return latest!=null ? latest.get(field_id, def) : def;
    }

    public Message get(Nova field_id, Message def, Message latest) {
        MessageField field_v;

        if(field_id.ism()) {

            field_v = this.findField(field_id);
            if(!field_v.isEmpty()) {
                return field_v.getMsg();
            }

        }

        return latest!=null ? latest.get(field_id, def) : def;
    }

    public boolean[] get(Nova field_id, boolean[] def, Message latest) {
        MessageField field_v;
        if(field_id.isB()) {
            field_v = this.findField(field_id);
            if(!field_v.isEmpty())
                return field_v.getBoolA();
        }
        return latest!=null ? latest.get(field_id, def) : def;
    }

    public int[] get(Nova field_id, int[] def, Message latest) {
        MessageField field_v;
        if(field_id.isU()) {
            field_v = this.findField(field_id);
            if(!field_v.isEmpty())
                return field_v.getIntA();
        }
        return latest!=null ? latest.get(field_id, def) : def;
    }

    /**
     * Unlike the other getters, this one makes no type check on the id before returning the field
     * as a long array.
     */
    public long[] get(Nova field_id, long[] def, Message latest) {
        MessageField field_v;
        field_v = this.findField(field_id);
        if(!field_v.isEmpty())
            return field_v.getLongA();
        return latest!=null ? latest.get(field_id, def) : def;
    }

    public Vector<byte[]> get(Nova field_id, Vector<byte[]> def, Message latest) {
        MessageField field_v;

        // Accepts ids whose type is TYPE_RAW_ARRAY or for which isA() is true.
        if(Nova.getType(field_id) == Nova.TYPE_RAW_ARRAY || field_id.isA() ) {

                field_v = this.findField(field_id);
                if(!field_v.isEmpty()) {
                    return field_v.getRawA();
                }
        }

        return latest!=null ? latest.get(field_id, def) : def;
    }

    public String[] get(Nova field_id, String[] def, Message latest) {
        MessageField field_v;
        if(field_id.isS()) {
            field_v = this.findField(field_id);
            if(!field_v.isEmpty()) {
                return field_v.getStringA();
            }
        }
        return latest!=null ? latest.get(field_id, def) : def;
    }

    public Message[] get(Nova field_id, Message[] def, Message latest) {
        MessageField field_v;
        if(field_id.isM()) {
            field_v = this.findField(field_id);
            if(!field_v.isEmpty()) {
                return field_v.getMsgA();
            }
        }

        return latest!=null ? latest.get(field_id, def) : def;
    }




    /**
     * If the value is not null, insert new nova value obj with type initialized from casted object
     */
    public void insert(Nova field_id, Object obj) {
        if(obj!=null) {
            addField(field_id, obj);
        }
    }

    public MessageField findField(Nova nova_obj) {
        return findField(nova_obj.getValue());
    }

    public MessageField findField(int val) {
        MessageField ret;

        // An absent id gives MessageField.emptyField() rather than null, so callers test isEmpty()
        // instead of null.
        if((ret = fields.get(val)) != null) {
            return ret;
        }

        return MessageField.emptyField();
    }

    public void removeField(Nova field_id) {
        fields.remove(field_id.getValue());
    }

    public void clear() {
        fields.clear();
    }

    /**
     * Returns the live map, so changes made through it change this message.
     */
    public Map<Integer, MessageField> getFields() {
        return fields;
    }

    /**
     * Logs every field's Nova, its id in hex and its value; the separator line is logged at error
     * level.
     */
    public void printFieldIds(String tag){
        Log.e(tag, "*******************************************************");
        Log.d(tag, "Size: " + fields.size());
      for (Map.Entry<Integer, MessageField> entry : this.fields.entrySet()) {
          Log.i(tag, "---------------------------------------------");
          Log.d(tag,"Class:" + entry.getValue().getNova().toString());
          Log.d(tag,"Nova Value: " + Integer.toHexString(entry.getValue().getNova().getValue()));
          Log.d(tag,"Field Value: " + entry.getValue().toString());
      }

    }

    public boolean isEmpty() {
        return is_empty;
    }

    /**
     * Set limit of the requested message
     * @param stda_max max messages to be returned
     * @return original message with set max parameter
     */
    public Message limit(int stda_max) {
        // A value below 1 removes the limit field.
        if(stda_max < 1) {
            removeField(Nova.STD_GETALLNO);
        } else {
            this.addField(Nova.STD_GETALLNO, stda_max);
        }
        return this;
    }

    /**
     * Get specific page
     * @param stda_id page id
     * @return original message with set page parameter
     */
    public Message itemPage(int stda_id) {
        // Page 0 removes the page field.
        if(stda_id == 0) {
            removeField(Nova.STD_GETALLID);
        } else {
            this.addField(Nova.STD_GETALLID, stda_id);
        }
        return this;
    }

    public Message[] getStdObjects() {
        MessageField field = findField(Nova.STD_OBJS);
        if(field.isEmpty()) {
            return new Message[]{};
        } else {
            // The cast expects STD_OBJS to hold a Message array, which is what readFields stores
            // for nested message arrays.
            return (Message[])field.getData();
        }
    }

    /**
     * Either error field on its own is enough.
     */
    public boolean hasErrors() {
        if(!findField(Nova.SYS_ERRNO).isEmpty()) {
            return true;
        }
        if(!findField(Nova.SYS_ERRSTR).isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * The text field wins over the number, which ErrorCodes.decode turns into text; with no error
     * field the result is an empty string.
     */
    public String getError() {
        if(!findField(Nova.SYS_ERRSTR).isEmpty()) {
            return (String) findField(Nova.SYS_ERRSTR).getData();
        } else if(!findField(Nova.SYS_ERRNO).isEmpty()) {
            return ErrorCodes.decode(findField(Nova.SYS_ERRNO).getInt());
        } else {
            return "";
        }
    }

    public int getRequestId() {
        return request_id;
    }

    /**
     * Reads count bytes from start, low byte first. Example: 06 00 FF 08 gives 0x08FF0006; eight
     * bytes fill the whole long.
     */
    private long getNBytes(byte[] packet, int start, int count) {

        long tmp = 0;
        int k=start;
        int i=0;
        while (i < count) {
            tmp |= ((((long)packet[k]) & 0xFF)<<(8*i));
            i++;
            k++;
        } return tmp;
    }

    public int assignRequestId() {
        // Only a message that expects a reply and has no id yet gets one, so building again keeps
        // the same id.
        if(request_id==0 && replyExp()) {
            updateRequestId();
        }
        return request_id;
    }

    /**
     * Takes a fresh id on every call, even when one is already set. Example: REQ_ID 5 gives
     * request_id 5, adds SYS_REQID 5 and leaves REQ_ID at 6.
     */
    public void updateRequestId() {
        this.request_id = REQ_ID;
        REQ_ID++;
        this.addField(Nova.SYS_REQID, request_id);
    }

    /**
     * -1 clears the field, matching the -1 that getStdId returns for a missing field.
     */
    public void setStdId(int id) {
        if(id!=-1) {
            this.addField(Nova.STD_ID, id);
        } else {
            removeField(Nova.STD_ID);
        }
    }

    public int getStdId() {
        MessageField field = findField(Nova.STD_ID);
        if(field.isEmpty()) { return -1; }
        return field.getInt();
    }

    /**
     * Both safe-mode requests go to path {17}, and disableSafeMode also carries the given std id.
     */
    public static Message enableSafeMode() {
        return new Message(true,0x80003, new int[] {17});
    }

    public static Message disableSafeMode(int stdId) {
        Message request = new Message(true,0x80005, new int[] {17});
        request.setStdId(stdId);
        return request;
    }
    /**
     * Command 0xFE0007 on path, with the item's std id, the next id and a filter of 0x07.
     */
    public static Message moveItem(int[] path, int stdId, int nextStdId) {
        Message request = new Message(true,0xFE0007, path);
        request.setStdId(stdId);
        request.addField(Nova.STD_NEXTID, nextStdId);
        request.addField(Nova.STD_FILTER, 0x07);
        return request;
    }

    /**
     * Reply expected, command 4, sent to {13, 4} from {0, 11}.
     */
    public static Message login_request() {
       return new Message(true, 4, new int[] {13, 4}, new int[] {0, 11});
    }

    public static Message login_message(byte[] challenge, String username, String password) {

        // Generate MD5 hash
        String response = "00" + Hasher.hashMD5(MtUtils.byteArrayToString(new byte[] {0x00}) + password +
                MtUtils.byteArrayToString(challenge));

        // Command 1 to {13, 4}. The response string is "00" followed by Hasher.hashMD5 of a zero
        // byte, the password and the challenge, and is converted with hexStringToByteArray; the
        // challenge, connection type and user name go along with it.
        Message request = new Message(true, 1, new int[] {13, 4});
        request.addField(new MessageField(NovaUserman.USER_RESPONSE, MtUtils.hexStringToByteArray(response)));
        request.addField(new MessageField(NovaUserman.USER_CHALLENGE, challenge));
        request.addField(new MessageField(NovaUserman.USER_CONN_TYPE, CONN_TIKAPP));
        request.addField(new MessageField(NovaUserman.USER_NAME, username));
        return request;
    }

    /**
     * Skips the first 20 bytes of a file packet, so raw_data shorter than 20 bytes makes
     * copyOfRange throw; other protocols get an empty array.
     */
    public byte[] getFileData() {
        if(proto==PROTO_FILE && raw_data!=null) {
            return Arrays.copyOfRange(raw_data, 20, raw_data.length);
        } else {
            return new byte[0];
        }
    }

    /**
     * Builds a fixed 20-byte request whose second byte is PROTO_FILE, so a packet like this parsed
     * by the byte-array constructor counts as a file packet.
     */
    public static byte[] buildFileRequest(String file_name,int file_length){

        // Bytes in the default charset; names shorter than 12 bytes leave zero padding in the name
        // field.
        byte[] fName = file_name.getBytes();
        byte[] b = new byte[20];

        b[0]=0x12;
        b[1]=0x02;

        // The name has 12 bytes, up to the marker at 14; a longer name is cut there.
        for(int i =0 ;i<fName.length && i<12;i++)
            b[2 + i] =fName[i];

        // Bytes 14 and 15 are fixed, and bytes 16 to 19 hold the length high byte first. Example:
        // 70000 = 0x00011170 is stored as 00 01 11 70.
        b[14]=(byte)0xff;
        b[15]=(byte)0xed;

        // File_size inserted from MSB to LSB
        b[16] = (byte) ((file_length >> 24) & 0xff);
        b[17] = (byte) ((file_length >> 16) & 0xff);
        b[18] = (byte) ((file_length >> 8)  & 0xff);
        b[19] = (byte) ((file_length >> 0)  & 0xff);

        return b;
    }

    @Override
    public String toString() {
        // Shows the field count and the std id, which is -1 when absent.
        return this.fields.size()+" fields, "+this.getStdId();
    }

    /**
     * True only when SYS_REPLYEXP exists and holds true.
     */
    public boolean replyExp() {
        MessageField field = findField(Nova.SYS_REPLYEXP);
        if(!field.isEmpty() && field.getBool()) {
            return true;
        }
        return false;
    }

    public void setReplyExp() {
        addField(Nova.SYS_REPLYEXP, true);
        // Always replaces the request id, unlike assignRequestId.
        this.updateRequestId();
    }

    public void setOriginator(int entry) {
        this.addField(Nova.SYS_ORIGINATOR, entry);
    }

    public int[] getFromPath() {
        return findField(Nova.SYS_FROM).getIntA();
    }

    public int getCmd() {
        return findField(Nova.SYS_CMD).getInt();
    }

    public int getErrorNo() {
        // Returns 0 when no error number is set.
        MessageField field = findField(Nova.SYS_ERRNO);
        if(!field.isEmpty())
            return findField(Nova.SYS_ERRNO).getInt();
        else
            return 0;
    }

    /**
     * Copies entry's field for this id, or stores def when entry lacks it; the MessageField object
     * found is put into this message as is, so both messages share it.
     */
    public void copyValue(Nova field_id, Message entry, Object def) {

        MessageField value = entry.findField(field_id);
        if(value.isEmpty()) {
            addField(field_id, def);
        } else {
            addField(value);
        }
    }

    /**
     * Static, so it follows the shared secure setting, not this message's proto.
     */
    public static boolean isSecure() {
        return (Message.secure==PROTO_APAK || Message.secure==PROTO_KXSC);
    }

    /**
     * Copies header fields too.
     */
    public void merge(Message entry) {
        merge(entry, true);
    }

    // Merge copies fields from the entry into the current instance
    public void merge(Message entry, Boolean hdr_too) {
        for(Map.Entry<Integer, MessageField> field: entry.getFields().entrySet()) {
          // Header ids have 0xFF in bits 16 to 23, so 0x08FF0006, for example, is skipped when
          // hdr_too is false. Copied fields replace ones with the same id and are shared
          // MessageField objects.
          if(!hdr_too && ((field.getKey() & 0x00FF0000) >> 16) ==255 ) // skip header
              continue;
           this.addField(field.getValue());
        }
    }

    public boolean equals(Nova field_id, Message entry) {
        MessageField own_value = this.findField(field_id);
        MessageField new_value = entry.findField(field_id);
        // deepEquals compares arrays by content, so equal int paths or byte values match.
        return Objects.deepEquals(own_value.getData(), new_value.getData());
    }

    public static Message error(String error) {
        // An error message holds only SYS_ERRSTR: no routing fields, command or request id.
        return new Message().addField(Nova.SYS_ERRSTR, error);
    }
}
