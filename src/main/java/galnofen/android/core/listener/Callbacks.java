package galnofen.android.core.listener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.util.Logger;

/**
 * <p>
 * <code>Callbacks</code> is to help manage {@link GalnofenCallback}. It is thread-safe.
 * Uses java reflection for proxy.
 * 
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @hide
 */
public class Callbacks implements InvocationHandler{
	
	//array list to hold the callback object that implement particular callback interface
	private final ConcurrentHashMap<Class, CopyOnWriteArrayList<GalnofenCallback>> callbackContainer;
	private final ConcurrentHashMap<Class,Object> proxyCache = new ConcurrentHashMap<Class, Object>();
	private static final Logger log = new Logger(Callbacks.class);
	
	/**
	 * Instantiates a new callbacks.
	 */
	public Callbacks(){
		this(new ConcurrentHashMap<Class, CopyOnWriteArrayList<GalnofenCallback>>());
	}
	
	/**
	 * Instantiates a new callbacks.
	 *
	 * @param callbackContainer the callback container
	 */
	public Callbacks(ConcurrentHashMap<Class, CopyOnWriteArrayList<GalnofenCallback>> callbackContainer){
		this.callbackContainer = callbackContainer;
		
	}
	
	
	/**
	 * Gets the callback container based on particular callback type
	 *
	 * @param clz the class
	 * @return the callback container
	 */
	@SuppressWarnings("unchecked")
	private <T extends GalnofenCallback> CopyOnWriteArrayList<T> getCallbackContainer(Class<? extends GalnofenCallback> clz){
		
		// An unknown type gets a new empty list registered for it, so lookups such as hasCallback
		// also add a map entry.
		CopyOnWriteArrayList<GalnofenCallback> container = null;
		if(this.callbackContainer.containsKey(clz)){
			
			container = this.callbackContainer.get(clz);
			
		}else{
			
			this.callbackContainer.putIfAbsent(clz, new CopyOnWriteArrayList<GalnofenCallback>());
			container = this.callbackContainer.get(clz);
			
		}
		
		return (CopyOnWriteArrayList<T>) container;
	}
	
	/**
	 * Adds the callback object
	 *
	 * @param callback the callback
	 */
	public void addCallback(GalnofenCallback callback){
		try{
			if(callback!=null && callback  instanceof GalnofenCallback){
				// getInterfaces returns only the interfaces declared directly on the concrete
				// class, not those inherited from superclasses. The callback is filed under each
				// of them that extends GalnofenCallback.
				Class[] interfaces = callback.getClass().getInterfaces();
				for(Class<? extends GalnofenCallback> implInterface: interfaces){
					// those interface extends GalnofenCallback
					if(GalnofenCallback.class.isAssignableFrom(implInterface)){
						
						CopyOnWriteArrayList<GalnofenCallback> container= getCallbackContainer(implInterface);
						
						//remove duplicated callback
						GalnofenCallback removeIt = null;
						// At most one callback per concrete class is kept per interface, so a new
						// instance replaces any earlier one of the same class.
						for(GalnofenCallback l : container){
							if(l.getClass().equals(callback.getClass())){
								removeIt = l;
							} 
						}
						if(removeIt != null){
							container.remove(removeIt);
						}
						if(!container.contains(callback)){
							container.add(callback);
						}
						
					}
					
				}
			}else{
				log.e("Failed to remove callback %s is null",callback);
			}	
		}catch(Exception e){
			log.e(e);
		}	
	}
	
	
	/**
	 * Removes the callback.
	 *
	 * @param callback the callback
	 */
	public void removeCallback(GalnofenCallback callback){
		try{
			if(callback!=null && callback  instanceof GalnofenCallback){	
				Class[] interfaces = callback.getClass().getInterfaces();
				for(Class<? extends GalnofenCallback> implInterface: interfaces){
					if(GalnofenCallback.class.isAssignableFrom(implInterface)){
						CopyOnWriteArrayList<GalnofenCallback> container = getCallbackContainer(implInterface);
						if(container.contains(callback)){
							container.remove(callback);
						}
					}
				}
			}else{
				log.e("Failed to remove callback %s is null",callback);
			}	
		}catch(Exception e){
			log.e(e);
		}		
	}
	
	
	
	
	/**
	 * Gets the proxy callback.
	 * all the methods called on proxy is pass to the invoke() 
	 * @param clz the class
	 * @return the proxy callback
	 */
	@SuppressWarnings("unchecked")
	public <T extends GalnofenCallback> T  getCallback(Class<? extends GalnofenCallback> clz){
		T proxy = null;
	
		try{
			if(! proxyCache.containsKey(clz)){
				// One proxy per interface is created and reused, and every call on it goes to
				// invoke.
				proxy = (T)Proxy.newProxyInstance(Callbacks.class.getClassLoader(), new Class[]{clz}, this);
				proxyCache.put(clz, proxy);
			}else{
				proxy = (T)proxyCache.get(clz);
			}
		}catch(ClassCastException e){
			log.e(e);
		}
		
		return proxy;
	}
	
	
	
	
	/**
	 * Checks for callbacks of a particular type
	 * fast O(1) performance
	 * @param clz the class
	 * @return true, if successful
	 */
	public boolean hasCallback(Class<? extends GalnofenCallback> clz){
		return !getCallbackContainer(clz).isEmpty();
	}


	
	/**
	 * Propagate the method to all the callback that implement the particular interface
	 */
	public Object invoke(Object proxy, Method method, Object[] args)throws Throwable {
		// Dispatch is keyed by the proxy's interface, so a method inherited from a parent interface
		// reaches the callbacks registered under the interface the proxy was asked for.
		CopyOnWriteArrayList<GalnofenCallback> container = getCallbackContainer((Class<GalnofenCallback>)proxy.getClass().getInterfaces()[0]);
		for(GalnofenCallback callback :container){
			try {
				method.invoke(callback, args);
			}catch (Exception e) {
				log.e(e);
			}
		}
		
		return proxy;
		
	
	}

}
