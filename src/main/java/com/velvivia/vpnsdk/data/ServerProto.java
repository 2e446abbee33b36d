package com.velvivia.vpnsdk.data;

import com.google.protobuf.AbstractMessageLite;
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
 * A class representing a server proto.
 */
public final class ServerProto extends GeneratedMessageLite<ServerProto, ServerProto.Builder>
    implements CredentialsOrBuilder {
  private ServerProto() {
  }
  private int bitField0_;
  public static final int NAME_FIELD_NUMBER = 1;
  private String name_ = "";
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
  @SuppressWarnings("InlineMeSuggester")
  private void setName(String value) {
    value.getClass();
    name_ = value;
  }
  /**
   * <code>string name = 1;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void clearName() {
    name_ = getDefaultInstance().getName();
  }
  /**
   * <code>string name = 1;</code>
   * @param value The bytes for name to set.
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setNameBytes(
      ByteString value) {
    AbstractMessageLite.checkByteStringIsUtf8(value);
    name_ = value.toStringUtf8();
  }

  public static final int CITY_FIELD_NUMBER = 2;
  private CityProto city_;
  /**
   * <code>CityProto city = 2;</code>
   */
  public boolean hasCity() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>CityProto city = 2;</code>
   * @return The city.
   */
  public com.velvivia.vpnsdk.data.CityProto getCity() {
    return city_ == null ? com.velvivia.vpnsdk.data.CityProto.getDefaultInstance() : city_;
  }
  /**
   * <code>CityProto city = 2;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setCity(com.velvivia.vpnsdk.data.CityProto value) {
    value.getClass();
    city_ = value;
    bitField0_ |= 0x00000001;
    }
  /**
   * <code>CityProto city = 2;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void clearCity() {
    city_ = null;
    bitField0_ = (bitField0_ & ~0x00000001);
  }
  /**
   * <code>CityProto city = 2;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void mergeCity(com.velvivia.vpnsdk.data.CityProto value) {
    value.getClass();
    if (city_ != null &&
        city_ != com.velvivia.vpnsdk.data.CityProto.getDefaultInstance()) {
      city_ =
        com.velvivia.vpnsdk.data.CityProto.newBuilder(city_).mergeFrom(value).buildPartial();
    } else {
      city_ = value;
    }
    bitField0_ |= 0x00000001;
  }

  public static final int IP_FIELD_NUMBER = 3;
  private String ip_ = "";
  /**
   * <code>string ip = 3;</code>
   * @return The ip.
   */
  public String getIp() {
    return ip_;
  }
  /**
   * <code>string ip = 3;</code>
   * @return The bytes for ip.
   */
  public ByteString
      getIpBytes() {
    return ByteString.copyFromUtf8(ip_);
  }
  /**
   * <code>string ip = 3;</code>
   * @param value The ip to set.
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setIp(String value) {
    value.getClass();
    ip_ = value;
  }
  /**
   * <code>string ip = 3;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void clearIp() {
    ip_ = getDefaultInstance().getIp();
  }
  /**
   * <code>string ip = 3;</code>
   * @param value The bytes for ip to set.
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setIpBytes(
      ByteString value) {
    AbstractMessageLite.checkByteStringIsUtf8(value);
    ip_ = value.toStringUtf8();
  }

  public static final int CAPACITY_FIELD_NUMBER = 4;
  private int capacity_;
  /**
   * <code>int32 capacity = 4;</code>
   * @return The capacity.
   */
  public int getCapacity() {
    return capacity_;
  }
  /**
   * <code>int32 capacity = 4;</code>
   * @param value The capacity to set.
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setCapacity(int value) {
    
    capacity_ = value;
  }
  /**
   * <code>int32 capacity = 4;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void clearCapacity() {
    
    capacity_ = 0;
  }

  public static final int SUPPORTSWIREGUARD_FIELD_NUMBER = 5;
  private boolean supportsWireGuard_;
  /**
   * <code>bool supportsWireGuard = 5;</code>
   * @return The supportsWireGuard.
   */
  public boolean getSupportsWireGuard() {
    return supportsWireGuard_;
  }
  /**
   * <code>bool supportsWireGuard = 5;</code>
   * @param value The supportsWireGuard to set.
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setSupportsWireGuard(boolean value) {
    
    supportsWireGuard_ = value;
  }
  /**
   * <code>bool supportsWireGuard = 5;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void clearSupportsWireGuard() {
    
    supportsWireGuard_ = false;
  }

  public static final int SUPPORTSOPENVPN_FIELD_NUMBER = 6;
  private boolean supportsOpenVpn_;
  /**
   * <code>bool supportsOpenVpn = 6;</code>
   * @return The supportsOpenVpn.
   */
  public boolean getSupportsOpenVpn() {
    return supportsOpenVpn_;
  }
  /**
   * <code>bool supportsOpenVpn = 6;</code>
   * @param value The supportsOpenVpn to set.
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setSupportsOpenVpn(boolean value) {
    
    supportsOpenVpn_ = value;
  }
  /**
   * <code>bool supportsOpenVpn = 6;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void clearSupportsOpenVpn() {
    
    supportsOpenVpn_ = false;
  }

  public static final int SUPPORTSIKEV2_FIELD_NUMBER = 7;
  private boolean supportsIkev2_;
  /**
   * <code>bool supportsIkev2 = 7;</code>
   * @return The supportsIkev2.
   */
  public boolean getSupportsIkev2() {
    return supportsIkev2_;
  }
  /**
   * <code>bool supportsIkev2 = 7;</code>
   * @param value The supportsIkev2 to set.
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setSupportsIkev2(boolean value) {
    
    supportsIkev2_ = value;
  }
  /**
   * <code>bool supportsIkev2 = 7;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void clearSupportsIkev2() {
    
    supportsIkev2_ = false;
  }

  public static final int MAINTENANCESCHEDULE_FIELD_NUMBER = 8;
  private MaintenanceScheduleProto maintenanceSchedule_;
  /**
   * <code>MaintenanceScheduleProto maintenanceSchedule = 8;</code>
   * @return Whether the maintenanceSchedule field is set.
   */
  public boolean hasMaintenanceSchedule() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>MaintenanceScheduleProto maintenanceSchedule = 8;</code>
   * @return The maintenanceSchedule.
   */
  public MaintenanceScheduleProto getMaintenanceSchedule() {
    return maintenanceSchedule_ == null ? MaintenanceScheduleProto.getDefaultInstance() : maintenanceSchedule_;
  }
  /**
   * <code>MaintenanceScheduleProto maintenanceSchedule = 8;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void setMaintenanceSchedule(MaintenanceScheduleProto value) {
    value.getClass();
    maintenanceSchedule_ = value;
    bitField0_ |= 0x00000002;
    }
  /**
   * <code>MaintenanceScheduleProto maintenanceSchedule = 8;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void clearMaintenanceSchedule() {
    maintenanceSchedule_ = null;
    bitField0_ = (bitField0_ & ~0x00000002);
  }
  /**
   * <code>MaintenanceScheduleProto maintenanceSchedule = 8;</code>
   */
  @SuppressWarnings("InlineMeSuggester")
  private void mergeMaintenanceSchedule(MaintenanceScheduleProto value) {
    value.getClass();
    if (maintenanceSchedule_ != null &&
        maintenanceSchedule_ != MaintenanceScheduleProto.getDefaultInstance()) {
      maintenanceSchedule_ =
        MaintenanceScheduleProto.newBuilder(maintenanceSchedule_).mergeFrom(value).buildPartial();
    } else {
      maintenanceSchedule_ = value;
    }
    bitField0_ |= 0x00000002;
  }

  public static ServerProto parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ServerProto parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ServerProto parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ServerProto parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ServerProto parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static ServerProto parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ServerProto parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ServerProto parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ServerProto parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ServerProto parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ServerProto parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static ServerProto parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ServerProto prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Builder for {@link ServerProto}.
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
          ServerProto, Builder>
      implements CredentialsOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    public Builder setName(String value) {
      copyOnWrite();
      instance.setName(value);
      return this;
    }
    public Builder setCity(com.velvivia.vpnsdk.data.CityProto value) {
      copyOnWrite();
      instance.setCity(value);
      return this;
    }
    public Builder setIp(String value) {
      copyOnWrite();
      instance.setIp(value);
      return this;
    }
    public Builder setCapacity(int value) {
      copyOnWrite();
      instance.setCapacity(value);
      return this;
    }
    public Builder setSupportsWireGuard(boolean value) {
      copyOnWrite();
      instance.setSupportsWireGuard(value);
      return this;
    }
    public Builder setSupportsOpenVpn(boolean value) {
      copyOnWrite();
      instance.setSupportsOpenVpn(value);
      return this;
    }
    public Builder setSupportsIkev2(boolean value) {
      copyOnWrite();
      instance.setSupportsIkev2(value);
      return this;
    }
    public Builder setMaintenanceSchedule(
        MaintenanceScheduleProto.Builder builderForValue) {
      copyOnWrite();
      instance.setMaintenanceSchedule(builderForValue.build());
      return this;
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ServerProto();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "bitField0_",
            "name_",
            "city_",
            "ip_",
            "capacity_",
            "supportsWireGuard_",
            "supportsOpenVpn_",
            "supportsIkev2_",
            "maintenanceSchedule_",
          };
          String info =
              "\u0000\b\u0000\u0001\u0001\b\b\u0000\u0000\u0000\u0001\u0208\u0002\u1009\u0000\u0003" +
              "\u0208\u0004\u0004\u0005\u0007\u0006\u0007\u0007\u0007\b\u1009\u0001";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<ServerProto> parser = PARSER;
        if (parser == null) {
          synchronized (ServerProto.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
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


  private static final ServerProto DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ServerProto();
    GeneratedMessageLite.registerDefaultInstance(
      ServerProto.class, DEFAULT_INSTANCE);
  }

  public static ServerProto getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<ServerProto> PARSER;

  public static Parser<ServerProto> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
