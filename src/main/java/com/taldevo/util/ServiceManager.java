/*
 * Fetches a system service binder by name through the platform's hidden service registry, logs
 * what came back, and returns it; a failed reflective call surfaces as RuntimeException.
 */
package com.taldevo.util;

import android.os.IBinder;
import android.util.Log;

public class ServiceManager
{
	public static IBinder getService( String name )
	{
		// invokeInAccesibleMethodInHiddenClass is a generic static helper method for reflection
		IBinder svc = Reflection.< IBinder > invokeInAccesibleMethodInHiddenClass( 	"android.os.ServiceManager" , 
																			"getService" , 
																			new Class[]{ String.class } , 
																			name );
		Log.d( "ServiceManager" , "got " + svc + " for requested service: " + name);
		return svc; 
	}
}
