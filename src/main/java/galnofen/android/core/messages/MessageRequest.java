/*
 * Fans one message request out to every registered MessagesPlugin and merges their answers into a
 * single callback to the caller's listener. start snapshots the plugin list, and each plugin then
 * reports back through onMessagesReceived or onMessagesFailed on this object. A plugin that throws
 * from checkMessages is counted as failed on the spot. Every answer raises a shared counter, and
 * once it reaches the plugin count, callback posts the result on the services callback handler.
 * The request succeeds if at least one plugin delivered messages.
 */
package galnofen.android.core.messages;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import galnofen.android.core.Galnofen;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.util.Logger;

public class MessageRequest implements MessagesListener{
	
	private MessagesListener listener;
	private MessageType[] messageTypes;
	private List<MessagesPlugin> plugins;
	/**
	 * Counts successes and failures alike; it is compared with plugins.size() to detect the last
	 * answer.
	 */
	private AtomicInteger noOfCallback = new AtomicInteger(0);
	private boolean success;
	private List<Message> messages = new LinkedList<Message>();
	private final GalnofenContext context;
	private final GalnofenServices services;
	
	private static Logger log = new Logger(MessageRequest.class);
	public MessageRequest(GalnofenServices services,GalnofenContext context,MessagesListener listener,MessageType...messageTypes) {
		this.listener = listener;
		this.messageTypes = messageTypes;
		this.context = context;
		this.services = services;
	}
		
	public void start() throws GalnofenException
	{
		plugins = new LinkedList<MessagesPlugin>(); 
		plugins.addAll(getPlugins());
		// With no plugins the failure path runs once, and since 1 >= 0 the listener is told of the
		// failure at once.
		if (plugins.size()>0)
		{
			for (MessagesPlugin plugin : plugins)
			{
				try
				{
					plugin.checkMessages(this, messageTypes);
				}
				catch (Throwable e)
				{
					onMessagesFailed(new GalnofenException(e));
					log.d(new GalnofenException(e));
				}
			}		
		}
		else
		{
			onMessagesFailed(new GalnofenException("No Plugin Avaiable"));
		}
	}
	
	public LinkedList<MessagesPlugin> getPlugins() throws GalnofenException
	{
		return Galnofen.INSTANCE.getPluginManager().getPlugins(MessagesPlugin.class);
	}

	public synchronized void onMessagesReceived(List<Message> messages) {
		// One successful plugin is enough: success stays true even if later plugins fail.
		success = true;
		noOfCallback.incrementAndGet();
		this.messages.addAll(messages);
		callback();		
	}
	
	public synchronized void onMessagesFailed(GalnofenException e) {
		noOfCallback.incrementAndGet();
		callback();		
	}
	
	public void callback()
	{
		int count = noOfCallback.get();
		// Example: with three plugins, the first two answers do nothing and the third posts the
		// merged result.
		if (count>=plugins.size())
		{
			final Handler handler = services.getCallbackHandler();
			if (success)
			{
				// The listener receives this request's own list, not a copy.
				final List<Message> messages = this.messages;
				handler.post(new Runnable() {

					public void run() {
						try {
							listener.onMessagesReceived(messages);
						} catch (Exception e) {
							log.e(e);
						}
						
					}
				});
			}
			
			else
			{
				handler.post(new Runnable() {

					public void run() {
						
						try {
							listener.onMessagesFailed(new GalnofenException("All messages plugin failed "+plugins.toString()));
						} catch (Exception e) {
							log.e(e);
						}
						
					}
				});
			}
		}
	}
}
