package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * One Bluetooth LE device seen in a scan.
 */
public final class Bluetooth extends Message {

	public static final String DEFAULT_ADDRESS = "";
	public static final Integer DEFAULT_RSSI = 0;
	public static final Long DEFAULT_TIMESTAMP = 0L;

	@ProtoField(
		tag = 1,
		type = Datatype.STRING
	)
	public final String address;

	@ProtoField(
		tag = 2,
		type = Datatype.INT32
	)
	public final Integer rssi;

	/**
	 * Declared UINT64 on the wire but held in a signed Long, so values above Long.MAX_VALUE would
	 * appear negative here.
	 */
	@ProtoField(
		tag = 3,
		type = Datatype.UINT64
	)
	public final Long timestamp;

	public Bluetooth(String address, Integer rssi, Long timestamp) {
		this.address = address;
		this.rssi = rssi;
		this.timestamp = timestamp;
	}

	private Bluetooth(Bluetooth.Builder builder) {
		this(builder.address, builder.rssi, builder.timestamp);
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof Bluetooth)) {
			equal = false;
		} else {
			Bluetooth o = (Bluetooth)other;
			// A null field equals only a null field. The checks stop at the first difference.
			equal = equals(this.address, o.address) && equals(this.rssi, o.rssi) && equals(this.timestamp, o.timestamp);
		}

		return equal;
	}

	public final int hashCode() {
		int result = this.hashCode;
		if(result == 0) {
			int fieldHash = this.address != null?this.address.hashCode():0;
			// Fields are folded in tag order. For example, a null address, rssi 1 and timestamp 2
			// give 0*37 = 0, then (0+1)*37 = 37, then 37 + 2 = 39. A zero result is not cached and
			// is recomputed each time.
			result = fieldHash * 37;
			fieldHash = this.rssi != null?this.rssi.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.timestamp != null?this.timestamp.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<Bluetooth> {

		public String address;
		public Integer rssi;
		public Long timestamp;

		public Builder() {
		}

		/**
		 * A null message leaves every builder field null.
		 */
		public Builder(Bluetooth message) {
			super(message);
			if(message != null) {
				this.address = message.address;
				this.rssi = message.rssi;
				this.timestamp = message.timestamp;
			}
		}

		public final Bluetooth.Builder address(String address) {
			this.address = address;
			return this;
		}

		public final Bluetooth.Builder rssi(Integer rssi) {
			this.rssi = rssi;
			return this;
		}

		public final Bluetooth.Builder timestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public final Bluetooth build() {
			return new Bluetooth(this);
		}
	}
}
