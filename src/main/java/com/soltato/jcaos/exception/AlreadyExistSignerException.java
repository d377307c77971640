/*
 * Thrown by SignedDataGenerator.getTBSData when the certificate's signer has already signed.
 */
package com.soltato.jcaos.exception;

public class AlreadyExistSignerException extends JcaosException
{
	private static final long serialVersionUID = 1L;

	public AlreadyExistSignerException(String message)
	{
		super(message);
	}
}
