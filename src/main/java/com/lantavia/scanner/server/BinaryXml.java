package com.lantavia.scanner.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's compiled (binary) XML, the format of AndroidManifest.xml inside an APK.
 */
public final class BinaryXml {
    private BinaryXml() {
    }

    /**
     * Pull parser over a binary XML document, with XmlPullParser's event codes (1 END_DOCUMENT,
     * 2 START_TAG, 3 END_TAG), depths (the root element is at depth 1) and namespace counting.
     * Attribute types are the Android resource value types (1 reference, 2 attribute, 3 string,
     * 4 float, 5 dimension, 6 fraction, 16-31 integers and colors). next() throws EOFException when
     * the data ends before the document does, and IOException on a malformed chunk; after the end
     * of the document it keeps answering END_DOCUMENT.
     */
    public static final class BinaryXmlParser {
        public static final int END_DOCUMENT = 1;
        public static final int START_TAG = 2;
        public static final int END_TAG = 3;
        public static final int TEXT = 4;

        private static final int CHUNK_XML = 0x0003;
        private static final int CHUNK_STRING_POOL = 0x0001;
        private static final int CHUNK_RESOURCE_MAP = 0x0180;
        private static final int CHUNK_START_NAMESPACE = 0x0100;
        private static final int CHUNK_END_NAMESPACE = 0x0101;
        private static final int CHUNK_START_ELEMENT = 0x0102;
        private static final int CHUNK_END_ELEMENT = 0x0103;
        private static final int CHUNK_CDATA = 0x0104;

        private ByteBuffer data;
        private String[] strings = new String[0];

        private int depth = 0;
        private boolean popPending = false;
        private boolean ended = false;
        private String name;
        private int[] attributes = new int[0];
        private static final int ATTRIBUTE_WORDS = 5;

        private final List<String> nsPrefixes = new ArrayList<>();
        private final List<String> nsUris = new ArrayList<>();
        private final List<String> pendingPrefixes = new ArrayList<>();
        private final List<String> pendingUris = new ArrayList<>();
        private int[] nsCountAtDepth = new int[16];

        /**
         * Reads the whole document and checks its header.
         */
        public void open(InputStream stream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            if (data.remaining() < 8) {
                throw new EOFException("no binary xml header");
            }
            int type = data.getShort() & 0xffff;
            int headerSize = data.getShort() & 0xffff;
            data.getInt();
            if (type != CHUNK_XML) {
                throw new IOException("not a binary xml document: " + Integer.toHexString(type));
            }
            data.position(headerSize);
        }

        public void close() {
            data = null;
        }

        public int next() throws IOException {
            if (data == null) {
                throw new IOException("parser is closed");
            }
            if (popPending) {
                popPending = false;
                depth--;
                truncateNamespaces(depth);
            }
            if (ended) {
                return END_DOCUMENT;
            }
            while (true) {
                if (data.remaining() == 0) {
                    ended = true;
                    return END_DOCUMENT;
                }
                if (data.remaining() < 8) {
                    throw new EOFException("truncated chunk");
                }
                int start = data.position();
                int type = data.getShort() & 0xffff;
                int headerSize = data.getShort() & 0xffff;
                int size = data.getInt();
                if (size < 8 || start + size > data.limit()) {
                    throw new EOFException("truncated chunk");
                }
                int end = start + size;
                switch (type) {
                    case CHUNK_STRING_POOL:
                        readStringPool(start, headerSize);
                        data.position(end);
                        break;
                    case CHUNK_START_NAMESPACE: {
                        data.position(start + 16);
                        int prefix = data.getInt();
                        int uri = data.getInt();
                        pendingPrefixes.add(string(prefix));
                        pendingUris.add(string(uri));
                        data.position(end);
                        break;
                    }
                    case CHUNK_START_ELEMENT: {
                        data.position(start + 16);
                        data.getInt();
                        name = string(data.getInt());
                        int attributeStart = data.getShort() & 0xffff;
                        int attributeSize = data.getShort() & 0xffff;
                        int attributeCount = data.getShort() & 0xffff;
                        attributes = new int[attributeCount * ATTRIBUTE_WORDS];
                        int base = start + 16 + attributeStart;
                        for (int i = 0; i < attributeCount; i++) {
                            data.position(base + i * attributeSize);
                            int ns = data.getInt();
                            int attrName = data.getInt();
                            int rawValue = data.getInt();
                            data.getShort();
                            data.get();
                            int valueType = data.get() & 0xff;
                            int valueData = data.getInt();
                            int k = i * ATTRIBUTE_WORDS;
                            attributes[k] = ns;
                            attributes[k + 1] = attrName;
                            attributes[k + 2] = rawValue;
                            attributes[k + 3] = valueType;
                            attributes[k + 4] = valueData;
                        }
                        depth++;
                        if (depth >= nsCountAtDepth.length) {
                            int[] grown = new int[nsCountAtDepth.length * 2];
                            System.arraycopy(nsCountAtDepth, 0, grown, 0, nsCountAtDepth.length);
                            nsCountAtDepth = grown;
                        }
                        nsPrefixes.addAll(pendingPrefixes);
                        nsUris.addAll(pendingUris);
                        pendingPrefixes.clear();
                        pendingUris.clear();
                        nsCountAtDepth[depth] = nsUris.size();
                        data.position(end);
                        return START_TAG;
                    }
                    case CHUNK_END_ELEMENT: {
                        data.position(start + 16);
                        data.getInt();
                        name = string(data.getInt());
                        attributes = new int[0];
                        popPending = true;
                        data.position(end);
                        return END_TAG;
                    }
                    case CHUNK_END_NAMESPACE:
                    case CHUNK_RESOURCE_MAP:
                    case CHUNK_CDATA:
                    default:
                        data.position(end);
                        break;
                }
            }
        }

