/*
 * Reports the device's radio and location facts as five optional boolean flags in one message. It
 * has a Builder whose build() feeds the public constructor, and equals and hashCode that cover all
 * five flags in declaration order. Each flag has three states: true, false or null when unset.
 * Null and false are treated as different values when messages are compared.
 */
package net.pelvevik.androidcolocator.messaging;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class Capability extends Message {

  /**
   * All of these defaults are false, but they are not applied here. An unset flag remains null,
   * and equals treats it as different from an explicit false.
   */
  public static final Boolean DEFAULT_HASBLE = false;
  public static final Boolean DEFAULT_CANADVERTISE = false;
  public static final Boolean DEFAULT_ISBTON = false;
  public static final Boolean DEFAULT_HASLOCATIONPERMISSION = false;
  public static final Boolean DEFAULT_ISGPSON = false;

  /**
   * Tags 1 to 5 follow the declaration order. Each is a protobuf bool, and changing a tag number
   * breaks existing encoded data.
   */
  @ProtoField(
	  tag = 1,
	  type = Datatype.BOOL
  )
  public final Boolean hasBle;

  @ProtoField(
	  tag = 2,
	  type = Datatype.BOOL
  )
  public final Boolean canAdvertise;

  @ProtoField(
	  tag = 3,
	  type = Datatype.BOOL
  )
  public final Boolean isBTOn;

  @ProtoField(
	  tag = 4,
	  type = Datatype.BOOL
  )
  public final Boolean hasLocationPermission;

  @ProtoField(
	  tag = 5,
	  type = Datatype.BOOL
  )
  public final Boolean isGPSOn;

  public Capability(Boolean hasBle, Boolean canAdvertise, Boolean isBTOn, Boolean hasLocationPermission, Boolean isGPSOn) {
	this.hasBle = hasBle;
	this.canAdvertise = canAdvertise;
	this.isBTOn = isBTOn;
	this.hasLocationPermission = hasLocationPermission;
	this.isGPSOn = isGPSOn;
  }

  /**
   * The builder is stored through setBuilder after the constructor chain has assigned all five
   * flags.
   */
  private Capability(Capability.Builder builder) {
	this(builder.hasBle, builder.canAdvertise, builder.isBTOn, builder.hasLocationPermission, builder.isGPSOn);
	this.setBuilder(builder);
  }

  /**
   * The flags are compared in declaration order, and comparison stops at the first one that
   * differs.
   */
  public final boolean equals(Object other) {
	boolean equal;
	if(other == this) {
	  equal = true;
	} else if(!(other instanceof Capability)) {
	  equal = false;
	} else {
	  Capability o = (Capability)other;
	  if(equals(this.hasBle, o.hasBle) && equals(this.canAdvertise, o.canAdvertise) && equals(this.isBTOn, o.isBTOn) && equals(this.hasLocationPermission, o.hasLocationPermission) && equals(this.isGPSOn, o.isGPSOn)) {
		equal = true;
	  } else {
		equal = false;
	  }
	}

	return equal;
  }

  /**
   * Boolean.hashCode is 1231 for true and 1237 for false, and the arithmetic wraps silently on
   * overflow. For example, hasBle true with the rest null gives 1231*37=45547, then 1685239, then
   * 62353843, then 2307092191. That value wraps to -1987875105, which is cached.
   */
  public final int hashCode() {
	int result = this.hashCode;
	if(result == 0) {
	  int fieldHash = this.hasBle != null?this.hasBle.hashCode():0;
	  result = fieldHash * 37;
	  fieldHash = this.canAdvertise != null?this.canAdvertise.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.isBTOn != null?this.isBTOn.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.hasLocationPermission != null?this.hasLocationPermission.hashCode():0;
	  result = (result + fieldHash) * 37;
	  fieldHash = this.isGPSOn != null?this.isGPSOn.hashCode():0;
	  result = result + fieldHash;
	  this.hashCode = result;
	}

	return result;
  }

  public static final class Builder extends com.squareup.wire.Message.Builder<Capability> {

	public Boolean hasBle;
	public Boolean canAdvertise;
	public Boolean isBTOn;
	public Boolean hasLocationPermission;
	public Boolean isGPSOn;

	public Builder() {
	}

	/**
	 * The copy constructor takes all five flags from the given message, so the builder can start
	 * from an existing capability and change single flags.
	 */
	public Builder(Capability message) {
	  super(message);
	  if(message != null) {
		this.hasBle = message.hasBle;
		this.canAdvertise = message.canAdvertise;
		this.isBTOn = message.isBTOn;
		this.hasLocationPermission = message.hasLocationPermission;
		this.isGPSOn = message.isGPSOn;
	  }

	}

	public final Capability.Builder hasBle(Boolean hasBle) {
	  this.hasBle = hasBle;
	  return this;
	}

	public final Capability.Builder canAdvertise(Boolean canAdvertise) {
	  this.canAdvertise = canAdvertise;
	  return this;
	}

	/**
	 * Each setter returns the same builder, so calls can be chained before build().
	 */
	public final Capability.Builder isBTOn(Boolean isBTOn) {
	  this.isBTOn = isBTOn;
	  return this;
	}

	public final Capability.Builder hasLocationPermission(Boolean hasLocationPermission) {
	  this.hasLocationPermission = hasLocationPermission;
	  return this;
	}

	public final Capability.Builder isGPSOn(Boolean isGPSOn) {
	  this.isGPSOn = isGPSOn;
	  return this;
	}

	/**
	 * Every build() creates a new Capability from the builder's current values, so calling it
	 * again after further setter calls gives a separate object.
	 */
	public final Capability build() {
	  return new Capability(this);
	}
  }
}
