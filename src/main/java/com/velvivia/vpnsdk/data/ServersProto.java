package com.velvivia.vpnsdk.data;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** The VPN SDK's stored server list: the servers, and the cities and countries they are in. */
public final class ServersProto extends GeneratedMessageLite<ServersProto, ServersProto.Builder> implements MessageLiteOrBuilder {
    private static final ServersProto DEFAULT_INSTANCE = new ServersProto();
    public static final int SERVERS_FIELD_NUMBER = 1;
    public static final int CITIES_FIELD_NUMBER = 2;
    public static final int COUNTRIES_FIELD_NUMBER = 3;
    private static volatile Parser<ServersProto> PARSER = null;
    private Internal.ProtobufList<ServerProto> servers_ = emptyProtobufList();
    private Internal.ProtobufList<CityProto> cities_ = emptyProtobufList();
    private Internal.ProtobufList<CountryProto> countries_ = emptyProtobufList();

    static {
        GeneratedMessageLite.registerDefaultInstance(ServersProto.class, DEFAULT_INSTANCE);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ServersProto, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(ServersProto.DEFAULT_INSTANCE);
        }

        public Builder addAllServers(Iterable<? extends ServerProto> values) {
            copyOnWrite();
            instance.ensureServers();
            addAll(values, instance.servers_);
            return this;
        }

        public Builder addAllCities(Iterable<? extends CityProto> values) {
            copyOnWrite();
            instance.ensureCities();
            addAll(values, instance.cities_);
            return this;
        }

        public Builder addAllCountries(Iterable<? extends CountryProto> values) {
            copyOnWrite();
            instance.ensureCountries();
            addAll(values, instance.countries_);
            return this;
        }
    }

    private ServersProto() {
    }

    private void ensureServers() {
        if (!servers_.isModifiable()) {
            servers_ = GeneratedMessageLite.mutableCopy(servers_);
        }
    }

    private void ensureCities() {
        if (!cities_.isModifiable()) {
            cities_ = GeneratedMessageLite.mutableCopy(cities_);
        }
    }

    private void ensureCountries() {
        if (!countries_.isModifiable()) {
            countries_ = GeneratedMessageLite.mutableCopy(countries_);
        }
    }

    public List<ServerProto> getServersList() {
        return servers_;
    }

    public List<CityProto> getCitiesList() {
        return cities_;
    }

    public List<CountryProto> getCountriesList() {
        return countries_;
    }

    public static ServersProto parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ServersProto parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ServersProto();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"servers_", ServerProto.class, "cities_", CityProto.class,
                        "countries_", CountryProto.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0003\u0000\u0001\u001b\u0002\u001b\u0003\u001b", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ServersProto> parser = PARSER;
                if (parser == null) {
                    synchronized (ServersProto.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<ServersProto>(DEFAULT_INSTANCE);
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

    public static ServersProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ServersProto> parser() {
        return (Parser) DEFAULT_INSTANCE.getParserForType();
    }
}
