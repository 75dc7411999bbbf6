// Stand-in for Minecraft's FriendlyByteBuf (stubs/): a buffer written, then read, in order.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuffer bytes = ByteBuffer.allocate(32767);
    private int readIndex;

    public FriendlyByteBuf writeInt(int value) {
        bytes.putInt(value);
        return this;
    }

    public int readInt() {
        readIndex += 4;
        return bytes.getInt(readIndex - 4);
    }

    public FriendlyByteBuf m_130070_(String text) {
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        // The length is written as a fixed int with no limit check; Minecraft writes a VarInt and
        // caps the length.
        writeInt(utf.length);
        bytes.put(utf);
        return this;
    }

    public String m_130277_() {
        byte[] utf = new byte[readInt()];
        bytes.get(readIndex, utf);
        readIndex += utf.length;
        return new String(utf, StandardCharsets.UTF_8);
    }
}
