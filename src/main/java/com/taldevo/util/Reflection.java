/*
 * Calls a non-public static method of a class looked up by name, using reflection, and routes each
 * caught reflection failure through one handler that either wraps it in a RuntimeException or only
 * logs a warning. The generic caller always uses the throwing form, so a failed lookup or call
 * never returns quietly.
 */
package com.taldevo.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection
{
	public static void handleReflectionException( Exception e )
	{
		handleReflectionException( e , true );
	}
	
	public static void handleReflectionException( Exception e , boolean throwException )
	{
		if ( throwException )
		{
			// Wrapping turns the checked reflection exceptions into an unchecked one, so callers
			// need no throws clause.
			throw new RuntimeException( "Unexpected reflection error" , e );	
		}
		else
		{
			Log.w( "Reflection" , "reflection call failed, not throwing exception:\n" + e );
		}
	}
	
	//------------------------------------------------
	// call an inaccessible static method of a hidden class through reflection
	@SuppressWarnings( "unchecked" )
	public static < T > T invokeInAccesibleMethodInHiddenClass( 	String cls_name , 
																	String funcName , 
																	Class<?>[] parameterTypes ,
																	Object... args ) 
	{
		T ret = null;
		try
		{
			Class<?> cls_ = Class.forName( cls_name );
			Method func = cls_.getDeclaredMethod( funcName , parameterTypes );
			// Without this the non-public target makes invoke fail with IllegalAccessException.
			func.setAccessible( true );
			// The receiver is null because the target is static; an exception thrown inside the
			// target arrives wrapped as InvocationTargetException.
			Object o = func.invoke( null , args );
			if (o != null)
				ret = (T) o;
		}
		catch ( SecurityException e )
		{
			handleReflectionException( e );
		}
		catch ( IllegalArgumentException e )
		{
			handleReflectionException( e );
		}
		catch (NoSuchMethodException e)
		{
			handleReflectionException( e );
		}
		catch (IllegalAccessException e)
		{
			handleReflectionException( e );
		}
		catch (InvocationTargetException e)
		{
			handleReflectionException( e );
		}
		catch (ClassNotFoundException e)
		{
			handleReflectionException( e );
		}
		
		// Null here means the target returned null or was void.
		return ret;
	}
}
