/*
 * Loads a class through the caller's class loader. When that loader is null, as for bootstrap
 * classes, it falls back to Class.forName inside a privileged action. Any load failure yields
 * null.
 */
package reflect;

import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class ClassLoading {
	public static Class loadClassByName(final Class callerClass, final String className) {
		try {
		    ClassLoader classLoader = callerClass.getClassLoader();
		    if(classLoader != null)
		    	return classLoader.loadClass(className);
		    else {
		    	return (Class) AccessController.doPrivileged(new PrivilegedAction() {
		   			public Object run() {
		   				try {
		   					return Class.forName(className);
		   				} catch (Exception ex) {
		   					return null;
		   				}
		   			}
		   		});
		    }
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
