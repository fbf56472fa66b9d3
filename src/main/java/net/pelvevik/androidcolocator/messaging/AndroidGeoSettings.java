/*
 * Defines an immutable location-request settings message with three optional fields and its wire
 * field numbers. You build it either directly through the public constructor or through the nested
 * Builder, whose build() passes every builder field to that constructor. Equality and hashing both
 * cover the same three fields, and the hash is cached after the first nonzero computation.
 * Priority maps each named level to the integer that is written on the wire.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

public final class AndroidGeoSettings extends Message {

	/**
	 * These defaults describe what an absent field means, but the constructors never substitute
	 * them, so a field that was not set stays null.
	 */
	public static final Integer DEFAULT_MINDISTANCE = 0;
	public static final Long DEFAULT_MINTIME = 0L;
	/**
	 * HIGH_ACCURACY is the default because its wire value is 0.
	 */
	public static final Priority DEFAULT_PRIORITY = Priority.HIGH_ACCURACY;

	/**
	 * Tag numbers identify fields in the encoded bytes, so renumbering any tag breaks decoding of
	 * data that was already stored or sent.
	 */
	@ProtoField(
			tag = 1,
			type = Datatype.UINT32
	)
	public final Integer minDistance;

	@ProtoField(
			tag = 2,
			type = Datatype.UINT64
	)
	public final Long minTime;

	@ProtoField(
			tag = 3,
			type = Datatype.ENUM
	)
	public final Priority priority;

	public AndroidGeoSettings(Integer minDistance, Long minTime, Priority priority) {
		this.minDistance = minDistance;
		this.minTime = minTime;
		this.priority = priority;
	}

	/**
	 * The fields are assigned first through this(...). setBuilder then gives the builder to the
	 * Message base before the object escapes.
	 */
	private AndroidGeoSettings(AndroidGeoSettings.Builder builder) {
		this(builder.minDistance, builder.minTime, builder.priority);
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof AndroidGeoSettings)) {
			equal = false;
		} else {
			AndroidGeoSettings o = (AndroidGeoSettings)other;
			if(equals(this.minDistance, o.minDistance) && equals(this.minTime, o.minTime) && equals(this.priority, o.priority)) {
				equal = true;
			} else {
				equal = false;
			}
		}

		return equal;
	}

	/**
	 * A result of 0 means "not computed yet". For example, minDistance 5 with both other fields
	 * null gives 5*37=185, then 185*37=6845, then 6845+0=6845, which is cached. A hash that really
	 * comes out as 0 is recomputed on every call.
	 */
	public final int hashCode() {
		int result = this.hashCode;
		if(result == 0) {
			int fieldHash = this.minDistance != null?this.minDistance.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.minTime != null?this.minTime.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.priority != null?this.priority.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<AndroidGeoSettings> {

		public Integer minDistance;
		public Long minTime;
		public Priority priority;

		public Builder() {
		}

		public Builder(AndroidGeoSettings message) {
			super(message);
			if(message != null) {
				this.minDistance = message.minDistance;
				this.minTime = message.minTime;
				this.priority = message.priority;
			}

		}

		public final AndroidGeoSettings.Builder minDistance(Integer minDistance) {
			this.minDistance = minDistance;
			return this;
		}

		public final AndroidGeoSettings.Builder minTime(Long minTime) {
			this.minTime = minTime;
			return this;
		}

		public final AndroidGeoSettings.Builder priority(Priority priority) {
			this.priority = priority;
			return this;
		}

		public final AndroidGeoSettings build() {
			return new AndroidGeoSettings(this);
		}

	}

	/**
	 * The constant values 0 to 3 are the encoded numbers, so reordering the constants is harmless
	 * but changing a number changes the wire format.
	 */
	public static enum Priority implements ProtoEnum {

		HIGH_ACCURACY(0),
		BALANCED_POWER_ACCURACY(1),
		LOW_POWER(2),
		NO_POWER(3);
		private final int value;

		private Priority(int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}
	}
}
