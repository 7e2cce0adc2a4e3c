package com.garlevan.android.freevpn.api.message

import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaCloud
import com.garlevan.android.freevpn.api.nova.NovaFileman
import com.garlevan.android.freevpn.api.nova.NovaUserman
import com.garlevan.android.freevpn.api.nova.NovaWireguard
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.garlevan.android.freevpn.AppTestRunner
import java.util.Vector

@RunWith(AppTestRunner::class)
class MessageTest {
    private fun roundTrip(msg: Message): Message {
        Message.secure = Message.PROTO_MSG.toInt()
        return Message(msg.buildMessageAlt(false, false), false)
    }

    @Test
    fun fieldsOfEveryKindSurviveEncoding() {
        val addr6 = ByteArray(16) { it.toByte() }
        val msg = Message(true, 7, intArrayOf(13, 4))
            .addField(NovaUserman.USER_NAME, "admin")
            .addField(Nova.STD_DESCR, "x".repeat(300))
            .addField(Nova.STD_ID, 300)
            .addField(NovaFileman.SIZE, 5)
            .addField(NovaFileman.LSIZE, 5_000_000_000L)
            .addField(Nova.STD_DISABLED, true)
            .addField(Nova.STD_DEAD, false)
            .addField(Nova.SYS_TRACE, arrayOf("a", "bc"))
            .addField(NovaCloud.PUBLIC_IP_ADDR6, addr6)
            .addField(NovaUserman.USER_CHALLENGE, byteArrayOf(9, 8, 7))
            .addField(NovaWireguard.PEER_ENDPOINT, Message().addField(Nova.STD_NAME, "inner"))
            .addField(Nova.STD_OBJS, arrayOf(Message().addField(Nova.STD_ID, 1), Message().addField(Nova.STD_ID, 2)))

        val back = roundTrip(msg)

        assertArrayEquals(intArrayOf(13, 4), back.get(Nova.SYS_TO, IntArray(0)))
        assertEquals(7, back.cmd)
        assertTrue(back.replyExp())
        assertEquals(msg.getRequestId(), back.getRequestId())
        assertEquals("admin", back.get(NovaUserman.USER_NAME, ""))
        assertEquals("x".repeat(300), back.get(Nova.STD_DESCR, ""))
        assertEquals(300, back.get(Nova.STD_ID, 0))
        assertEquals(5, back.get(NovaFileman.SIZE, 0))
        assertEquals(5_000_000_000L, back.findField(NovaFileman.LSIZE).long)
        assertTrue(back.get(Nova.STD_DISABLED, false))
        assertFalse(back.get(Nova.STD_DEAD, true))
        assertArrayEquals(arrayOf("a", "bc"), back.get(Nova.SYS_TRACE, arrayOf<String>()))
        assertArrayEquals(addr6, back.get(NovaCloud.PUBLIC_IP_ADDR6, ByteArray(0)))
        assertArrayEquals(byteArrayOf(9, 8, 7), back.get(NovaUserman.USER_CHALLENGE, ByteArray(0)))
        assertEquals("inner", back.get(NovaWireguard.PEER_ENDPOINT, Message()).get(Nova.STD_NAME, ""))
        assertEquals(listOf(1, 2), back.stdObjects.map { it.stdId })
    }

    @Test
    fun missingOrMistypedFieldsGiveTheDefault() {
        val back = roundTrip(Message().addField(Nova.STD_NAME, "n"))
        assertEquals(-1, back.stdId)
        assertEquals("d", back.get(Nova.STD_DESCR, "d"))
        // A string field read as a number does not match its type.
        assertEquals(4, back.get(Nova.u32_id(0xFE0010), 4))
        assertFalse(back.hasErrors())
        assertEquals("object doesn't exist", Message().addField(Nova.SYS_ERRNO, 16646148).error)
    }

    @Test
    fun u64ArrayIsReadBack() {
        val longs = Nova.getNova(0x90000001.toInt())
        val msg = Message().addField(longs, longArrayOf(1L, 5_000_000_000L))
        assertArrayEquals(longArrayOf(1L, 5_000_000_000L), msg.get(longs, LongArray(0)))
    }

    @Test
    fun binaryArrayIsReadBack() {
        val raws = Nova.getNova(0xB0000002.toInt())
        val msg = Message().addField(raws, Vector(listOf(byteArrayOf(1, 2))))
        assertEquals(1, msg.get(raws, Vector<ByteArray>()).size)
    }

    @Test
    fun equalFieldsInTwoMessagesAreEqual() {
        val a = Message().addField(Nova.SYS_TO, intArrayOf(13, 4))
        assertTrue(a.equals(Nova.SYS_TO, Message().addField(Nova.SYS_TO, intArrayOf(13, 4))))
    }

    @Test
    fun longFileNameKeepsTheMarkerAndSize() {
        val req = Message.buildFileRequest("a-long-file-name.txt", 5)
        assertArrayEquals(byteArrayOf(0xff.toByte(), 0xed.toByte(), 0, 0, 0, 5), req.copyOfRange(14, 20))
    }
}
