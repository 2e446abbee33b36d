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

public final class UserCredentialsProto extends GeneratedMessageLite<UserCredentialsProto, UserCredentialsProto.Builder> implements MessageLiteOrBuilder {
    private static final UserCredentialsProto DEFAULT_INSTANCE = new UserCredentialsProto();
    public static final int PASSWORD_FIELD_NUMBER = 2;
    private static volatile Parser<UserCredentialsProto> PARSER = null;
    public static final int USERNAME_FIELD_NUMBER = 1;
    private String password_ = "";
    private String username_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(UserCredentialsProto.class, DEFAULT_INSTANCE);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<UserCredentialsProto, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(UserCredentialsProto.DEFAULT_INSTANCE);
        }

        public Builder setUsername2(String value) {
            copyOnWrite();
            ((UserCredentialsProto) this.instance).setUsername(value);
            return this;
        }

        public Builder setPassword2(String value) {
            copyOnWrite();
            ((UserCredentialsProto) this.instance).setPassword(value);
            return this;
        }
    }

    private UserCredentialsProto() {
    }

    static /* synthetic */ void access$200(UserCredentialsProto instance) {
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

    static /* synthetic */ void access$300(UserCredentialsProto instance, ByteString value) {
        instance.setUsernameBytes(value);
    }

    private void setUsernameBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.username_ = value.toStringUtf8();
    }

    static /* synthetic */ void access$500(UserCredentialsProto instance) {
        instance.clearPassword();
    }

    private void clearPassword() {
        this.password_ = getDefaultInstance().getPassword();
    }

    private void setPassword(String value) {
        if (value != null) {
            this.password_ = value;
            return;
        }
        throw new NullPointerException();
    }

    static /* synthetic */ void access$600(UserCredentialsProto instance, ByteString value) {
        instance.setPasswordBytes(value);
    }

    private void setPasswordBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.password_ = value.toStringUtf8();
    }

    public String getUsername() {
        return this.username_;
    }

    public ByteString getUsernameBytes() {
        return ByteString.copyFromUtf8(this.username_);
    }

    public String getPassword() {
        return this.password_;
    }

    public ByteString getPasswordBytes() {
        return ByteString.copyFromUtf8(this.password_);
    }

    public static UserCredentialsProto parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static UserCredentialsProto parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static UserCredentialsProto parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static UserCredentialsProto parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static UserCredentialsProto parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static UserCredentialsProto parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static UserCredentialsProto parseFrom(InputStream input) throws IOException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static UserCredentialsProto parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static UserCredentialsProto parseDelimitedFrom(InputStream input) throws IOException {
        return (UserCredentialsProto) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static UserCredentialsProto parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (UserCredentialsProto) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static UserCredentialsProto parseFrom(CodedInputStream input) throws IOException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static UserCredentialsProto parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (UserCredentialsProto) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(UserCredentialsProto prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        Object[] objects;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new UserCredentialsProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                objects = new Object[]{"username_", "password_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<UserCredentialsProto> parser = PARSER;
                if (parser == null) {
                    synchronized (UserCredentialsProto.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<UserCredentialsProto>(DEFAULT_INSTANCE);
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

    public static UserCredentialsProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<UserCredentialsProto> parser() {
        return (Parser) DEFAULT_INSTANCE.getParserForType();
    }
}
