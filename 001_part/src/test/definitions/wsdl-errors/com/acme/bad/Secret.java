package com.acme.bad;

import com.acme.version.v1;

import evdatix.internal;

/** Not public. */
@v1 @internal
public class Secret {
}
