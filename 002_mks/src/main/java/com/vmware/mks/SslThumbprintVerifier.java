package com.vmware.mks;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accepts a certificate only when its thumbprint string equals one of the configured thumbprints
 * exactly.
 */
public class SslThumbprintVerifier implements ThumbprintVerifier {
	private static final Log _logger = LogFactory.getLog(SslThumbprintVerifier.class);

	/** The supported thumbprints. */
	private String[] _thumbprints;

	/**
	 * Get the single thumbprint.
	 *
	 * @return the single thumbprint, or null if multiple thumbprints where
	 *         set.
	 */
	public String getThumbprint() {
		// Returns null both when nothing is set and when more than one thumbprint is set.
		if (_thumbprints != null && _thumbprints.length == 1) {
			return _thumbprints[0];
		}
		return null;
	}

	/**
	 * Set the single thumbprint.
	 *
	 * @param thumbPrint The single thumbprint.
	 */
	public void setThumbprint(final String thumbPrint) {
		_thumbprints = new String[] {thumbPrint};
	}

	/**
	 * Get the supported thumbprints.
	 *
	 * @return the supported thumbprints.
	 */
	public String[] getThumbprints() {
		return _thumbprints;
	}

	/**
	 * Set the supported thumbprints.
	 *
	 * @param thumbPrints The supported thumbprints.
	 */
	public void setThumbprints(final String[] thumbPrints) {
		_thumbprints = thumbPrints;
	}

	@Override
	public Result verify(final String thumbprint) {
		_logger.debug("Verifying the ssl certificate: " + thumbprint);
		if (_thumbprints != null) {
			for (final String supported : _thumbprints) {
				// The match is exact and case-sensitive, with no removal of ':'. A null entry
				// throws NullPointerException. A null array or no match gives MISMATCH.
				if (supported.equals(thumbprint)) {
					return Result.MATCH;
				}
			}
		}
		return Result.MISMATCH;
	}

	/**
	 * Log the success message and do not throw any exception. This method
	 * also does not check if the certificate has expired or its
	 * commonName does not match with the host name.
	 *
	 * @param chain             the cert chain we are connecting to.
	 * @param thumbprint        the computed thumbprint.
	 * @param result            the MATCH result.
	 * @param conditionFailed   unused flag indicating if any SSL condition
	 *                          failed.
	 * @param alwaysTrustUnknownCA unused flag indicating if unknown CA
	 *                             should be trusted.
	 * @throws SSLException never
	 */
	public void onSuccess(final X509Certificate[] chain, final String thumbprint,
			final Result result, final boolean conditionFailed, final boolean alwaysTrustUnknownCA) throws SSLException {
		// Only logs. It never throws and never inspects the chain, the result or the flags.
		if (thumbprint != null && !thumbprint.equals("")) {
			_logger.debug("Ssl certificate is verified successfully: " + thumbprint);
		}
	}
}
