package com.velvivia.vpnsdk.data;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class DeviceUniqueIdProto extends GeneratedMessageLite<DeviceUniqueIdProto, DeviceUniqueIdProto.Builder> implements MessageLiteOrBuilder
{
    private static final DeviceUniqueIdProto DEFAULT_INSTANCE;
    private static volatile Parser<DeviceUniqueIdProto> PARSER;
    public static final int UNIQUEID_FIELD_NUMBER = 1;
    private String uniqueId_;

    private DeviceUniqueIdProto()
    {
        this.uniqueId_ = "";
    }

    public static DeviceUniqueIdProto getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder()
    {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(DeviceUniqueIdProto prototype)
    {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Parser<DeviceUniqueIdProto> parser()
    {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static DeviceUniqueIdProto parseDelimitedFrom(InputStream input) throws IOException
    {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static DeviceUniqueIdProto parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static DeviceUniqueIdProto parseFrom(ByteString data) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DeviceUniqueIdProto parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static DeviceUniqueIdProto parseFrom(CodedInputStream input) throws IOException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static DeviceUniqueIdProto parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static DeviceUniqueIdProto parseFrom(InputStream input) throws IOException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static DeviceUniqueIdProto parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static DeviceUniqueIdProto parseFrom(ByteBuffer data) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DeviceUniqueIdProto parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static DeviceUniqueIdProto parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DeviceUniqueIdProto parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    static
    {
        DEFAULT_INSTANCE = new DeviceUniqueIdProto();
        GeneratedMessageLite.registerDefaultInstance(DeviceUniqueIdProto.class, DEFAULT_INSTANCE);
    }

    private void clearUniqueId()
    {
        this.uniqueId_ = getDefaultInstance().getUniqueId();
    }

    private void setUniqueId(String value)
    {
        value.getClass();
        this.uniqueId_ = value;
    }

    private void setUniqueIdBytes(ByteString value)
    {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.uniqueId_ = value.toStringUtf8();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1)
    {
        switch (method)
        {
            case NEW_MUTABLE_INSTANCE:
                return new DeviceUniqueIdProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0001\0\0\u0001\u0001\u0001\0\0\0\u0001\u0208", new Object[]{"uniqueId_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Create the parser lazily with double-checked locking
                Parser<DeviceUniqueIdProto> parser = PARSER;
                if (parser == null)
                {
                    synchronized (DeviceUniqueIdProto.class)
                    {
                        parser = PARSER;
                        if (parser == null)
                        {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<DeviceUniqueIdProto>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public String getUniqueId()
    {
        return this.uniqueId_;
    }

    public ByteString getUniqueIdBytes()
    {
        return ByteString.copyFromUtf8(this.uniqueId_);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<DeviceUniqueIdProto, Builder> implements MessageLiteOrBuilder
    {
        private Builder()
        {
            super(DEFAULT_INSTANCE);
        }

        public Builder setUniqueId(String value)
        {
            copyOnWrite();
            instance.setUniqueId(value);
            return this;
        }
    }
}
