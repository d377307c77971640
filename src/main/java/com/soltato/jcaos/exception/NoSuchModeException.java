/*
 * A JcaosException that carries only its message text.
 */
package com.soltato.jcaos.exception;

public class NoSuchModeException extends JcaosException
{
	private static final long serialVersionUID = 1L;

	public NoSuchModeException(String message)
	{
		super(message);
	}
}
