package com.acme.bad;

import com.acme.version.v1;


/** A public type that uses an @internal one. */
@v1
public class Holder {
   public Secret secret;
}
