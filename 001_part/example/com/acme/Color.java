package com.acme;

import com.acme.version.v1;

/** The colours a widget comes in. */
@v1
public enum Color { red, green, blue }
