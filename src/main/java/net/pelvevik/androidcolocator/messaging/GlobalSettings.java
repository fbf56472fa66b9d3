/*
 * Wire protobuf message for settings shared across platforms: an id as raw bytes at tag 1 and a
 * uint64 radioSilence at tag 2. Both are nullable and immutable once built. equals and hashCode
 * cover both fields. The hash is cached after the first non-zero computation. The Builder's
 * build() routes through the private constructor, which copies the fields and then calls
 * setBuilder.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

/**
 * Settings for every platform: the device id, 16 bytes of a UUID, most significant first, and the
 * milliseconds between batched sends.
 */
public final class GlobalSettings extends Message {

	/**
	 * The empty byte string is the default. The constructor does not apply it, so an unset id
	 * stays null.
	 */
	public static final ByteString DEFAULT_ID = ByteString.EMPTY;
	public static final Long DEFAULT_RADIOSILENCE = 0L;

	@ProtoField(
		tag = 1,
		type = Datatype.BYTES
	)
	public final ByteString id;

	@ProtoField(
		tag = 2,
		type = Datatype.UINT64
	)
	public final Long radioSilence;

	public GlobalSettings(ByteString id, Long radioSilence) {
		this.id = id;
		this.radioSilence = radioSilence;
	}

	private GlobalSettings(GlobalSettings.Builder builder) {
		this(builder.id, builder.radioSilence);
		this.setBuilder(builder);
	}

	public final boolean equals(Object other) {
		boolean equal;
		if(other == this) {
			equal = true;
		} else if(!(other instanceof GlobalSettings)) {
			equal = false;
		} else {
			GlobalSettings o = (GlobalSettings)other;
			// ByteString compares by content, so two ids with the same bytes are equal even if
			// they are different objects.
			equal = equals(this.id, o.id) && equals(this.radioSilence, o.radioSilence);
		}

		return equal;
	}

	public final int hashCode() {
		int result = this.hashCode;
		if(result == 0) {
			// id's hash is multiplied by 37 before radioSilence's hash is added. Swapping the two
			// values therefore usually changes the result.
			int fieldHash = this.id != null?this.id.hashCode():0;
			result = fieldHash * 37;
			fieldHash = this.radioSilence != null?this.radioSilence.hashCode():0;
			result = result + fieldHash;
			this.hashCode = result;
		}

		return result;
	}

	public static final class Builder extends com.squareup.wire.Message.Builder<GlobalSettings> {

		public ByteString id;
		public Long radioSilence;

		public Builder() {
		}

		/**
		 * Copies both fields from an existing message so one can be changed and rebuilt. A null
		 * message gives empty fields.
		 */
		public Builder(GlobalSettings message) {
			super(message);
			if(message != null) {
				this.id = message.id;
				this.radioSilence = message.radioSilence;
			}
		}

		public final GlobalSettings.Builder id(ByteString id) {
			this.id = id;
			return this;
		}

		public final GlobalSettings.Builder radioSilence(Long radioSilence) {
			this.radioSilence = radioSilence;
			return this;
		}

		public final GlobalSettings build() {
			return new GlobalSettings(this);
		}
	}
}
