package com.velvivia.vpnsdk.data;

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

public final class MaintenanceScheduleProto extends GeneratedMessageLite<MaintenanceScheduleProto, MaintenanceScheduleProto.Builder> implements MessageLiteOrBuilder
{
    public static final int ENDS_FIELD_NUMBER = 2;
    private static final MaintenanceScheduleProto DEFAULT_INSTANCE;
    private static volatile Parser<MaintenanceScheduleProto> PARSER;
    public static final int STARTS_FIELD_NUMBER = 1;
    public static final int WINDOW_FIELD_NUMBER = 3;
    private long ends_;
    private long starts_;
    private int window_;

    private MaintenanceScheduleProto()
    {
    }

    public static MaintenanceScheduleProto getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder()
    {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(MaintenanceScheduleProto prototype)
    {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Parser<MaintenanceScheduleProto> parser()
    {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static MaintenanceScheduleProto parseDelimitedFrom(InputStream input) throws IOException
    {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static MaintenanceScheduleProto parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static MaintenanceScheduleProto parseFrom(ByteString data) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static MaintenanceScheduleProto parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static MaintenanceScheduleProto parseFrom(CodedInputStream input) throws IOException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static MaintenanceScheduleProto parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static MaintenanceScheduleProto parseFrom(InputStream input) throws IOException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static MaintenanceScheduleProto parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static MaintenanceScheduleProto parseFrom(ByteBuffer data) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static MaintenanceScheduleProto parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static MaintenanceScheduleProto parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static MaintenanceScheduleProto parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    static
    {
        DEFAULT_INSTANCE = new MaintenanceScheduleProto();
        GeneratedMessageLite.registerDefaultInstance(MaintenanceScheduleProto.class, DEFAULT_INSTANCE);
    }

    private void clearEnds()
    {
        this.ends_ = 0;
    }

    private void clearStarts()
    {
        this.starts_ = 0;
    }

    private void clearWindow()
    {
        this.window_ = 0;
    }

    private void setEnds(long value)
    {
        this.ends_ = value;
    }

    private void setStarts(long value)
    {
        this.starts_ = value;
    }

    private void setWindow(int value)
    {
        this.window_ = value;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1)
    {
        switch (method)
        {
            case NEW_MUTABLE_INSTANCE:
                return new MaintenanceScheduleProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0003\0\0\u0001\u0003\u0003\0\0\0\u0001\u0002\u0002\u0002\u0003\u0004", new Object[]{"starts_", "ends_", "window_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Create the parser lazily with double-checked locking
                Parser<MaintenanceScheduleProto> parser = PARSER;
                if (parser == null)
                {
                    synchronized (MaintenanceScheduleProto.class)
                    {
                        parser = PARSER;
                        if (parser == null)
                        {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<MaintenanceScheduleProto>(DEFAULT_INSTANCE);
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

    public long getEnds()
    {
        return this.ends_;
    }

    public long getStarts()
    {
        return this.starts_;
    }

    public int getWindow()
    {
        return this.window_;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<MaintenanceScheduleProto, Builder> implements MessageLiteOrBuilder
    {
        private Builder()
        {
            super(DEFAULT_INSTANCE);
        }

        public Builder setEnds(long value)
        {
            copyOnWrite();
            instance.setEnds(value);
            return this;
        }

        public Builder setStarts(long value)
        {
            copyOnWrite();
            instance.setStarts(value);
            return this;
        }

        public Builder setWindow(int value)
        {
            copyOnWrite();
            instance.setWindow(value);
            return this;
        }
    }
}
