package com.velvivia.vpnsdk.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Protobuf type {@code ApiConfigurationProto}
 */
public final class ApiConfigurationProto extends
        GeneratedMessageLite<ApiConfigurationProto, ApiConfigurationProto.ApiConfigurationProtoBuilder> implements
        MessageLiteOrBuilder {
    private ApiConfigurationProto() {
        headers_ = MapFieldLite.emptyMapField();
        protectedDns_ = emptyProtobufList();
        mirrors_ = emptyProtobufList();
        partnerDns_ = emptyProtobufList();
    }

    /**
     * Builder for {@code ApiConfigurationProto}.
     */
    public static final class ApiConfigurationProtoBuilder extends
            GeneratedMessageLite.Builder<ApiConfigurationProto, ApiConfigurationProtoBuilder> implements
            MessageLiteOrBuilder {
        // Construct using com.velvivia.vpnsdk.data.ApiConfigurationProto.newBuilder()
        private ApiConfigurationProtoBuilder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * @param values The protectedDns to add.
         * @return This builder for chaining.
         */
        public ApiConfigurationProtoBuilder addAllProtectedDns2(
                Iterable<String> values) {
            copyOnWrite();
            ((ApiConfigurationProto) instance).addAllProtectedDns(values);
            return this;
        }

        /**
         * <code>repeated string mirrors = 3;</code>
         * @param values The mirrors to add.
         * @return This builder for chaining.
         */
        public ApiConfigurationProtoBuilder addAllMirrors2(
                Iterable<String> values) {
            copyOnWrite();
            ((ApiConfigurationProto) instance).addAllMirrors(values);
            return this;
        }

        /**
         * @param value The isDefaultFlag to set.
         * @return This builder for chaining.
         */
        public ApiConfigurationProtoBuilder setIsDefaultFlag2(DefaultState value) {
            copyOnWrite();
            ((ApiConfigurationProto) instance).setIsDefaultFlag(value);
            return this;
        }

        /**
         * <shaded-prefix>map&lt;string, string&gt; headers = 5;</shaded-prefix>
         */
        public ApiConfigurationProtoBuilder putAllHeaders(
                Map<String, String> values) {
            copyOnWrite();
            ((ApiConfigurationProto) instance).getMutableHeadersMap().putAll(values);
            return this;
        }

        /**
         * @param values The partnerDns to add.
         * @return This builder for chaining.
         */
        public ApiConfigurationProtoBuilder addAllPartnerDns2(
                Iterable<String> values) {
            copyOnWrite();
            ((ApiConfigurationProto) instance).addAllPartnerDns(values);
            return this;
        }

    }

    public static final int PROTECTEDDNS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<String> protectedDns_;
    private void ensureProtectedDnsIsMutable() {
        Internal.ProtobufList<String> tmp = protectedDns_;
        if (!tmp.isModifiable()) {
            protectedDns_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }
    /**
     * @return A list containing the protectedDns.
     */
    public List<String>
    getProtectedDnsList() {
        return protectedDns_;
    }
    /**
     * @return The count of protectedDns.
     */
    public int getProtectedDnsCount() {
        return protectedDns_.size();
    }
    /**
     * @param index The index of the element to return.
     * @return The protectedDns at the given index.
     */
    public String getProtectedDns(int index) {
        return protectedDns_.get(index);
    }
    /**
     * @param index The index of the value to return.
     * @return The bytes of the protectedDns at the given index.
     */
    public ByteString
    getProtectedDnsBytes(int index) {
        return ByteString.copyFromUtf8(
                protectedDns_.get(index));
    }
    private void setProtectedDns(
            int index, String value) {
        value.getClass();
        ensureProtectedDnsIsMutable();
        protectedDns_.set(index, value);
    }
    private void addProtectedDns(
            String value) {
        value.getClass();
        ensureProtectedDnsIsMutable();
        protectedDns_.add(value);
    }
    private void addAllProtectedDns(
            Iterable<String> values) {
        ensureProtectedDnsIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
                values, protectedDns_);
    }
    private void clearProtectedDns() {
        protectedDns_ = emptyProtobufList();
    }
    private void addProtectedDnsBytes(
            ByteString value) {
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
        ensureProtectedDnsIsMutable();
        protectedDns_.add(value.toStringUtf8());
    }

    public static final int MIRRORS_FIELD_NUMBER = 3;
    private Internal.ProtobufList<String> mirrors_;
    private void ensureMirrorsIsMutable() {
        Internal.ProtobufList<String> tmp = mirrors_;
        if (!tmp.isModifiable()) {
            mirrors_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }
    /**
     * <code>repeated string mirrors = 3;</code>
     * @return A list containing the mirrors.
     */
    public List<String>
    getMirrorsList() {
        return mirrors_;
    }
    /**
     * <code>repeated string mirrors = 3;</code>
     * @return The count of mirrors.
     */
    public int getMirrorsCount() {
        return mirrors_.size();
    }
    /**
     * <code>repeated string mirrors = 3;</code>
     * @param index The index of the element to return.
     * @return The mirrors at the given index.
     */
    public String getMirrors(int index) {
        return mirrors_.get(index);
    }
    /**
     * <code>repeated string mirrors = 3;</code>
     * @param index The index of the value to return.
     * @return The bytes of the mirrors at the given index.
     */
    public ByteString
    getMirrorsBytes(int index) {
        return ByteString.copyFromUtf8(
                mirrors_.get(index));
    }
    private void setMirrors(
            int index, String value) {
        value.getClass();
        ensureMirrorsIsMutable();
        mirrors_.set(index, value);
    }
    private void addMirrors(
            String value) {
        value.getClass();
        ensureMirrorsIsMutable();
        mirrors_.add(value);
    }
    private void addAllMirrors(
            Iterable<String> values) {
        ensureMirrorsIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
                values, mirrors_);
    }
    private void clearMirrors() {
        mirrors_ = emptyProtobufList();
    }
    private void addMirrorsBytes(
            ByteString value) {
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
        ensureMirrorsIsMutable();
        mirrors_.add(value.toStringUtf8());
    }

    public static final int ISDEFAULTFLAG_FIELD_NUMBER = 4;
    private int isDefaultFlag_;
    /**
     * @return The enum numeric value on the wire for isDefaultFlag.
     */
    public int getIsDefaultFlagValue() {
        return isDefaultFlag_;
    }
    /**
     * @return The isDefaultFlag.
     */
    public DefaultState getIsDefaultFlag() {
        DefaultState result = DefaultState.forNumber(isDefaultFlag_);
        return result == null ? DefaultState.UNRECOGNIZED : result;
    }
    /**
     * @param value The enum numeric value on the wire for isDefaultFlag to set.
     */
    private void setIsDefaultFlagValue(int value) {
        isDefaultFlag_ = value;
    }
    /**
     * @param value The isDefaultFlag to set.
     */
    private void setIsDefaultFlag(DefaultState value) {
        isDefaultFlag_ = value.getNumber();

    }
    private void clearIsDefaultFlag() {

        isDefaultFlag_ = 0;
    }

    private static final class HeadersDefaultEntryHolder {
        static final MapEntryLite<
                String, String> defaultEntry =
                MapEntryLite
                        .newDefaultInstance(
                                WireFormat.FieldType.STRING,
                                "",
                                WireFormat.FieldType.STRING,
                                "");
    }
    @SuppressWarnings("serial")
    private MapFieldLite<
            String, String> headers_;
    private MapFieldLite<String, String>
    internalGetHeaders() {
        return headers_;
    }
    private MapFieldLite<String, String>
    internalGetMutableHeaders() {
        if (!headers_.isMutable()) {
            headers_ = headers_.mutableCopy();
        }
        return headers_;
    }

    public static final int HEADERS_FIELD_NUMBER = 5;
    /**
     * <shaded-prefix>map&lt;string, string&gt; headers = 5;</shaded-prefix>
     */
    public int getHeadersCount() {
        return internalGetHeaders().size();
    }
    /**
     * <shaded-prefix>map&lt;string, string&gt; headers = 5;</shaded-prefix>
     */

    public boolean containsHeaders(
            String key) {
        key.getClass();
        return internalGetHeaders().containsKey(key);
    }
    /**
     * Use {@link #getHeadersMap()} instead.
     */
    @Deprecated
    public Map<String, String> getHeaders() {
        return getHeadersMap();
    }
    /**
     * <shaded-prefix>map&lt;string, string&gt; headers = 5;</shaded-prefix>
     */

    public Map<String, String> getHeadersMap() {
        return Collections.unmodifiableMap(
                internalGetHeaders());
    }
    /**
     * <shaded-prefix>map&lt;string, string&gt; headers = 5;</shaded-prefix>
     */

    public String getHeadersOrDefault(
            String key,
            String defaultValue) {
        key.getClass();
        Map<String, String> map =
                internalGetHeaders();
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <shaded-prefix>map&lt;string, string&gt; headers = 5;</shaded-prefix>
     */

    public String getHeadersOrThrow(
            String key) {
        key.getClass();
        Map<String, String> map =
                internalGetHeaders();
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }

    private Map<String, String>
    getMutableHeadersMap() {
        return internalGetMutableHeaders();
    }

    public static final int PARTNERDNS_FIELD_NUMBER = 6;
    private Internal.ProtobufList<String> partnerDns_;
    private void ensurePartnerDnsIsMutable() {
        Internal.ProtobufList<String> tmp = partnerDns_;
        if (!tmp.isModifiable()) {
            partnerDns_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }
    /**
     * @return A list containing the partnerDns.
     */
    public List<String>
    getPartnerDnsList() {
        return partnerDns_;
    }
    /**
     * @return The count of partnerDns.
     */
    public int getPartnerDnsCount() {
        return partnerDns_.size();
    }
    /**
     * @param index The index of the element to return.
     * @return The partnerDns at the given index.
     */
    public String getPartnerDns(int index) {
        return partnerDns_.get(index);
    }
    /**
     * @param index The index of the value to return.
     * @return The bytes of the partnerDns at the given index.
     */
    public ByteString
    getPartnerDnsBytes(int index) {
        return ByteString.copyFromUtf8(
                partnerDns_.get(index));
    }
    private void setPartnerDns(
            int index, String value) {
        value.getClass();
        ensurePartnerDnsIsMutable();
        partnerDns_.set(index, value);
    }
    private void addPartnerDns(
            String value) {
        value.getClass();
        ensurePartnerDnsIsMutable();
        partnerDns_.add(value);
    }
    private void addAllPartnerDns(
            Iterable<String> values) {
        ensurePartnerDnsIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
                values, partnerDns_);
    }
    private void clearPartnerDns() {
        partnerDns_ = emptyProtobufList();
    }
    private void addPartnerDnsBytes(
            ByteString value) {
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
        ensurePartnerDnsIsMutable();
        partnerDns_.add(value.toStringUtf8());
    }

    public static ApiConfigurationProto parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ApiConfigurationProto parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ApiConfigurationProto parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ApiConfigurationProto parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ApiConfigurationProto parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ApiConfigurationProto parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ApiConfigurationProto parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ApiConfigurationProto parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ApiConfigurationProto parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static ApiConfigurationProto parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ApiConfigurationProto parseFrom(final ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static ApiConfigurationProto parseFrom(
            final ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ApiConfigurationProtoBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
    public static ApiConfigurationProtoBuilder newBuilder(ApiConfigurationProto prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }


    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ApiConfigurationProto();
            }
            case NEW_BUILDER: {
                return new ApiConfigurationProtoBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "protectedDns_",
                        "mirrors_",
                        "isDefaultFlag_",
                        "headers_",
                        HeadersDefaultEntryHolder.defaultEntry,
                        "partnerDns_",
                };
                String info =
                        "\u0000\u0005\u0000\u0000\u0001\u0006\u0005\u0001\u0003\u0000\u0001\u021a\u0003" +
                                "\u021a\u0004\f\u00052\u0006\u021a";
                return GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<ApiConfigurationProto> parser = PARSER;
                if (parser == null) {
                    synchronized (ApiConfigurationProto.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<
                                            ApiConfigurationProto>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final ApiConfigurationProto DEFAULT_INSTANCE;
    static {
        ApiConfigurationProto defaultInstance = new ApiConfigurationProto();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                ApiConfigurationProto.class, defaultInstance);
    }

    public static ApiConfigurationProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<ApiConfigurationProto> PARSER;

    public static Parser<ApiConfigurationProto> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
