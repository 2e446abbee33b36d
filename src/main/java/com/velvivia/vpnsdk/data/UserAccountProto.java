package com.velvivia.vpnsdk.data;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/** The stored VPN account of the active session (email, subscription end, account type code). */
public final class UserAccountProto extends GeneratedMessageLite<UserAccountProto, UserAccountProto.Builder> implements MessageLiteOrBuilder {
    private static final UserAccountProto DEFAULT_INSTANCE = new UserAccountProto();
    public static final int EMAIL_FIELD_NUMBER = 1;
    public static final int SUBSCRIPTIONENDEPOCH_FIELD_NUMBER = 2;
    public static final int ACCOUNTTYPE_FIELD_NUMBER = 3;
    private static volatile Parser<UserAccountProto> PARSER = null;
    private String email_ = "";
    private long subscriptionEndEpoch_;
    private int accountType_;

    static {
        GeneratedMessageLite.registerDefaultInstance(UserAccountProto.class, DEFAULT_INSTANCE);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<UserAccountProto, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(UserAccountProto.DEFAULT_INSTANCE);
        }

        public String getEmail() {
            return instance.getEmail();
        }

        public Builder setEmail(String value) {
            copyOnWrite();
            instance.email_ = java.util.Objects.requireNonNull(value);
            return this;
        }

        public long getSubscriptionEndEpoch() {
            return instance.getSubscriptionEndEpoch();
        }

        public Builder setSubscriptionEndEpoch(long value) {
            copyOnWrite();
            instance.subscriptionEndEpoch_ = value;
            return this;
        }

        public int getAccountType() {
            return instance.getAccountType();
        }

        public Builder setAccountType(int value) {
            copyOnWrite();
            instance.accountType_ = value;
            return this;
        }

        /** The account type code, set by the legacy account type migration. */
        public int getLegacyAccountType2() {
            return instance.getAccountType();
        }

        public Builder setLegacyAccountType2(int value) {
            return setAccountType(value);
        }
    }

    private UserAccountProto() {
    }

    public String getEmail() {
        return email_;
    }

    public long getSubscriptionEndEpoch() {
        return subscriptionEndEpoch_;
    }

    public int getAccountType() {
        return accountType_;
    }

    /** The account type as older versions stored it: the ordinal of the account state. */
    public AccountState getLegacyAccountType() {
        AccountState[] states = AccountState.values();
        return accountType_ >= 0 && accountType_ < states.length ? states[accountType_] : AccountState.UNKNOWN;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(UserAccountProto prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new UserAccountProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"email_", "subscriptionEndEpoch_", "accountType_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001Ȉ\u0002\u0002\u0003\u0004", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<UserAccountProto> parser = PARSER;
                if (parser == null) {
                    synchronized (UserAccountProto.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<UserAccountProto>(DEFAULT_INSTANCE);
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

    public static UserAccountProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<UserAccountProto> parser() {
        return (Parser) DEFAULT_INSTANCE.getParserForType();
    }
}
