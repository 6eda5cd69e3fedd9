package com.acme.bad;

import com.acme.version.v1;

import evdatix.DynamicData;

/** A public type that uses an @internal one. */
@v1
public class Holder extends DynamicData {
   public Secret secret;
}
