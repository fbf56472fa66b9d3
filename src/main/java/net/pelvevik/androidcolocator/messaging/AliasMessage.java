/*
 * A protobuf message for the Wire library, with a string key in tag 1 and a string value in tag 2.
 * It is made either directly or through its Builder. Equality compares both fields, and the hash
 * is computed once from them and then cached.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * A named parameter of this device, sent to the server as a key and value.
 */
public final class AliasMessage extends Message {

	public static final String DEFAULT_KEY = "";
	public static final String DEFAULT_VALUE = "";

	@ProtoField(
		tag = 1,
		type = Datatype.STRING
	)
	public final String key;

	@ProtoField(
		tag = 2,
		type = Datatype.STRING
	)
	public final String value;

	public AliasMessage(String key, String value) {
		this.key = key;
		this.value = value;
	}

	private AliasMessage(AliasMessage.Builder builder) {
		this(builder.key, builder.value);
		// Also takes over the builder's unknown fields, so fields read from the wire but not
		// declared here are kept.
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof AliasMessage)) {
			equal = false;
		} else {
			AliasMessage o = (AliasMessage)other;
			// Message's two-argument equals treats two nulls as equal, so a null key matches only
			// another null key.
			equal = equals(this.key, o.key) && equals(this.value, o.value);
		}

		return equal;
	}

	public final int hashCode() {
		// hashCode is the cache field inherited from Message, where 0 means not computed yet. A
		// hash that works out to 0 is therefore recomputed on each call. Example: key "a" (97)
		// with a null value gives 97 × 37 = 3589.
		int result = this.hashCode;
		if(result == 0) {
			int fieldHash = this.key != null?this.key.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.value != null?this.value.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<AliasMessage> {

		public String key;
		public String value;

		public Builder() {
		}

		public Builder(AliasMessage message) {
			super(message);
			// A null message leaves both fields null.
			if(message != null) {
				this.key = message.key;
				this.value = message.value;
			}
		}

		public final AliasMessage.Builder key(String key) {
			this.key = key;
			return this;
		}

		public final AliasMessage.Builder value(String value) {
			this.value = value;
			return this;
		}

		public final AliasMessage build() {
			return new AliasMessage(this);
		}
	}
}
