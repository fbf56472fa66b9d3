/*
 * Wire protobuf message holding one int32 field at tag 1, with value-based equals and hashCode.
 * The nested Builder collects the value, and build() passes the builder to the private
 * constructor, which copies the field and then calls setBuilder.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The device's battery level.
 */
public final class Battery extends Message {

	/**
	 * Default for an unset battery field. The constructors never fill it in, so a message built
	 * without a value keeps null.
	 */
	public static final Integer DEFAULT_BATTERY = 0;

	@ProtoField(
		tag = 1,
		type = Datatype.INT32
	)
	public final Integer battery;

	public Battery(Integer battery) {
		this.battery = battery;
	}

	private Battery(Battery.Builder builder) {
		this(builder.battery);
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof Battery)) {
			equal = false;
		} else {
			Battery o = (Battery)other;
			equal = equals(this.battery, o.battery);
		}

		return equal;
	}

	public final int hashCode() {
		// The hash is cached in the inherited hashCode field, and zero means "not computed yet". A
		// message whose battery is null or 0 hashes to 0, so it recomputes on every call and gets
		// the same answer.
		int result = this.hashCode;
		if(result == 0) {
			int fieldHash = this.battery != null?this.battery.hashCode():0;
			result = fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<Battery> {

		public Integer battery;

		public Builder() {
		}

		/**
		 * A null message gives an empty builder instead of throwing.
		 */
		public Builder(Battery message) {
			super(message);
			if(message != null) {
				this.battery = message.battery;
			}
		}

		public final Battery.Builder battery(Integer battery) {
			this.battery = battery;
			return this;
		}

		public final Battery build() {
			return new Battery(this);
		}
	}
}
