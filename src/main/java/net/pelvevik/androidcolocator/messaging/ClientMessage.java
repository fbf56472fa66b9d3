/*
 * Defines the main message a client sends. It holds five repeated lists of readings and aliases, a
 * marker, capability and battery sub-messages, a client key, a device id in bytes, and two
 * unsigned 64-bit timestamps. The constructor sends each list through immutableCopyOf and stores
 * the other fields directly, and the nested Builder feeds that same constructor from build().
 * Equality and hashCode cover all twelve fields in declaration order, with the hash cached after
 * its first nonzero computation. The Builder's copy constructor sends lists through copyOf, and
 * its list setters send them through checkForNulls.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import okio.ByteString;

public final class ClientMessage extends Message {

  /**
   * These defaults are not substituted by the constructor. Unset single-value fields stay null,
   * and the lists are whatever immutableCopyOf returns.
   */
  public static final String DEFAULT_CLIENTKEY = "";
  public static final List<LocationMessage> DEFAULT_LOCATIONMESSAGE = Collections.emptyList();
  public static final List<Bluetooth> DEFAULT_BLUETOOTHMESSAGE = Collections.emptyList();
  public static final List<IBeacon> DEFAULT_IBEACONMESSAGE = Collections.emptyList();
  public static final List<WifiMessage> DEFAULT_WIFIMESSAGE = Collections.emptyList();
  public static final List<AliasMessage> DEFAULT_ALIAS = Collections.emptyList();
  public static final ByteString DEFAULT_DEVICEID = ByteString.EMPTY;
  public static final Long DEFAULT_RECEIVEDTIMESTAMP = 0L;
  public static final Long DEFAULT_SENTTIME = 0L;

  /**
   * Repeated fields must name messageType because the element type of a List is lost at runtime.
   */
  @ProtoField(
	  tag = 1,
	  label = Label.REPEATED,
	  messageType = LocationMessage.class
  )
  public final List<LocationMessage> locationMessage;

  @ProtoField(
	  tag = 2,
	  label = Label.REPEATED,
	  messageType = Bluetooth.class
  )
  public final List<Bluetooth> bluetoothMessage;

  @ProtoField(
	  tag = 3,
	  label = Label.REPEATED,
	  messageType = IBeacon.class
  )
  public final List<IBeacon> ibeaconMessage;

  @ProtoField(
	  tag = 4,
	  label = Label.REPEATED,
	  messageType = WifiMessage.class
  )
  public final List<WifiMessage> wifiMessage;

  /**
   * The marker is a single embedded message with no label, so it is optional and may be null.
   */
  @ProtoField(
	  tag = 5
  )
  public final MarkerMessage marker;

  @ProtoField(
	  tag = 6,
	  label = Label.REPEATED,
	  messageType = AliasMessage.class
  )
  public final List<AliasMessage> alias;

  @ProtoField(
	  tag = 7
  )
  public final Capability capability;

  @ProtoField(
	  tag = 8
  )
  public final Battery battery;

  /**
   * The key is encoded as a protobuf string. A null key and the empty default are different values
   * for equals.
   */
  @ProtoField(
	  tag = 9,
	  type = Datatype.STRING
  )
  public final String clientKey;

  /**
   * The device id is kept as raw bytes in an okio ByteString rather than as text.
   */
  @ProtoField(
	  tag = 10,
	  type = Datatype.BYTES
  )
  public final ByteString deviceId;

  /**
   * Both timestamps are unsigned 64-bit on the wire, but their units are not defined anywhere in
   * this class.
   */
  @ProtoField(
	  tag = 11,
	  type = Datatype.UINT64
  )
  public final Long receivedTimestamp;

  @ProtoField(
	  tag = 12,
	  type = Datatype.UINT64
  )
  public final Long sentTime;

  /**
   * Only the five list parameters are passed through immutableCopyOf. The sub-messages, key, id
   * and timestamps are stored as the same references that were passed in.
   */
  public ClientMessage(List<LocationMessage> locationMessage, List<Bluetooth> bluetoothMessage, List<IBeacon> ibeaconMessage, List<WifiMessage> wifiMessage, MarkerMessage marker, List<AliasMessage> alias, Capability capability, Battery battery, String clientKey, ByteString deviceId, Long receivedTimestamp, Long sentTime) {
	this.locationMessage = immutableCopyOf(locationMessage);
	this.bluetoothMessage = immutableCopyOf(bluetoothMessage);
	this.ibeaconMessage = immutableCopyOf(ibeaconMessage);
	this.wifiMessage = immutableCopyOf(wifiMessage);
	this.marker = marker;
	this.alias = immutableCopyOf(alias);
	this.capability = capability;
	this.battery = battery;
	this.clientKey = clientKey;
	this.deviceId = deviceId;
	this.receivedTimestamp = receivedTimestamp;
	this.sentTime = sentTime;
  }

  /**
   * Builder fields pass in the constructor's parameter order. Adding a field means updating this
   * call, the constructor, equals, hashCode and the builder copy constructor together.
   */
  private ClientMessage(ClientMessage.Builder builder) {
	this(builder.locationMessage, builder.bluetoothMessage, builder.ibeaconMessage, builder.wifiMessage, builder.marker, builder.alias, builder.capability, builder.battery, builder.clientKey, builder.deviceId, builder.receivedTimestamp, builder.sentTime);
	this.setBuilder(builder);
  }

  /**
   * All twelve fields are compared in declaration order, and the chain stops at the first
   * mismatch.
   */
  public final boolean equals(Object other) {
	boolean equal;
	if(other == this) {
	  equal = true;
	} else if(!(other instanceof ClientMessage)) {
	  equal = false;
	} else {
	  ClientMessage o = (ClientMessage)other;
	  if(equals(this.locationMessage, o.locationMessage) && equals(this.bluetoothMessage, o.bluetoothMessage) && equals(this.ibeaconMessage, o.ibeaconMessage) && equals(this.wifiMessage, o.wifiMessage) && equals(this.marker, o.marker) && equals(this.alias, o.alias) && equals(this.capability, o.capability) && equals(this.battery, o.battery) && equals(this.clientKey, o.clientKey) && equals(this.deviceId, o.deviceId) && equals(this.receivedTimestamp, o.receivedTimestamp) && equals(this.sentTime, o.sentTime)) {
		equal = true;
	  } else {
		equal = false;
	  }
	}

	return equal;
  }

  /**
   * Null lists add 1 and null single fields add 0. With all four leading lists null, the running
   * value goes 37, 1406, 52059, 1926220 before marker is added. Products past the int range wrap
   * around, and a result of 0 is never cached.
   */
  public final int hashCode() {
	int result = this.hashCode;
	if(result == 0) {
	  int fieldHash = this.locationMessage != null?this.locationMessage.hashCode():1;
	  result = fieldHash * 37;
	  fieldHash = this.bluetoothMessage != null?this.bluetoothMessage.hashCode():1;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.ibeaconMessage != null?this.ibeaconMessage.hashCode():1;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.wifiMessage != null?this.wifiMessage.hashCode():1;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.marker != null?this.marker.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.alias != null?this.alias.hashCode():1;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.capability != null?this.capability.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.battery != null?this.battery.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.clientKey != null?this.clientKey.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.deviceId != null?this.deviceId.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.receivedTimestamp != null?this.receivedTimestamp.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.sentTime != null?this.sentTime.hashCode():0;
	  result = result + fieldHash;
	  this.hashCode = result;
	}

	return result;
  }

  public static final class Builder extends com.squareup.wire.Message.Builder<ClientMessage> {

	public List<LocationMessage> locationMessage;
	public List<Bluetooth> bluetoothMessage;
	public List<IBeacon> ibeaconMessage;
	public List<WifiMessage> wifiMessage;
	public MarkerMessage marker;
	public List<AliasMessage> alias;
	public Capability capability;
	public Battery battery;
	public String clientKey;
	public ByteString deviceId;
	public Long receivedTimestamp;
	public Long sentTime;

	public Builder() {
	}

	/**
	 * List fields pass through copyOf while the other fields take the message's references. A null
	 * message leaves every field null.
	 */
	public Builder(ClientMessage message) {
	  super(message);
	  if(message != null) {
		this.locationMessage = ClientMessage.copyOf(message.locationMessage);
		this.bluetoothMessage = ClientMessage.copyOf(message.bluetoothMessage);
		this.ibeaconMessage = ClientMessage.copyOf(message.ibeaconMessage);
		this.wifiMessage = ClientMessage.copyOf(message.wifiMessage);
		this.marker = message.marker;
		this.alias = ClientMessage.copyOf(message.alias);
		this.capability = message.capability;
		this.battery = message.battery;
		this.clientKey = message.clientKey;
		this.deviceId = message.deviceId;
		this.receivedTimestamp = message.receivedTimestamp;
		this.sentTime = message.sentTime;
	  }

	}

	/**
	 * Each list setter stores the list only after it passes through checkForNulls. The
	 * single-value setters assign directly, and every setter returns this for chaining.
	 */
	public final ClientMessage.Builder locationMessage(List<LocationMessage> locationMessage) {
	  this.locationMessage = checkForNulls(locationMessage);
	  return this;
	}

	public final ClientMessage.Builder bluetoothMessage(List<Bluetooth> bluetoothMessage) {
	  this.bluetoothMessage = checkForNulls(bluetoothMessage);
	  return this;
	}

	public final ClientMessage.Builder ibeaconMessage(List<IBeacon> ibeaconMessage) {
	  this.ibeaconMessage = checkForNulls(ibeaconMessage);
	  return this;
	}

	public final ClientMessage.Builder wifiMessage(List<WifiMessage> wifiMessage) {
	  this.wifiMessage = checkForNulls(wifiMessage);
	  return this;
	}

	public final ClientMessage.Builder marker(MarkerMessage marker) {
	  this.marker = marker;
	  return this;
	}

	public final ClientMessage.Builder alias(List<AliasMessage> alias) {
	  this.alias = checkForNulls(alias);
	  return this;
	}

	public final ClientMessage.Builder capability(Capability capability) {
	  this.capability = capability;
	  return this;
	}

	public final ClientMessage.Builder battery(Battery battery) {
	  this.battery = battery;
	  return this;
	}

	public final ClientMessage.Builder clientKey(String clientKey) {
	  this.clientKey = clientKey;
	  return this;
	}

	public final ClientMessage.Builder deviceId(ByteString deviceId) {
	  this.deviceId = deviceId;
	  return this;
	}

	public final ClientMessage.Builder receivedTimestamp(Long receivedTimestamp) {
	  this.receivedTimestamp = receivedTimestamp;
	  return this;
	}

	public final ClientMessage.Builder sentTime(Long sentTime) {
	  this.sentTime = sentTime;
	  return this;
	}

	/**
	 * build() calls the private constructor, which applies immutableCopyOf to the builder's lists
	 * and records the builder with setBuilder.
	 */
	public final ClientMessage build() {
	  return new ClientMessage(this);
	}
  }
}
