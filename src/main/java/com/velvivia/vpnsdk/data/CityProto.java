package com.velvivia.vpnsdk.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code CityProto}
 */
public final class CityProto extends
        GeneratedMessageLite<CityProto, CityProto.CityProtoBuilder> implements
        UserCredentialsOrBuilder {
    private CityProto() {
        name_ = "";
    }

    /**
     * Builder for {@code CityProto}.
     */
    public static final class CityProtoBuilder extends
            GeneratedMessageLite.Builder<CityProto, CityProtoBuilder> implements
            UserCredentialsOrBuilder {
        // Construct using com.velvivia.vpnsdk.data.CityProto.newBuilder()
        private CityProtoBuilder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * <code>string name = 1;</code>
         * @param value The name to set.
         * @return This builder for chaining.
         */
        public CityProtoBuilder setName2(String value) {
            copyOnWrite();
            ((CityProto) instance).setName(value);
            return this;
        }

        /**
         * <code>.CountryProto country = 2;</code>
         * @param value The country to set.
         * @return This builder for chaining.
         */
        public CityProtoBuilder setCountry2(CountryProto value) {
            copyOnWrite();
            ((CityProto) instance).setCountry(value);
            return this;
        }

        /**
         * <code>double latitude = 3;</code>
         * @param value The latitude to set.
         * @return This builder for chaining.
         */
        public CityProtoBuilder setLatitude2(double value) {
            copyOnWrite();
            ((CityProto) instance).setLatitude(value);
            return this;
        }

        /**
         * <code>double longitude = 4;</code>
         * @param value The longitude to set.
         * @return This builder for chaining.
         */
        public CityProtoBuilder setLongitude2(double value) {
            copyOnWrite();
            ((CityProto) instance).setLongitude(value);
            return this;
        }

    }

    private int bitField0_;
    public static final int NAME_FIELD_NUMBER = 1;
    private String name_;
    /**
     * <code>string name = 1;</code>
     * @return The name.
     */
    public String getName() {
        return name_;
    }
    /**
     * <code>string name = 1;</code>
     * @return The bytes for name.
     */
    public ByteString
    getNameBytes() {
        return ByteString.copyFromUtf8(name_);
    }
    /**
     * <code>string name = 1;</code>
     * @param value The name to set.
     */
    private void setName(
            String value) {
        value.getClass();

        name_ = value;
    }
    /**
     * <code>string name = 1;</code>
     */
    private void clearName() {

        name_ = getDefaultInstance().getName();
    }
    /**
     * <code>string name = 1;</code>
     */
    private void setNameBytes(
            ByteString value) {
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);

        name_ = value.toStringUtf8();
    }

    public static final int COUNTRY_FIELD_NUMBER = 2;
    private CountryProto country_;
    /**
     * <code>.CountryProto country = 2;</code>
     */
    public boolean hasCountry() {
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.CountryProto country = 2;</code>
     */
    public CountryProto getCountry() {
        return country_ == null ? CountryProto.getDefaultInstance() : country_;
    }
    /**
     * <code>.CountryProto country = 2;</code>
     */
    private void setCountry(CountryProto value) {
        value.getClass();
        country_ = value;
        bitField0_ |= 0x00000001;
    }

    /**
     * <code>.CountryProto country = 2;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeCountry(CountryProto value) {
        value.getClass();
        if (country_ != null &&
                country_ != CountryProto.getDefaultInstance()) {
            country_ =
                    CountryProto.newBuilder(country_).mergeFrom(value).buildPartial();
        } else {
            country_ = value;
        }
        bitField0_ |= 0x00000001;
    }
    /**
     * <code>.CountryProto country = 2;</code>
     */
    private void clearCountry() {  country_ = null;
        bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static final int LATITUDE_FIELD_NUMBER = 3;
    private double latitude_;
    /**
     * <code>double latitude = 3;</code>
     * @return The latitude.
     */
    public double getLatitude() {
        return latitude_;
    }
    /**
     * <code>double latitude = 3;</code>
     * @param value The latitude to set.
     */
    private void setLatitude(double value) {

        latitude_ = value;
    }
    /**
     * <code>double latitude = 3;</code>
     */
    private void clearLatitude() {

        latitude_ = 0D;
    }

    public static final int LONGITUDE_FIELD_NUMBER = 4;
    private double longitude_;
    /**
     * <code>double longitude = 4;</code>
     * @return The longitude.
     */
    public double getLongitude() {
        return longitude_;
    }
    /**
     * <code>double longitude = 4;</code>
     * @param value The longitude to set.
     */
    private void setLongitude(double value) {

        longitude_ = value;
    }
    /**
     * <code>double longitude = 4;</code>
     */
    private void clearLongitude() {

        longitude_ = 0D;
    }

    public static CityProto parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static CityProto parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CityProto parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static CityProto parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CityProto parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static CityProto parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CityProto parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input);
    }
    public static CityProto parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static CityProto parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static CityProto parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static CityProto parseFrom(final ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static CityProto parseFrom(
            final ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static CityProtoBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
    public static CityProtoBuilder newBuilder(CityProto prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }


    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new CityProto();
            }
            case NEW_BUILDER: {
                return new CityProtoBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "bitField0_",
                        "name_",
                        "country_",
                        "latitude_",
                        "longitude_",
                };
                String info =
                        "\u0000\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002" +
                                "\u1009\u0000\u0003\u0000\u0004\u0000";
                return GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<CityProto> parser = PARSER;
                if (parser == null) {
                    synchronized (CityProto.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<
                                            CityProto>(DEFAULT_INSTANCE);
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


    private static final CityProto DEFAULT_INSTANCE;
    static {
        CityProto defaultInstance = new CityProto();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                CityProto.class, defaultInstance);
    }

    public static CityProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<CityProto> PARSER;

    public static Parser<CityProto> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
