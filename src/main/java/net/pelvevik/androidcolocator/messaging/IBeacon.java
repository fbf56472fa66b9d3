/*
 * Wire protobuf message for one iBeacon sighting: a string uuid, int32 major, minor and rssi, and
 * a uint64 timestamp at tags 1 to 5. BluetoothScanner.parseIBeacon fills it through the Builder.
 * Its uuid is the textual UUID form, and its major and minor are already widened to 0..65535.
 * equals compares all five fields. hashCode folds them in tag order and caches a non-zero result.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * One iBeacon frame seen in a Bluetooth LE scan.
 */
public final class IBeacon extends Message {

	public static final String DEFAULT_UUID = "";
	public static final Integer DEFAULT_MAJOR = 0;
	public static final Integer DEFAULT_MINOR = 0;
	public static final Integer DEFAULT_RSSI = 0;
	public static final Long DEFAULT_TIMESTAMP = 0L;

	@ProtoField(
		tag = 1,
		type = Datatype.STRING
	)
	public final String uuid;

	/**
	 * Stored as int32 so an unsigned 16-bit value up to 65535 fits without going negative.
	 */
	@ProtoField(
		tag = 2,
		type = Datatype.INT32
	)
	public final Integer major;

	@ProtoField(
		tag = 3,
		type = Datatype.INT32
	)
	public final Integer minor;

	@ProtoField(
		tag = 4,
		type = Datatype.INT32
	)
	public final Integer rssi;

	@ProtoField(
		tag = 5,
		type = Datatype.UINT64
	)
	public final Long timestamp;

	public IBeacon(String uuid, Integer major, Integer minor, Integer rssi, Long timestamp) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
		this.timestamp = timestamp;
	}

	private IBeacon(IBeacon.Builder builder) {
		this(builder.uuid, builder.major, builder.minor, builder.rssi, builder.timestamp);
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof IBeacon)) {
			equal = false;
		} else {
			IBeacon o = (IBeacon)other;
			// All five fields must match, including timestamp. Two sightings of the same beacon at
			// different times are therefore not equal.
			equal = equals(this.uuid, o.uuid) && equals(this.major, o.major) && equals(this.minor, o.minor) && equals(this.rssi, o.rssi) && equals(this.timestamp, o.timestamp);
		}

		return equal;
	}

	public final int hashCode() {
		int result = this.hashCode;
		if(result == 0) {
			// Each field's hash (0 for null) is added and then multiplied by 37, except the last.
			// For example, uuid null, major 1 and the rest null give ((0+1)*37)*37*37 = 50653.
			int fieldHash = this.uuid != null?this.uuid.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.major != null?this.major.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.minor != null?this.minor.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.rssi != null?this.rssi.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.timestamp != null?this.timestamp.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<IBeacon> {

		public String uuid;
		public Integer major;
		public Integer minor;
		public Integer rssi;
		public Long timestamp;

		public Builder() {
		}

		/**
		 * A null message leaves all five fields null.
		 */
		public Builder(IBeacon message) {
			super(message);
			if(message != null) {
				this.uuid = message.uuid;
				this.major = message.major;
				this.minor = message.minor;
				this.rssi = message.rssi;
				this.timestamp = message.timestamp;
			}
		}

		public final IBeacon.Builder uuid(String uuid) {
			this.uuid = uuid;
			return this;
		}

		public final IBeacon.Builder major(Integer major) {
			this.major = major;
			return this;
		}

		public final IBeacon.Builder minor(Integer minor) {
			this.minor = minor;
			return this;
		}

		public final IBeacon.Builder rssi(Integer rssi) {
			this.rssi = rssi;
			return this;
		}

		public final IBeacon.Builder timestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * Nothing checks for missing fields here, so any field may still be null in the built
		 * message.
		 */
		public final IBeacon build() {
			return new IBeacon(this);
		}
	}
}
