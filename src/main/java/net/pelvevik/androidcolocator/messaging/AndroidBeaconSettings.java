/*
 * A Wire protobuf message for Bluetooth settings: enabled in tag 1, interval in tag 2 and
 * advertise in tag 3. The interval is sent as an unsigned 64-bit value but kept in a signed Long.
 * Instances can be built directly or through the chained Builder, whose build() hands its fields
 * to the private constructor. Equality and the cached hash both cover all three fields.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Bluetooth settings: whether to scan, the milliseconds between scans and whether to advertise
 * this device as a beacon.
 */
public final class AndroidBeaconSettings extends Message {

	public static final Boolean DEFAULT_ENABLED = false;
	public static final Long DEFAULT_INTERVAL = 0L;
	public static final Boolean DEFAULT_ADVERTISE = false;

	@ProtoField(
		tag = 1,
		type = Datatype.BOOL
	)
	public final Boolean enabled;

	@ProtoField(
		tag = 2,
		type = Datatype.UINT64
	)
	public final Long interval;

	@ProtoField(
		tag = 3,
		type = Datatype.BOOL
	)
	public final Boolean advertise;

	public AndroidBeaconSettings(Boolean enabled, Long interval, Boolean advertise) {
		this.enabled = enabled;
		this.interval = interval;
		this.advertise = advertise;
	}

	private AndroidBeaconSettings(AndroidBeaconSettings.Builder builder) {
		this(builder.enabled, builder.interval, builder.advertise);
		// Also takes over the builder's unknown fields, so fields read from the wire but not
		// declared here are kept.
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof AndroidBeaconSettings)) {
			equal = false;
		} else {
			AndroidBeaconSettings o = (AndroidBeaconSettings)other;
			// Field by field, where two nulls count as equal, so a message left unset never equals
			// one holding the default values.
			equal = equals(this.enabled, o.enabled) && equals(this.interval, o.interval) && equals(this.advertise, o.advertise);
		}

		return equal;
	}

	public final int hashCode() {
		// Each field's hash is added and the sum multiplied by 37 before the next field. Example:
		// enabled false (1237), interval 0 (0) and advertise true (1231) give 1237 × 37 = 45769,
		// then 45769 × 37 = 1693453, then plus 1231 = 1694684. The result is cached in the field
		// inherited from Message, and a result of 0 is computed again on each call.
		int result = this.hashCode;
		if(result == 0) {
			int fieldHash = this.enabled != null?this.enabled.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.interval != null?this.interval.hashCode():0;
			result = (result + fieldHash) * 37;
			fieldHash = this.advertise != null?this.advertise.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<AndroidBeaconSettings> {

		public Boolean enabled;
		public Long interval;
		public Boolean advertise;

		public Builder() {
		}

		public Builder(AndroidBeaconSettings message) {
			super(message);
			// A null message leaves all three fields null.
			if(message != null) {
				this.enabled = message.enabled;
				this.interval = message.interval;
				this.advertise = message.advertise;
			}
		}

		public final AndroidBeaconSettings.Builder enabled(Boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public final AndroidBeaconSettings.Builder interval(Long interval) {
			this.interval = interval;
			return this;
		}

		public final AndroidBeaconSettings.Builder advertise(Boolean advertise) {
			this.advertise = advertise;
			return this;
		}

		public final AndroidBeaconSettings build() {
			return new AndroidBeaconSettings(this);
		}
	}
}
