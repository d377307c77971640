/*
 * A JcaosException subtype that carries a message string and nothing else.
 */
package com.soltato.jcaos.exception;

public class UseOrderException extends JcaosException
{
	private static final long serialVersionUID = 1L;

	public UseOrderException(String message)
	{
		super(message);
	}
}
