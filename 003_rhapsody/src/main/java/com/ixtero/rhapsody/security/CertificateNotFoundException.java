/*
 * Subtype of this package's checked SecurityException, not java.lang.SecurityException, with an
 * optional cause.
 */
package com.ixtero.rhapsody.security;

public class CertificateNotFoundException extends SecurityException {

	private static final long serialVersionUID = 1L;

	public CertificateNotFoundException(final String message) {

		super(message);

	}

	public CertificateNotFoundException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
