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

public final class ActiveUserSessionProto extends GeneratedMessageLite<ActiveUserSessionProto, ActiveUserSessionProto.Builder> implements MessageLiteOrBuilder {
    public static final int ACCESSTOKEN_FIELD_NUMBER = 3;
    private static final ActiveUserSessionProto DEFAULT_INSTANCE;
    public static final int ENGAGEMENTID_FIELD_NUMBER = 7;
    public static final int EXPIRES_FIELD_NUMBER = 2;
    private static volatile Parser<ActiveUserSessionProto> PARSER = null;
    public static final int REFRESHTOKEN_FIELD_NUMBER = 1;
    public static final int TOKEAUTHMODE_FIELD_NUMBER = 8;
    public static final int TOKENCREATIONDATE_FIELD_NUMBER = 9;
    public static final int USERACCOUNT_FIELD_NUMBER = 4;
    public static final int VPNCREDENTIALS_FIELD_NUMBER = 5;
    private String accessToken_;
    private int bitField0_;
    private String engagementId_;
    private long expires_;
    private Object optionalVpnCredentials_;
    private int optionalVpnCredentialsCase_;
    private String refreshToken_;
    private boolean tokeAuthMode_;
    private long tokenCreationDate_;
    private UserAccountProto userAccount_;

    public static final class Builder extends GeneratedMessageLite.Builder<ActiveUserSessionProto, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(ActiveUserSessionProto.DEFAULT_INSTANCE);
        }

        public Builder setAccessToken(String value) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setAccessToken(value);
            return this;
        }

        public Builder setEngagementId(String value) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setEngagementId(value);
            return this;
        }

        public Builder setExpires(long value) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setExpires(value);
            return this;
        }

        public Builder setRefreshToken(String value) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setRefreshToken(value);
            return this;
        }

        public Builder setTokeAuthMode(boolean value) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setTokeAuthMode(value);
            return this;
        }

        public Builder setTokenCreationDate(long value) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setTokenCreationDate(value);
            return this;
        }

        public Builder setUserAccount(UserAccountProto.Builder builderForValue) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setUserAccount(builderForValue.build());
            return this;
        }

        public Builder setUserAccount(UserAccountProto value) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setUserAccount(value);
            return this;
        }

        /** The stored account, as the legacy account type migration replaces it. */
        public UserAccountProto getUserAccount2() {
            return getUserAccount();
        }

        public Builder setUserAccount2(UserAccountProto value) {
            return setUserAccount(value);
        }

        public Builder setVpnCredentials(VpnCredentialsProto.Builder builderForValue) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setVpnCredentials(builderForValue.build());
            return this;
        }

        public Builder setVpnCredentials(VpnCredentialsProto value) {
            copyOnWrite();
            ((ActiveUserSessionProto) this.instance).setVpnCredentials(value);
            return this;
        }

        public String getAccessToken() {
            return ((ActiveUserSessionProto) this.instance).getAccessToken();
        }

        public String getEngagementId() {
            return ((ActiveUserSessionProto) this.instance).getEngagementId();
        }

        public long getExpires() {
            return ((ActiveUserSessionProto) this.instance).getExpires();
        }

        public String getRefreshToken() {
            return ((ActiveUserSessionProto) this.instance).getRefreshToken();
        }

        public boolean getTokeAuthMode() {
            return ((ActiveUserSessionProto) this.instance).getTokeAuthMode();
        }

        public long getTokenCreationDate() {
            return ((ActiveUserSessionProto) this.instance).getTokenCreationDate();
        }

        public UserAccountProto getUserAccount() {
            return ((ActiveUserSessionProto) this.instance).getUserAccount();
        }

        public VpnCredentialsProto getVpnCredentials() {
            return ((ActiveUserSessionProto) this.instance).getVpnCredentials();
        }
    }

    public enum OptionalVpnCredentialsCase {
        VPNCREDENTIALS(5),
        OPTIONALVPNCREDENTIALS_NOT_SET(0);
        
        private final int number;

        private OptionalVpnCredentialsCase(int value) {
            this.number = value;
        }

        public static OptionalVpnCredentialsCase forNumber(int value) {
            if (value == 0) {
                return OPTIONALVPNCREDENTIALS_NOT_SET;
            }
            if (value != 5) {
                return null;
            }
            return VPNCREDENTIALS;
        }
    }

    static {
        ActiveUserSessionProto activeUserSessionProto = new ActiveUserSessionProto();
        DEFAULT_INSTANCE = activeUserSessionProto;
        GeneratedMessageLite.registerDefaultInstance(ActiveUserSessionProto.class, activeUserSessionProto);
    }

    private ActiveUserSessionProto() {
        this.optionalVpnCredentialsCase_ = 0;
        this.refreshToken_ = "";
        this.accessToken_ = "";
        this.engagementId_ = "";
    }

    private void clearAccessToken() {
        this.accessToken_ = getDefaultInstance().getAccessToken();
    }

    private void clearEngagementId() {
        this.engagementId_ = getDefaultInstance().getEngagementId();
    }

    private void clearExpires() {
        this.expires_ = 0;
    }

    private void clearOptionalVpnCredentials() {
        this.optionalVpnCredentialsCase_ = 0;
        this.optionalVpnCredentials_ = null;
    }

    private void clearRefreshToken() {
        this.refreshToken_ = getDefaultInstance().getRefreshToken();
    }

    private void clearTokeAuthMode() {
        this.tokeAuthMode_ = false;
    }

    private void clearTokenCreationDate() {
        this.tokenCreationDate_ = 0;
    }

    private void clearUserAccount() {
        this.userAccount_ = null;
        this.bitField0_ &= -2;
    }

    private void clearVpnCredentials() {
        if (this.optionalVpnCredentialsCase_ == 5) {
            this.optionalVpnCredentialsCase_ = 0;
            this.optionalVpnCredentials_ = null;
        }
    }

    public static ActiveUserSessionProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void mergeUserAccount(UserAccountProto value) {
        value.getClass();
        UserAccountProto userAccountProto = this.userAccount_;
        if (userAccountProto == null || userAccountProto == UserAccountProto.getDefaultInstance()) {
            this.userAccount_ = value;
        } else {
            this.userAccount_ = UserAccountProto.newBuilder(this.userAccount_).mergeFrom(value).buildPartial();
        }
        this.bitField0_ |= 1;
    }

    private void mergeVpnCredentials(VpnCredentialsProto value) {
        value.getClass();
        if (this.optionalVpnCredentialsCase_ != 5 || this.optionalVpnCredentials_ == VpnCredentialsProto.getDefaultInstance()) {
            this.optionalVpnCredentials_ = value;
        } else {
            this.optionalVpnCredentials_ = VpnCredentialsProto.newBuilder((VpnCredentialsProto) this.optionalVpnCredentials_).mergeFrom(value).buildPartial();
        }
        this.optionalVpnCredentialsCase_ = 5;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ActiveUserSessionProto prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static ActiveUserSessionProto parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveUserSessionProto parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveUserSessionProto parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveUserSessionProto parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveUserSessionProto parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveUserSessionProto parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveUserSessionProto parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveUserSessionProto parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveUserSessionProto parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveUserSessionProto parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveUserSessionProto parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveUserSessionProto parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<ActiveUserSessionProto> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setAccessToken(String value) {
        value.getClass();
        this.accessToken_ = value;
    }

    private void setAccessTokenBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.accessToken_ = value.toStringUtf8();
    }

    private void setEngagementId(String value) {
        value.getClass();
        this.engagementId_ = value;
    }

    private void setEngagementIdBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.engagementId_ = value.toStringUtf8();
    }

    private void setExpires(long value) {
        this.expires_ = value;
    }

    private void setRefreshToken(String value) {
        value.getClass();
        this.refreshToken_ = value;
    }

    private void setRefreshTokenBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.refreshToken_ = value.toStringUtf8();
    }

    private void setTokeAuthMode(boolean value) {
        this.tokeAuthMode_ = value;
    }

    private void setTokenCreationDate(long value) {
        this.tokenCreationDate_ = value;
    }

    private void setUserAccount(UserAccountProto value) {
        value.getClass();
        this.userAccount_ = value;
        this.bitField0_ |= 1;
    }

    private void setVpnCredentials(VpnCredentialsProto value) {
        value.getClass();
        this.optionalVpnCredentials_ = value;
        this.optionalVpnCredentialsCase_ = 5;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg1, Object arg2) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ActiveUserSessionProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\b\u0001\u0001\u0001\t\b\u0000\u0000\u0000\u0001\u0208\u0002\u0002\u0003\u0208\u0004\u1009\u0000\u0005<\u0000\u0007\u0208\b\u0007\t\u0002", new Object[]{"optionalVpnCredentials_", "optionalVpnCredentialsCase_", "bitField0_", "refreshToken_", "expires_", "accessToken_", "userAccount_", VpnCredentialsProto.class, "engagementId_", "tokeAuthMode_", "tokenCreationDate_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ActiveUserSessionProto> tmpPARSER = PARSER;
                if (tmpPARSER == null) {
                    synchronized (ActiveUserSessionProto.class) {
                        tmpPARSER = PARSER;
                        if (tmpPARSER == null) {
                            tmpPARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = tmpPARSER;
                        }
                    }
                }
                return tmpPARSER;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public String getAccessToken() {
        return this.accessToken_;
    }

    public ByteString getAccessTokenBytes() {
        return ByteString.copyFromUtf8(this.accessToken_);
    }

    public String getEngagementId() {
        return this.engagementId_;
    }

    public ByteString getEngagementIdBytes() {
        return ByteString.copyFromUtf8(this.engagementId_);
    }

    public long getExpires() {
        return this.expires_;
    }

    public OptionalVpnCredentialsCase getOptionalVpnCredentialsCase() {
        return OptionalVpnCredentialsCase.forNumber(this.optionalVpnCredentialsCase_);
    }

    public String getRefreshToken() {
        return this.refreshToken_;
    }

    public ByteString getRefreshTokenBytes() {
        return ByteString.copyFromUtf8(this.refreshToken_);
    }

    public boolean getTokeAuthMode() {
        return this.tokeAuthMode_;
    }

    public long getTokenCreationDate() {
        return this.tokenCreationDate_;
    }

    public UserAccountProto getUserAccount() {
        UserAccountProto userAccountProto = this.userAccount_;
        return userAccountProto == null ? UserAccountProto.getDefaultInstance() : userAccountProto;
    }

    public VpnCredentialsProto getVpnCredentials() {
        return this.optionalVpnCredentialsCase_ == 5 ? (VpnCredentialsProto) this.optionalVpnCredentials_ : VpnCredentialsProto.getDefaultInstance();
    }

    public boolean hasUserAccount() {
        return (this.bitField0_ & 1) != 0;
    }

    public boolean hasVpnCredentials() {
        return this.optionalVpnCredentialsCase_ == 5;
    }
}
