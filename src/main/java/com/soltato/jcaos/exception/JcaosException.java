/*
 * Checked exception holding a message; when debug output is on, each construction logs that
 * message under the runtime class's simple name.
 */
package com.soltato.jcaos.exception;

import com.soltato.jcaos.Debug;

/**
 * JCAOS exception
 * 
 */
public class JcaosException extends Exception
{
	private static final long serialVersionUID = 1914713988052518326L;

	public JcaosException(String message)
	{
		super(message);
		if(Debug.isEnabled())
			Debug.log(Debug.LEVEL, getClass(), getClass().getName().substring(getClass().getName().lastIndexOf(".")+1), "", message);
	}
}
