/*
 * A Wire protobuf message for Wi-Fi scan settings: enabled in tag 1 and the interval in tag 2. The
 * interval is sent as an unsigned 64-bit value but kept in a signed Long. The Builder collects the
 * fields through chained setters, and build() passes them to the private constructor. Equality
 * compares both fields, and the hash is computed once from them and then cached.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Wi-Fi scan settings: whether to scan and the milliseconds between scans.
 */
public final class AndroidWifiSettings extends Message {

	public static final Boolean DEFAULT_ENABLED = false;
	public static final Long DEFAULT_INTERVAL = 0L;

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

	public AndroidWifiSettings(Boolean enabled, Long interval) {
		this.enabled = enabled;
		this.interval = interval;
	}

	private AndroidWifiSettings(AndroidWifiSettings.Builder builder) {
		this(builder.enabled, builder.interval);
		// Also takes over the builder's unknown fields, so fields read from the wire but not
		// declared here are kept.
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof AndroidWifiSettings)) {
			equal = false;
		} else {
			AndroidWifiSettings o = (AndroidWifiSettings)other;
			equal = equals(this.enabled, o.enabled) && equals(this.interval, o.interval);
		}

		return equal;
	}

	public final int hashCode() {
		// The cache field comes from Message, where 0 means not computed yet. Example: enabled
		// true (1231) with an interval of 5000 (5000) gives 1231 × 37 + 5000 = 50547.
		int result = this.hashCode;
		if(result == 0) {
			int fieldHash = this.enabled != null?this.enabled.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.interval != null?this.interval.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<AndroidWifiSettings> {

		public Boolean enabled;
		public Long interval;

		public Builder() {
		}

		public Builder(AndroidWifiSettings message) {
			super(message);
			// A null message leaves both fields null.
			if(message != null) {
				this.enabled = message.enabled;
				this.interval = message.interval;
			}
		}

		public final AndroidWifiSettings.Builder enabled(Boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public final AndroidWifiSettings.Builder interval(Long interval) {
			this.interval = interval;
			return this;
		}

		public final AndroidWifiSettings build() {
			return new AndroidWifiSettings(this);
		}
	}
}
