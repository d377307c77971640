/*
 * A JcaosException that carries only a message string.
 */
package com.soltato.jcaos.exception;

public class AlgorithmException extends JcaosException
{
	private static final long serialVersionUID = 1L;

	public AlgorithmException(String message)
	{
		super(message);
	}
}
