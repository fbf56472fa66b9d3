/*
 * Wire protobuf message for one location fix: double latitude and longitude, float accuracy and a
 * uint64 timestamp at tags 1 to 4. LocationScanner.onLocationChanged builds it from an Android
 * Location and stamps it with TimeUtil's timestamp rather than the fix's own time. equals covers
 * all four fields. hashCode folds them with multiplier 37 and caches a non-zero result in the
 * inherited field.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * One location fix.
 */
public final class LocationMessage extends Message {

	/**
	 * These defaults are only reference values. An unset field in a built message stays null
	 * rather than taking 0.
	 */
	public static final Double DEFAULT_LATITUDE = 0D;
	public static final Double DEFAULT_LONGITUDE = 0D;
	public static final Float DEFAULT_ACCURACY = 0F;
	public static final Long DEFAULT_TIMESTAMP = 0L;

	@ProtoField(
		tag = 1,
		type = Datatype.DOUBLE
	)
	public final Double latitude;

	@ProtoField(
		tag = 2,
		type = Datatype.DOUBLE
	)
	public final Double longitude;

	@ProtoField(
		tag = 3,
		type = Datatype.FLOAT
	)
	public final Float accuracy;

	/**
	 * Declared UINT64 on the wire but held in a signed Long.
	 */
	@ProtoField(
		tag = 4,
		type = Datatype.UINT64
	)
	public final Long timestamp;

	public LocationMessage(Double latitude, Double longitude, Float accuracy, Long timestamp) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.timestamp = timestamp;
	}

	private LocationMessage(LocationMessage.Builder builder) {
		this(builder.latitude, builder.longitude, builder.accuracy, builder.timestamp);
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof LocationMessage)) {
			equal = false;
		} else {
			LocationMessage o = (LocationMessage)other;
			equal = equals(this.latitude, o.latitude) && equals(this.longitude, o.longitude) && equals(this.accuracy, o.accuracy) && equals(this.timestamp, o.timestamp);
		}

		return equal;
	}

	public final int hashCode() {
		int result = this.hashCode;
		if(result == 0) {
			// Double and Float hash their bit patterns, so 0.0 hashes to 0 while -0.0 does not. A
			// fix at latitude 0.0 with every other field null hashes to 0 and is recomputed on
			// each call.
			int fieldHash = this.latitude != null?this.latitude.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.longitude != null?this.longitude.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.accuracy != null?this.accuracy.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.timestamp != null?this.timestamp.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<LocationMessage> {

		public Double latitude;
		public Double longitude;
		public Float accuracy;
		public Long timestamp;

		public Builder() {
		}

		/**
		 * A null message yields a builder with all four fields null.
		 */
		public Builder(LocationMessage message) {
			super(message);
			if(message != null) {
				this.latitude = message.latitude;
				this.longitude = message.longitude;
				this.accuracy = message.accuracy;
				this.timestamp = message.timestamp;
			}
		}

		public final LocationMessage.Builder latitude(Double latitude) {
			this.latitude = latitude;
			return this;
		}

		public final LocationMessage.Builder longitude(Double longitude) {
			this.longitude = longitude;
			return this;
		}

		public final LocationMessage.Builder accuracy(Float accuracy) {
			this.accuracy = accuracy;
			return this;
		}

		public final LocationMessage.Builder timestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public final LocationMessage build() {
			return new LocationMessage(this);
		}
	}
}
