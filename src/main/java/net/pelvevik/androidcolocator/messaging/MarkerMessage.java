/*
 * Wire protobuf message with no fields. Every instance equals every other and hashes to 0, and its
 * Builder only carries the shared builder state into the built message through setBuilder.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;

/**
 * A message with no fields.
 */
public final class MarkerMessage extends Message {

	public MarkerMessage() {
	}

	private MarkerMessage(MarkerMessage.Builder builder) {
		this();
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof MarkerMessage)) {
			equal = false;
		} else {
			// There are no fields to compare, so any two instances are equal.
			equal = true;
		}

		return equal;
	}

	public final int hashCode() {
		// A constant hash is consistent with equals, since all instances are equal.
		return 0;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<MarkerMessage> {

		public Builder() {
		}

		public Builder(MarkerMessage message) {
			super(message);
		}

		public final MarkerMessage build() {
			return new MarkerMessage(this);
		}
	}
}
