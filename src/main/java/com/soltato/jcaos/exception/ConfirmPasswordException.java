/*
 * A JcaosException subclass holding nothing beyond its message.
 */
package com.soltato.jcaos.exception;

public class ConfirmPasswordException extends JcaosException
{
	private static final long serialVersionUID = 1L;

	public ConfirmPasswordException(String message)
	{
		super(message);
	}
}
