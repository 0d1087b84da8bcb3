/*
 * Builds one framed command. Payload bytes are appended with the Add helpers, little-endian except
 * Add2BE, and toByteArray wraps them. The frame is three zero bytes, 0xC5, function, address,
 * length, the payload, an XOR of all preceding bytes, and a final zero.
 */
package cz.telvazo.ptaci.ptaci;

public class Packet {

    private byte function, address, length, data[];

    public Packet(byte address, byte function) {
        this.function = function;
        this.address = address;
        this.length = 0;
        // Fixed 255-byte payload buffer; length counts the bytes added so far.
        data = new byte[255];
    }

    public void Add(byte c) {
        data[length++] = c;
    }
    public void Add(int c) {
        Add((byte)(c&0xff));
    }
    public void Add2(int c) {
        Add((byte)(c&0xff));
        Add((byte)((c>>8)&0xff));
    }
    public void Add2BE(int c) {
        Add((byte)((c>>8)&0xff));
        Add((byte)(c&0xff));
    }
    public void Add3(int c) {
        Add((byte)(c&0xff));
        Add((byte)((c>>8)&0xff));
        Add((byte)((c>>16)&0xff));
    }
    public void Add4(long c) {
        Add((byte)(c&0xff));
        Add((byte)((c>>8)&0xff));
        Add((byte)((c>>16)&0xff));
        Add((byte)((c>>24)&0xff));
    }

    public byte[] toByteArray() {
        // Size is the 7 header bytes plus the payload, the checksum and the trailing zero.
        // Add2(0x1234), for example, gives the payload 34 12 and a 10-byte frame.
        byte packet[] = new byte[7 + length + 1 + 1], k = 0;
        packet[0] = 0;
        packet[1] = 0;
        packet[2] = 0;
        packet[3] = (byte)0xC5;
        packet[4] = function;
        packet[5] = address;
        packet[6] = length;
        System.arraycopy(data, 0, packet, 7, length);
        // XOR checksum over header and payload
        for(int i=0; i<7+length; i++) k ^= packet[i];
        packet[7+length] = k;
        packet[7+length+1] = 0;
        return packet;
    }
}
