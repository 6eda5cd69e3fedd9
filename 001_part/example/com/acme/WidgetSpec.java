/*
 * Holds the data that describes how a widget is made; key and size are required, and the rest are
 * optional.
 */
package com.acme;

import com.acme.version.v1;
import com.acme.version.v2;

import evdatix.DateTime;
import evdatix.list;
import evdatix.optional;
import evdatix.secret;

/** How a widget is made. */
@v1
public class WidgetSpec {
   public String key;
   public int size;
   @optional public Color color;
   @optional @list public String[] tags;
   @secret @optional public String password;
   /**
    * This field was added in version 2.
    */
   @v2 @optional public DateTime created;
}