        private void truncateNamespaces(int toDepth) {
            int keep = toDepth <= 0 ? 0 : nsCountAtDepth[toDepth];
            while (nsUris.size() > keep) {
                nsUris.remove(nsUris.size() - 1);
                nsPrefixes.remove(nsPrefixes.size() - 1);
            }
        }

        private void readStringPool(int start, int headerSize) throws IOException {
            data.position(start + 8);
            int stringCount = data.getInt();
            data.getInt();
            int flags = data.getInt();
            int stringsStart = data.getInt();
            data.getInt();
            boolean utf8 = (flags & 0x100) != 0;
            int[] offsets = new int[stringCount];
            data.position(start + headerSize);
            for (int i = 0; i < stringCount; i++) {
                offsets[i] = data.getInt();
            }
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                int p = start + stringsStart + offsets[i];
                if (p < 0 || p >= data.limit()) {
                    throw new IOException("bad string offset");
                }
                strings[i] = utf8 ? readUtf8(p) : readUtf16(p);
            }
        }

        private String readUtf8(int p) {
            int[] pos = {p};
            readUtf8Length(pos);
            int byteLength = readUtf8Length(pos);
            byte[] bytes = new byte[byteLength];
            for (int i = 0; i < byteLength; i++) {
                bytes[i] = data.get(pos[0] + i);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private int readUtf8Length(int[] pos) {
            int len = data.get(pos[0]++) & 0xff;
            if ((len & 0x80) != 0) {
                len = ((len & 0x7f) << 8) | (data.get(pos[0]++) & 0xff);
            }
            return len;
        }

        private String readUtf16(int p) {
            int len = data.getShort(p) & 0xffff;
            p += 2;
            if ((len & 0x8000) != 0) {
                len = ((len & 0x7fff) << 16) | (data.getShort(p) & 0xffff);
                p += 2;
            }
            char[] chars = new char[len];
            for (int i = 0; i < len; i++) {
                chars[i] = (char) (data.getShort(p + i * 2) & 0xffff);
            }
            return new String(chars);
        }

        private String string(int index) {
            return index >= 0 && index < strings.length ? strings[index] : null;
        }

        public String getName() {
            return name;
        }

        public int getDepth() {
            return depth;
        }

        public int getAttributeCount() {
            return attributes.length / ATTRIBUTE_WORDS;
        }

        public String getAttributeName(int index) {
            String attributeName = string(attributes[index * ATTRIBUTE_WORDS + 1]);
            return attributeName == null ? "" : attributeName;
        }

        /**
         * Prefix bound to the attribute's namespace, null when the attribute has none.
         */
        public String getAttributePrefix(int index) {
            String uri = string(attributes[index * ATTRIBUTE_WORDS]);
            if (uri == null) {
                return null;
            }
            for (int i = nsUris.size() - 1; i >= 0; i--) {
                if (uri.equals(nsUris.get(i))) {
                    return nsPrefixes.get(i);
                }
            }
            return null;
        }

        public int getAttributeType(int index) {
            return attributes[index * ATTRIBUTE_WORDS + 3];
        }

        public int getAttributeData(int index) {
            return attributes[index * ATTRIBUTE_WORDS + 4];
        }

        /**
         * The attribute's string: its raw value, or for a string-typed value the string it points at.
         */
        public String getAttributeValue(int index) {
            int k = index * ATTRIBUTE_WORDS;
            String raw = string(attributes[k + 2]);
            if (raw != null) {
                return raw;
            }
            if (attributes[k + 3] == 3) {
                return string(attributes[k + 4]);
            }
            return null;
        }

        /**
         * Number of namespace declarations in scope at the given depth (0 for depth 0).
         */
        public int getNamespaceCount(int atDepth) {
            if (atDepth <= 0) {
                return 0;
            }
            if (atDepth > depth) {
                atDepth = depth;
            }
            return nsCountAtDepth[atDepth];
        }

        public String getNamespaceUri(int position) {
            return position >= 0 && position < nsUris.size() ? nsUris.get(position) : null;
        }

        public String getNamespacePrefix(int position) {
            return position >= 0 && position < nsPrefixes.size() ? nsPrefixes.get(position) : null;
        }
    }
}
