/*
 * Defines the integer field ids that key the fields of a message, plus the shared header, list and
 * file transfer ids built from them. A field id packs a type code into its top bits and a 24-bit
 * number below, and getValue() gives the packed key. Typed subclasses such as u32_id fix the type,
 * so a constant like SYS_REQID carries both its number and its type. getNova reads the type back
 * out of an id taken from the wire, and the is* checks compare that stored type against one
 * constant each. The shared EMPTY instance stands for "no field" and is recognised by identity
 * only.
 */
package com.garlevan.android.freevpn.api.nova;

/**
 * A field id of a message: type in bits 31-27, short flag in bit 24 (kept by MessageField as sys,
 * never here), number in bits 23-0. getValue() is type | number, the key a Message stores a field
 * under. Constructors take a number or a full field id; only its number bits are kept.
 */
public class Nova {
    public static final int TYPE_BOOL = 0;
    /**
     * Each type code is a multiple of 0x08000000, so it sits wholly in bits 31-27 and never
     * overlaps the 24-bit number.
     */
    public static final int TYPE_U32 = 0x08000000;
    public static final int TYPE_U64 = 0x10000000;
    public static final int TYPE_ADDR6 = 0x18000000;
    public static final int TYPE_STRING = 0x20000000;
    public static final int TYPE_MESSAGE = 0x28000000;
    public static final int TYPE_RAW = 0x30000000;
    /**
     * Array types set bit 31, so these int constants are negative in Java; TYPE_BOOL_ARRAY equals
     * Integer.MIN_VALUE.
     */
    public static final int TYPE_BOOL_ARRAY = 0x80000000;
    public static final int TYPE_U32_ARRAY = 0x88000000;
    public static final int TYPE_ADDR6_ARRAY = 0x98000000;
    public static final int TYPE_STRING_ARRAY = 0xA0000000;
    public static final int TYPE_MESSAGE_ARRAY = 0xA8000000;
    public static final int TYPE_RAW_ARRAY = 0xB0000000;

    /**
     * Type -1 marks the empty id, and its value is -1 as well; no real field id can reach that
     * pair, since getNova masks the type down to bits 31-27.
     */
    private static final Nova EMPTY = new Nova(-1, -1);

    private final int type;
    private final int value;

    protected Nova(int type, int id) {
        this.type = type;
        // Only bits 23-0 of id are kept, so any type bits, the short flag or bits 26-25 passed in
        // are dropped. For example, u32_id(0xFF0003) gives 0x08000000 | 0xFF0003 = 0x08FF0003.
        this.value = type == -1 ? -1 : type | (id & 0xFFFFFF);
    }

    public int getValue() { return value; }

    /**
     * This is an identity test against the shared instance, so it is true only for the object that
     * emptyNova() returns.
     */
    public boolean isEmpty() { return this == EMPTY; }

    /**
     * TYPE_BOOL is 0, so this is true for a bool id whose type bits are all clear.
     */
    public boolean isb() { return type == TYPE_BOOL; }
    public boolean isu() { return type == TYPE_U32; }
    public boolean isq() { return type == TYPE_U64; }
    public boolean isa() { return type == TYPE_ADDR6; }
    public boolean iss() { return type == TYPE_STRING; }
    public boolean ism() { return type == TYPE_MESSAGE; }
    public boolean isr() { return type == TYPE_RAW; }
    public boolean isB() { return type == TYPE_BOOL_ARRAY; }
    public boolean isU() { return type == TYPE_U32_ARRAY; }
    public boolean isA() { return type == TYPE_ADDR6_ARRAY; }
    public boolean isS() { return type == TYPE_STRING_ARRAY; }
    public boolean isM() { return type == TYPE_MESSAGE_ARRAY; }

    public static Nova emptyNova() { return EMPTY; }

    public static int getType(Nova nova) { return nova.type; }

    /** The field id read off the wire, of whatever type its bits name. */
    public static Nova getNova(int id) { return new Nova(id & 0xF8000000, id); }

