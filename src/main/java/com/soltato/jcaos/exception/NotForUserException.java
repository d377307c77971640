/*
 * Exception type from the jcaos package that carries only a message.
 */
package com.soltato.jcaos.exception;

public class NotForUserException extends JcaosException
{
	private static final long serialVersionUID = 1L;

	public NotForUserException(String message)
	{
		super(message);
	}
}
