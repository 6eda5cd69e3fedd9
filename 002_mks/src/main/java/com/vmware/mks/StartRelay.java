package com.vmware.mks;

import authd.AuthDaemon;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the relay web app (this module's src/main/webapp) in an embedded Jetty 8 on 127.0.0.1,
 * together with the authentication-daemon stand-in, and prints the URLs to open.
 * Usage: StartRelay [port] (default 8080); the stand-ins read their settings from system properties.
 */
public final class StartRelay {
   public static void main(String[] args) throws Exception {
      AuthDaemon authd = AuthDaemon.start(0);
      int port = startRelay(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
      String relay = "ws://127.0.0.1:" + port + "/console?";
      // The first system property starting with mks.vm. gives the vmId (its suffix) and the
      // cfgFile (its value). With no such property, the vmId is empty and the cfgFile prints as
      // "null". With several, which one is taken is not defined, since the names come from a set.
      String vm = System.getProperties().stringPropertyNames().stream()
            .filter(name -> name.startsWith("mks.vm.")).findFirst().orElse("mks.vm.");
      System.out.println(authd);
      System.out.println("relay (subprotocol binary or base64), with a ticket: " + relay + "mksTicket="
            + encode(System.getProperty("mks.authd.ticket")) + "&cfgFile=" + encode(System.getProperty(vm))
            + "&host=127.0.0.1&port=" + authd.getPort() + "&thumbprint=" + authd.getThumbprint());
      System.out.println("relay without a ticket: " + relay + "host=127.0.0.1&vmId=" + encode(vm.substring("mks.vm.".length()))
            + "&user=" + encode(System.getProperty("mks.user")) + "&pass=" + encode(System.getProperty("mks.password")));
   }

   /** Starts the relay web app on 127.0.0.1:port (0: any free one); returns the port. */
   public static int startRelay(int port) throws Exception {
      // From a classes folder two levels below the module, such as target/classes, this resolves
      // to the module's src/main/webapp.
      File classes = new File(StartRelay.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return startJetty(port, new WebAppContext(new File(classes, "../../src/main/webapp").getCanonicalPath(), "/"));
   }

   /** Starts Jetty with the handler on 127.0.0.1:port (0: any free one); returns the port. */
   public static int startJetty(int port, Handler handler) throws Exception {
      Server server = new Server();
      SelectChannelConnector connector = new SelectChannelConnector();
      connector.setHost("127.0.0.1");
      connector.setPort(port);
      server.addConnector(connector);
      server.setHandler(handler);
      server.start();
      // This is the port actually bound after start, so it differs from the argument when 0 was
      // asked.
      return connector.getLocalPort();
   }

   private static String encode(String value) {
      // String.valueOf turns a missing property into "null" instead of a NullPointerException.
      return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
   }
}
