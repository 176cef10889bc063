/*
 * Holds MoreGames backends by module identifier in a static map and forwards init, display and
 * dispose calls to them on the activity's UI thread. create() builds a backend by reflection and
 * must come before the other calls for the same identifier; calls for unknown identifiers do
 * nothing. Play-button clicks go back to native code through NativeMessageHandler, using the
 * object set in configure().
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class MoreGamesManager {

    private static HashMap<String, MoreGamesBackend> sBackends = new HashMap<String, MoreGamesBackend>();
    /**
     * Stays zero until configure() is called; NativeMessageHandler sends nothing for object 0.
     */
    private static int sCallbackObject = 0;
  
    public static void configure(int callbackObject) {
    	sCallbackObject = callbackObject;
    }

    public static boolean create(String moduleIdentifier, String backendClass, HashMap<String, String> properties) {
    	MoreGamesBackend moreGamesBackend = createBackend(moduleIdentifier, backendClass, properties);
    	if (moreGamesBackend != null) {
    		// A second create with the same identifier replaces the earlier backend in the map
    		// without disposing it.
    		sBackends.put(moduleIdentifier, moreGamesBackend);
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public static void init(String moduleIdentifier) {
        final MoreGamesBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
	        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
	        	public void run() {
	        		backend.init();
	        	}
	        });
        }
    }
    
    public static void dispose(String moduleIdentifier) {
        // The backend leaves the map at once, so later calls for this identifier are ignored even
        // before its dispose() runs on the UI thread.
        final MoreGamesBackend backend = sBackends.remove(moduleIdentifier);
        if (backend != null) {
	        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
	        	public void run() {
	        		backend.dispose();
	        	}
	        });
        }
    }

    public static void displayMoreGames(String moduleIdentifier) {
        final MoreGamesBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
        	FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
        		public void run() {
        			backend.displayMoreGames();
        		}
        	});
        }
    }
    
    /**
     * The class must be a MoreGamesBackend with a public (String, HashMap) constructor. Each
     * listed reflection failure prints its stack trace and yields null, which makes create()
     * return false.
     */
    private static MoreGamesBackend createBackend(String moduleIdentifier, String className, HashMap<String, String> properties) {
    	try {
			Class<?> backendClass = Class.forName(className);
			Constructor<?> constructor = backendClass.getConstructor(new Class[] {String.class, HashMap.class});
			return (MoreGamesBackend) constructor.newInstance(moduleIdentifier, properties);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return null;
    }

	public static void fireOnPlayButtonClicked(String moduleIdentifier) {
    	// The enum ordinal is sent as the method id, so CALLBACK_ON_PLAY_BUTTON_CLICKED travels as
    	// 0, and reordering the constants changes the ids sent.
    	NativeMessageHandler.fireNativeCallback(
    			sCallbackObject, 
    			CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(), 
    			moduleIdentifier);
    }
        
    public enum CallbackMethods {
    	CALLBACK_ON_PLAY_BUTTON_CLICKED;
    }
    
}
