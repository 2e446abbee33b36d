package app.cloud;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class for packing the binary request into a format that the cloud understands
 */
public class RequestPacker {
    /**
     * Uses the platform default charset; the four characters encode to four bytes in any
     * ASCII-compatible charset.
     */
    private static final byte[] MAGIC = "FALX".getBytes();  // file magic

    /**
     * Layout, little-endian: magic(4), version(4), type(2), payload length(4), payload. Example: a
     * 6-byte payload gives a 20-byte frame.
     */
    private static byte[] buildFrame(short type, byte[] payload) {
        byte[] frame = new byte[4 + 2 + 4 + 4 + payload.length];
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(MAGIC);                                         // magic
        buf.putInt(0x00010000);                                 // data version
        buf.putShort(type);                                     // message type
        buf.putInt(payload.length);                             // payload size
        buf.put(payload);                                       // payload
        return frame;
    }

    /**
     * Frame with message type 4099.
     */
    public static byte[] packFrameType4099(byte[] payload) {
        return buildFrame((short) 4099, payload);
    }

    public static byte[] packFrameType4097(byte[] payload) {
        return buildFrame((short) 4097, payload);
    }

    public static byte[] packFrameType4098(byte[] payload) {
        return buildFrame((short) 4098, payload);
    }

    /**
     * packBinaryRequests
     * Packs requests according to the specifications
     *
     * @param metaInfo:    byte buffer with meta info
     * @param subRequests: byte buffers for each of the sub requests
     * @return byte buffer containing the packed binary request
     */
    public static byte[] packBinaryRequests(byte[] metaInfo, byte[][] subRequests) throws IOException {

        // Do some argument sanity checking
        if ((subRequests == null) || (subRequests.length == 0)) {
            return new byte[0];
        }

        // Compute the total message length
        final int headerLen = 10; // zero(4) + totalLen(4) + metaInfoLen(2)
        // Example: 5 meta bytes and sub-requests of 3 and 7 bytes give 10 + 5 + 7 + 11 = 33.
        int totalLen = headerLen + metaInfo.length;
        for (byte[] subRequest : subRequests) {
            // Add the length of each sub request
            totalLen += subRequest.length + 4; // 4 for the length prefix
        }

        // Allocate a new byte buffer
        byte[] requestBuffer = new byte[totalLen];
        ByteBuffer buf = ByteBuffer.wrap(requestBuffer);
        buf.order(ByteOrder.LITTLE_ENDIAN); // set little endian byte order

        // Write the header info:
        // 1. a leading zero int
        buf.putInt(0);
        // 2. the total request length
        buf.putInt(totalLen);
        // 3. meta info length prefix of two bytes
        final int metaInfoLen = metaInfo.length;
        // Meta info longer than 32767 bytes becomes negative here, and beyond 65535 the length
        // wraps.
        buf.putShort((short) metaInfoLen);
        // 4. the meta info data
        buf.put(metaInfo);

        // Run through each subrequest and write it into the binary buffer
        // IMPORTANT: The sub-requests have to be writted in exactly the same order as in subRequests
        for (byte[] subRequest : subRequests) {
            // write the length of the sub request
            buf.putInt(subRequest.length);
            // write the actual data
            buf.put(subRequest);

        }
        return requestBuffer;
    }
}
