/*
 * Checked exception for input that cannot be parsed; when debug output is on, construction logs
 * the message under the runtime class's simple name.
 */
package com.soltato.jcaos.exception;

import com.soltato.jcaos.Debug;

/**
 * 데이터 파싱 예외
 * 
 */
public class ParsingException extends Exception
{
	private static final long serialVersionUID = 1009538349394573692L;

	public static boolean debugEnabled = false;
	
	public ParsingException(String message)
	{
		super(message);
		if(Debug.isEnabled())
			Debug.log(Debug.LEVEL, getClass(), getClass().getName().substring(getClass().getName().lastIndexOf(".")+1), "", message);
	}
}
