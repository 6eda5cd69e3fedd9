/*
 * Opens an MKS WebSocket by passing connection details to AuthdClient and wrapping the returned
 * socket in a binary or base64 socket class. The details come straight from the request when
 * mksTicket is given. Otherwise they come from VirtualMachine.acquireMksTicket over VMOMI, after a
 * clone-ticket or user/password login. Failures surface from doWebSocketConnect as
 * RuntimeExceptions.
 */
package com.vmware.mks;

import com.vmware.mks.websocket.Base64MksSocket;
import com.vmware.mks.websocket.BinaryMksSocket2;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.reflect.version.version1;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.Socket;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

public class AuthdAdapterServlet extends WebSocketServlet {

	private static final Log _logger = LogFactory.getLog(AuthdAdapterServlet.class);
	private static final String VMOMI_CLIENT = "VMOMI_CLIENT";

	/**
	 * Returns a new binary or base64 MKS web socket over an authd connection.
	 */
	@Override
	public WebSocket doWebSocketConnect(HttpServletRequest request, String format) {
		_logger.debug("Session ID: " + request.getSession().getId());

		String ticket = sanitize(request.getParameter("mksTicket"));
		String host = sanitize(request.getParameter("host"));
		String portStr = sanitize(request.getParameter("port"));
		// A non-numeric port throws NumberFormatException here, before the try below; an absent or
		// blank port becomes -1.
		int port = portStr != null ? Integer.parseInt(portStr) : -1;
		String cfgFile = sanitize(request.getParameter("cfgFile"));
		String thumbprint = sanitize(request.getParameter("thumbprint"));

		// Without a ticket, the acquired MKS ticket replaces cfgFile, thumbprint, ticket and port;
		// the request's host is kept only when the ticket has no host.
		if (ticket == null) {
			VirtualMachine.MksTicket mksTicket = retrieveMksTicket(request);

			host = mksTicket.host != null ? mksTicket.host : host;
			cfgFile = mksTicket.cfgFile;
			thumbprint = mksTicket.sslThumbprint;
			ticket = mksTicket.ticket;
			port = mksTicket.port;
		} else {
			// Only the presence of the keys is checked, so a blank cfgFile passes and reaches
			// AuthdClient as null.
			requireParams(request, "cfgFile", "mksTicket");
		}

		try {
			Socket socketConnection = createSocketConnection(host, port, cfgFile, ticket, thumbprint);

			// A missing format defaults to binary; the unsupported-format exception thrown below
			// is caught and wrapped again by the catch.
			if (format == null || "binary".equalsIgnoreCase(format)) {
				return new BinaryMksSocket2(socketConnection);
			} else if ("base64".equalsIgnoreCase(format)) {
				return new Base64MksSocket(socketConnection);
			} else {
				socketConnection.close();
				throw new RuntimeException("Unsupported protocol: " + format);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates and establishes connections and returns it.
	 */
	private Socket createSocketConnection(String host, int port, String cfgFile, String ticket, String thumbprint) throws Exception {
		return new AuthdClient(host, port, cfgFile, ticket, thumbprint).connect();
	}

	/**
	 * Empty or whitespace-only strings become null; other strings come back untrimmed, so " a "
	 * stays " a ".
	 */
	private static String sanitize(String str) {
		if(str == null) return null;
		if("".equals(str.trim())) return null; 
		return str;
	}

	/** Initialize VmodlContext for VMOMI communication */
	protected static void initVmomi() {
		// Bindings are loaded through the context class loader, which is set here to the loader of
		// version1.
		Thread.currentThread().setContextClassLoader(version1.class.getClassLoader());

		boolean vmomiContextNeedsInitialization;
		try {
			// A getContext that throws is treated like a missing context, so initContext runs in
			// both cases.
			vmomiContextNeedsInitialization = VmodlContext.getContext() == null;
		} catch (Exception e) {
			vmomiContextNeedsInitialization = true;
		}
		
		if (vmomiContextNeedsInitialization) {
			final String[] evdatixPackages = new String[] { 
					"com.vmware.vim.binding.vim" 
			};
			VmodlContext.initContext(evdatixPackages);
		}
	}

	private VirtualMachine.MksTicket retrieveMksTicket(HttpServletRequest request) {
		requireParams(request, "host", "vmId");
		
		VmomiClient vmomiClient = null;
		
		initVmomi();
		
		try {
			// The host is passed in unsanitized; requireParams above only ensured the key exists.
			vmomiClient = new VmomiClient(request.getParameter("host"), sanitize(request.getParameter("thumbprint")));
		} catch (Exception e) {
			_logger.error(e);
			throw new RuntimeException(e);
		}

		// Login runs only when the client has no user session yet; a non-blank sessionTicket takes
		// precedence over user and pass.
		if (vmomiClient.getUserSession() == null) {
			String cloneTicket = sanitize(request.getParameter("sessionTicket"));
			try {
				if (cloneTicket != null) {
					vmomiClient.loginByCloneTicket(cloneTicket);
				} else {
					requireParams(request, "user", "pass");

					vmomiClient.loginByUserPass(request.getParameter("user"), request.getParameter("pass"), sanitize(request.getParameter("locale")));
				}
			} catch (Exception e) {
				_logger.error(e);
				throw new RuntimeException(e);
			}
		}

		// The vmId parameter becomes the ID of a VirtualMachine managed object reference for the
		// stub.
		ManagedObjectReference vmRef = new ManagedObjectReference();
		vmRef.setType("VirtualMachine");
		vmRef.setValue(request.getParameter("vmId"));

		VirtualMachine vm = vmomiClient.getClient().createStub(VirtualMachine.class, vmRef);

		return vm.acquireMksTicket();
	}

	private void requireParams(HttpServletRequest request, String... params) {
		for (String param : params) {
			// Only key presence is checked, so an empty value passes; the first missing name
			// throws.
			if (!request.getParameterMap().containsKey(param)) {
				_logger.debug("Required parameter '" + param + "' is missing.");
				throw new RuntimeException("Required parameter '" + param + "' is missing.");
			}
		}
	}

}
