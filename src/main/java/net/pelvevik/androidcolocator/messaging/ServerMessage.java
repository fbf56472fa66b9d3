/*
 * Wire protobuf message that wraps two nested messages, a GlobalSettings at tag 1 and an
 * AndroidSettings at tag 2. Either may be null. equals and hashCode delegate to the nested
 * messages' own equality and hashes, and the combined hash is cached after the first non-zero
 * result. Build through the Builder or the public constructor.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Settings sent by the server. Either part may be null.
 */
public final class ServerMessage extends Message {

	/**
	 * No Datatype is given because the field's type is itself a message.
	 */
	@ProtoField(
		tag = 1
	)
	public final GlobalSettings globalSettings;

	@ProtoField(
		tag = 2
	)
	public final AndroidSettings androidSettings;

	public ServerMessage(GlobalSettings globalSettings, AndroidSettings androidSettings) {
		this.globalSettings = globalSettings;
		this.androidSettings = androidSettings;
	}

	private ServerMessage(ServerMessage.Builder builder) {
		this(builder.globalSettings, builder.androidSettings);
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof ServerMessage)) {
			equal = false;
		} else {
			ServerMessage o = (ServerMessage)other;
			// Equality is deep: it relies on the nested messages' equals, not on identity.
			equal = equals(this.globalSettings, o.globalSettings) && equals(this.androidSettings, o.androidSettings);
		}

		return equal;
	}

	public final int hashCode() {
		int result = this.hashCode;
		if(result == 0) {
			// GlobalSettings caches its own hash, so repeat calls here cost little once that
			// nested hash is non-zero.
			int fieldHash = this.globalSettings != null?this.globalSettings.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.androidSettings != null?this.androidSettings.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<ServerMessage> {

		public GlobalSettings globalSettings;
		public AndroidSettings androidSettings;

		public Builder() {
		}

		/**
		 * The nested messages are shared, not rebuilt. This is safe because their fields are
		 * final.
		 */
		public Builder(ServerMessage message) {
			super(message);
			if(message != null) {
				this.globalSettings = message.globalSettings;
				this.androidSettings = message.androidSettings;
			}
		}

		public final ServerMessage.Builder globalSettings(GlobalSettings globalSettings) {
			this.globalSettings = globalSettings;
			return this;
		}

		public final ServerMessage.Builder androidSettings(AndroidSettings androidSettings) {
			this.androidSettings = androidSettings;
			return this;
		}

		public final ServerMessage build() {
			return new ServerMessage(this);
		}
	}
}
