/*
 * Wire protobuf message for one Wi-Fi access point sighting: string bssid and ssid, int32 rssi and
 * frequency, and a uint64 timestamp at tags 1 to 5. All fields are nullable and final. equals
 * compares all five. hashCode folds them in tag order with multiplier 37 and caches a non-zero
 * result. The Builder gathers the values, and build() passes it to the private constructor, which
 * copies them and calls setBuilder.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * One access point seen in a Wi-Fi scan.
 */
public final class WifiMessage extends Message {

	/**
	 * The empty strings and zeros are defaults only. An unset field is still null in a built
	 * message.
	 */
	public static final String DEFAULT_BSSID = "";
	public static final String DEFAULT_SSID = "";
	public static final Integer DEFAULT_RSSI = 0;
	public static final Integer DEFAULT_FREQUENCY = 0;
	public static final Long DEFAULT_TIMESTAMP = 0L;

	@ProtoField(
		tag = 1,
		type = Datatype.STRING
	)
	public final String bssid;

	@ProtoField(
		tag = 2,
		type = Datatype.STRING
	)
	public final String ssid;

	@ProtoField(
		tag = 3,
		type = Datatype.INT32
	)
	public final Integer rssi;

	@ProtoField(
		tag = 4,
		type = Datatype.INT32
	)
	public final Integer frequency;

	/**
	 * Declared UINT64 on the wire but held in a signed Long.
	 */
	@ProtoField(
		tag = 5,
		type = Datatype.UINT64
	)
	public final Long timestamp;

	public WifiMessage(String bssid, String ssid, Integer rssi, Integer frequency, Long timestamp) {
		this.bssid = bssid;
		this.ssid = ssid;
		this.rssi = rssi;
		this.frequency = frequency;
		this.timestamp = timestamp;
	}

	private WifiMessage(WifiMessage.Builder builder) {
		this(builder.bssid, builder.ssid, builder.rssi, builder.frequency, builder.timestamp);
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof WifiMessage)) {
			equal = false;
		} else {
			WifiMessage o = (WifiMessage)other;
			// Both the bssid and the ssid must match, as must the timestamp. Repeated scans of one
			// access point therefore give unequal messages.
			equal = equals(this.bssid, o.bssid) && equals(this.ssid, o.ssid) && equals(this.rssi, o.rssi) && equals(this.frequency, o.frequency) && equals(this.timestamp, o.timestamp);
		}

		return equal;
	}

	public final int hashCode() {
		int result = this.hashCode;
		if(result == 0) {
			// For example, a bssid and ssid that are both null, rssi 0, frequency 1 and timestamp
			// 0 give 0, 0, 0, (0+1)*37 = 37, then 37 + 0 = 37.
			int fieldHash = this.bssid != null?this.bssid.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.ssid != null?this.ssid.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.rssi != null?this.rssi.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.frequency != null?this.frequency.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.timestamp != null?this.timestamp.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<WifiMessage> {

		public String bssid;
		public String ssid;
		public Integer rssi;
		public Integer frequency;
		public Long timestamp;

		public Builder() {
		}

		/**
		 * A null message leaves every builder field null.
		 */
		public Builder(WifiMessage message) {
			super(message);
			if(message != null) {
				this.bssid = message.bssid;
				this.ssid = message.ssid;
				this.rssi = message.rssi;
				this.frequency = message.frequency;
				this.timestamp = message.timestamp;
			}
		}

		public final WifiMessage.Builder bssid(String bssid) {
			this.bssid = bssid;
			return this;
		}

		public final WifiMessage.Builder ssid(String ssid) {
			this.ssid = ssid;
			return this;
		}

		public final WifiMessage.Builder rssi(Integer rssi) {
			this.rssi = rssi;
			return this;
		}

		public final WifiMessage.Builder frequency(Integer frequency) {
			this.frequency = frequency;
			return this;
		}

		public final WifiMessage.Builder timestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public final WifiMessage build() {
			return new WifiMessage(this);
		}
	}
}
