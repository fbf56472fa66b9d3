/*
 * Groups the geo, beacon and wifi settings into one message, and each of those is itself a nested
 * message field. It follows the same shape as the other messages: direct construction or a Builder
 * that feeds the same constructor, equality across all three parts, and a hash that is cached once
 * it is nonzero. Any of the three parts may be null.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class AndroidSettings extends Message {

  /**
   * No datatype is given, so the field is encoded as an embedded message of the field's declared
   * class under tag 1.
   */
  @ProtoField(
	  tag = 1
  )
  public final AndroidGeoSettings geoSettings;

  @ProtoField(
	  tag = 2
  )
  public final AndroidBeaconSettings beaconSettings;

  @ProtoField(
	  tag = 3
  )
  public final AndroidWifiSettings wifiSettings;

  public AndroidSettings(AndroidGeoSettings geoSettings, AndroidBeaconSettings beaconSettings, AndroidWifiSettings wifiSettings) {
	this.geoSettings = geoSettings;
	this.beaconSettings = beaconSettings;
	this.wifiSettings = wifiSettings;
  }

  /**
   * The builder's values pass through the public constructor, so both creation paths produce
   * identically populated objects.
   */
  private AndroidSettings(AndroidSettings.Builder builder) {
	this(builder.geoSettings, builder.beaconSettings, builder.wifiSettings);
	this.setBuilder(builder);
  }

  /**
   * Each comparison goes through the static equals helper, which accepts nulls. Nested messages
   * are compared with their own equals, so two settings objects are equal when all three
   * sub-settings are equal or both null.
   */
  public final boolean equals(Object other) {
	boolean equal;
	if(other == this) {
	  equal = true;
	} else if(!(other instanceof AndroidSettings)) {
	  equal = false;
	} else {
	  AndroidSettings o = (AndroidSettings)other;
	  if(equals(this.geoSettings, o.geoSettings) && equals(this.beaconSettings, o.beaconSettings) && equals(this.wifiSettings, o.wifiSettings)) {
		equal = true;
	  } else {
		equal = false;
	  }
	}

	return equal;
  }

  /**
   * A nested hash feeds in the same way as a scalar. With only geoSettings present and hashing to
   * 10, the result is 10*37=370, then 370*37=13690, then 13690+0=13690.
   */
  public final int hashCode() {
	int result = this.hashCode;
	if(result == 0) {
	  int fieldHash = this.geoSettings != null?this.geoSettings.hashCode():0;
	  result = fieldHash * 37;
	  fieldHash = this.beaconSettings != null?this.beaconSettings.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.wifiSettings != null?this.wifiSettings.hashCode():0;
	  result = result + fieldHash;
	  this.hashCode = result;
	}

	return result;
  }

  public static final class Builder extends com.squareup.wire.Message.Builder<AndroidSettings> {

	public AndroidGeoSettings geoSettings;
	public AndroidBeaconSettings beaconSettings;
	public AndroidWifiSettings wifiSettings;

	public Builder() {
	}

	/**
	 * When given null, the builder keeps all three fields null, which is the same as the
	 * no-argument constructor apart from the call to super(message).
	 */
	public Builder(AndroidSettings message) {
	  super(message);
	  if(message != null) {
		this.geoSettings = message.geoSettings;
		this.beaconSettings = message.beaconSettings;
		this.wifiSettings = message.wifiSettings;
	  }

	}

	public final AndroidSettings.Builder geoSettings(AndroidGeoSettings geoSettings) {
	  this.geoSettings = geoSettings;
	  return this;
	}

	public final AndroidSettings.Builder beaconSettings(AndroidBeaconSettings beaconSettings) {
	  this.beaconSettings = beaconSettings;
	  return this;
	}

	public final AndroidSettings.Builder wifiSettings(AndroidWifiSettings wifiSettings) {
	  this.wifiSettings = wifiSettings;
	  return this;
	}

	public final AndroidSettings build() {
	  return new AndroidSettings(this);
	}
  }
}