    public static class bool_id extends Nova { public bool_id(int id) { super(TYPE_BOOL, id); } }
    public static class u32_id extends Nova { public u32_id(int id) { super(TYPE_U32, id); } }
    /** An IPv4 address in a u32 field, its bytes in network order. */
    public static class be32_id extends u32_id { public be32_id(int id) { super(id); } }
    public static class u64_id extends Nova { public u64_id(int id) { super(TYPE_U64, id); } }
    public static class addr6_id extends Nova { public addr6_id(int id) { super(TYPE_ADDR6, id); } }
    public static class string_id extends Nova { public string_id(int id) { super(TYPE_STRING, id); } }
    public static class message_id extends Nova { public message_id(int id) { super(TYPE_MESSAGE, id); } }
    public static class raw_id extends Nova { public raw_id(int id) { super(TYPE_RAW, id); } }
    public static class u32_array_id extends Nova { public u32_array_id(int id) { super(TYPE_U32_ARRAY, id); } }
    public static class string_array_id extends Nova { public string_array_id(int id) { super(TYPE_STRING_ARRAY, id); } }
    public static class message_array_id extends Nova { public message_array_id(int id) { super(TYPE_MESSAGE_ARRAY, id); } }

    /* message header fields */
    public static final u32_array_id SYS_TO = new u32_array_id(0xFF0001);
    /**
     * Header ids all use numbers 0xFF00xx, so their keys differ from the small per-request numbers
     * below in the upper number bits.
     */
    public static final u32_array_id SYS_FROM = new u32_array_id(0xFF0002);
    public static final u32_id SYS_TYPE = new u32_id(0xFF0003);
    public static final bool_id SYS_REPLYEXP = new bool_id(0xFF0005);
    public static final u32_id SYS_REQID = new u32_id(0xFF0006);
    public static final u32_id SYS_CMD = new u32_id(0xFF0007);
    public static final u32_id SYS_ERRNO = new u32_id(0xFF0008);
    public static final string_id SYS_ERRSTR = new string_id(0xFF0009);
    public static final u32_id SYS_ORIGINATOR = new u32_id(0xFF000A);
    public static final u32_id SYS_POLICY = new u32_id(0xFF000B);
    public static final string_array_id SYS_TRACE = new string_array_id(0xFF000C);

    /* fields of list objects and list requests */
    public static final u32_id STD_ID = new u32_id(0xFE0001);
    public static final message_array_id STD_OBJS = new message_array_id(0xFE0002);
    public static final u32_id STD_GETALLID = new u32_id(0xFE0003);
    public static final u32_id STD_GETALLNO = new u32_id(0xFE0004);
    public static final u32_id STD_NEXTID = new u32_id(0xFE0005);
    public static final u32_id STD_FILTER = new u32_id(0xFE0006);
    public static final bool_id STD_DEAD = new bool_id(0xFE0007);
    public static final bool_id STD_DYNAMIC = new bool_id(0xFE0008);
    public static final bool_id STD_INACTIVE = new bool_id(0xFE0009);
    public static final bool_id STD_DISABLED = new bool_id(0xFE000A);
    public static final string_id STD_NAME = new string_id(0xFE0010);
    public static final string_id STD_DESCR = new string_id(0xFE0011);
    public static final message_array_id STD_QUERY = new message_array_id(0xFE0012);
    public static final u32_id STD_QUERY_OP = new u32_id(0xFE0013);

    public enum FilterOpBits { OP_EQ }

    /** File transfer requests on path [2, 2]. */
    public static final class fileman {
        /**
         * The command numbers are not grouped by direction: writes use 1 and 2, reads use 3 and 4,
         * and cancel uses 5.
         */
        public static final int CMD_OPEN_READ = 3;
        public static final int CMD_READ = 4;
        public static final int CMD_OPEN_WRITE = 1;
        public static final int CMD_WRITE = 2;
        public static final int CMD_CANCEL = 5;

        /**
         * These fields use the small numbers 1 to 4, which other groups also use, but their keys
         * still differ whenever the types differ. For example, NAME has key 0x20000001, while
         * NovaUserman.USER_NAME, a string with number 1, has the same key.
         */
        public static final string_id NAME = new string_id(1);
        public static final u32_id SIZE = new u32_id(2);
        public static final raw_id CHUNK = new raw_id(3);
        public static final bool_id LAST_CHUNK = new bool_id(4);
    }
}
