package com.velvivia.vpnsdk.data;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class VpnCredentialsProto extends GeneratedMessageLite<VpnCredentialsProto, VpnCredentialsProto.Builder> implements MessageLiteOrBuilder {
    private static final VpnCredentialsProto DEFAULT_INSTANCE = new VpnCredentialsProto();
    public static final int PASS_FIELD_NUMBER = 2;
    private static volatile Parser<VpnCredentialsProto> PARSER = null;
    public static final int USERNAME_FIELD_NUMBER = 1;
    private String pass_ = "";
    private String username_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(VpnCredentialsProto.class, DEFAULT_INSTANCE);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<VpnCredentialsProto, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(VpnCredentialsProto.DEFAULT_INSTANCE);
        }

        public Builder setUsername3(String value) {
            copyOnWrite();
            ((VpnCredentialsProto) this.instance).setUsername(value);
            return this;
        }

        public Builder setPass2(String value) {
            copyOnWrite();
            ((VpnCredentialsProto) this.instance).setPass(value);
            return this;
        }

        public String getUsername() {
            return ((VpnCredentialsProto) this.instance).getUsername();
        }

        public Builder setUsername(String value) {
            return setUsername3(value);
        }

        public String getPass() {
            return ((VpnCredentialsProto) this.instance).getPass();
        }

        public Builder setPass(String value) {
            return setPass2(value);
        }
    }

    private VpnCredentialsProto() {
    }

    static /* synthetic */ void access$200(VpnCredentialsProto instance) {
        instance.clearUsername();
    }

    private void clearUsername() {
        this.username_ = getDefaultInstance().getUsername();
    }

    private void setUsername(String value) {
        if (value != null) {
            this.username_ = value;
            return;
        }
        throw new NullPointerException();
    }

    static /* synthetic */ void access$300(VpnCredentialsProto instance, ByteString value) {
        instance.setUsernameBytes(value);
    }

    private void setUsernameBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.username_ = value.toStringUtf8();
    }

    static /* synthetic */ void access$500(VpnCredentialsProto instance) {
        instance.clearPass();
    }

    private void clearPass() {
        this.pass_ = getDefaultInstance().getPass();
    }

    private void setPass(String value) {
        if (value != null) {
            this.pass_ = value;
            return;
        }
        throw new NullPointerException();
    }

    static /* synthetic */ void access$600(VpnCredentialsProto instance, ByteString value) {
        instance.setPassBytes(value);
    }

    private void setPassBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.pass_ = value.toStringUtf8();
    }

    public String getUsername() {
        return this.username_;
    }

    public ByteString getUsernameBytes() {
        return ByteString.copyFromUtf8(this.username_);
    }

    public String getPass() {
        return this.pass_;
    }

    public ByteString getPassBytes() {
        return ByteString.copyFromUtf8(this.pass_);
    }

    public static VpnCredentialsProto parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static VpnCredentialsProto parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static VpnCredentialsProto parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static VpnCredentialsProto parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static VpnCredentialsProto parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static VpnCredentialsProto parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static VpnCredentialsProto parseFrom(InputStream input) throws IOException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static VpnCredentialsProto parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static VpnCredentialsProto parseDelimitedFrom(InputStream input) throws IOException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static VpnCredentialsProto parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static VpnCredentialsProto parseFrom(CodedInputStream input) throws IOException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static VpnCredentialsProto parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (VpnCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(VpnCredentialsProto prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        Object[] objects;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new VpnCredentialsProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                objects = new Object[]{"username_", "pass_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<VpnCredentialsProto> parser = PARSER;
                if (parser == null) {
                    synchronized (VpnCredentialsProto.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<VpnCredentialsProto>(DEFAULT_INSTANCE);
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

    public static VpnCredentialsProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<VpnCredentialsProto> parser() {
        return (Parser) DEFAULT_INSTANCE.getParserForType();
    }
}
