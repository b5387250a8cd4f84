/*
 * Presents configured offers, each tied to a mediation zone, and launches a takeover for the one
 * the user picks. getFeed keeps only the "offeringItems" whose zone the mediation manager can
 * mediate, and getOffers and isAvailable build on it. showOffers hands the feed, the "messages"
 * object and the caller's listener to an OffersProxy, which loads a single offer directly or shows
 * a chooser dialog for several. The proxy forwards takeover callbacks to the caller on the UI
 * thread and, on dismissal, also requests Credits messages and passes their results straight
 * through.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.mediation.MediationManager;
import galnofen.android.core.messages.Message;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.OffersListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "1.0")
public class OffersPlugin extends BasePlugin implements EnvarsListener, galnofen.android.core.plugin.interfaces.Plugin 
{
	private static final String KEY_MSG = "messages";
	private static final String KEY_ERRMSG = "errorMessage";
	private static final String KEY_OFFERINGITEMS = "offeringItems";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ZONE = "zone";
	
	private static Logger log = new Logger(OffersPlugin.class);

	@Override
	public void init() 
	{		
	}
	
	@Override
    public void onEnvarsChange() 
	{
    }
	
	public void showOffers(OffersListener offersListener, Activity activity)
	{
        // The feed is computed once here, so dialog indexes refer to this snapshot.
        JSONArray feed = getFeed();
        OffersProxy proxy = new OffersProxy(
        		getMessage(),
        		feed, 
        		offersListener, 
        		activity, 
        		Galnofen.INSTANCE.getMediationManager()
        		);
        proxy.showOffers();
	}

	public JSONObject getOffers()
	{
        JSONObject result;
        try {
            // JSONObject.put with a null value removes the key, so without a "messages" object
            // only the offering items appear.
            result = new JSONObject()
                        .put(KEY_MSG, getMessage())
                        .put(KEY_OFFERINGITEMS, getFeed());
        } catch (JSONException e) {
            result = new JSONObject();
        }
        return result;
	}

	public JSONObject getMessage()
	{
		 // Returns null when the envars have no "messages" object; the proxy then uses a default
		 // dialog title.
		 return getEnvars().optJSONObject(KEY_MSG);
	}
	
	public JSONArray getFeed()
    {
		JSONArray feed = new JSONArray();
		JSONArray offeringItem = getEnvars().optJSONArray(KEY_OFFERINGITEMS);
        for (int i = 0; offeringItem != null && i < offeringItem.length(); i++) 
        {
            JSONObject offer = offeringItem.optJSONObject(i);
            // optString gives "" for an offer without a zone, and the mediation manager decides
            // whether that zone is usable.
            String zone = offer.optString(KEY_ZONE);
            if (Galnofen.INSTANCE.getMediationManager().canMediateTakeover(zone))
            {
            	feed.put(offer);
            }
        }
        return feed;
    }

	public boolean isAvailable(String feature)
    {
        // The feature argument is not used, and the feed is rebuilt on every call.
        return getFeed().length()>0; 
    }

	class OffersProxy implements OffersListener 
	{
		private OffersListener listener;
		private Activity activity;
		private MediationManager mediationManager;
		private JSONArray feed;
		private JSONObject message;

		OffersProxy(JSONObject message, JSONArray feed, OffersListener listener, Activity activity, MediationManager manager) 
		{
			this.message = message;
			this.feed = feed;
			this.listener = listener;
			this.activity = activity;
			this.mediationManager = manager;
		}
		
		public void showOffers()
		{
			final OffersListener proxyListener = this;
			// An empty feed goes straight to the failure callback without showing any UI.
			if(feed.length() > 0)
	        {
	        	// A single offer skips the dialog; an exception from loadTakeover becomes a
	        	// failure callback.
	        	if (feed.length() == 1) 	   
	        	{
	        		String zone = feed.optJSONObject(0).optString(KEY_ZONE); 
	        		try 
	        		{
	        			mediationManager.loadTakeover(zone, proxyListener, activity);
					} 
	        		catch (Exception e) 
					{
						log.d(e);
						didFailedToLoadTakeover();
					}
		        } 
	        	else 
	        	{
	        		// Dialog items are the offer titles ("" when missing), and item index i
	        		// matches feed index i.
	        		String[] items = new String[feed.length()];
			        for (int i = 0; i < feed.length(); i++) 
			        {
			            JSONObject feedItem = feed.optJSONObject(i);
			            items[i] = feedItem.optString(KEY_TITLE,"");
			        }
			        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			        // Falls back to "title" when there is no message object or it has no title.
			        builder.setTitle(message == null ? "title" : message.optString(KEY_TITLE, "title"));
		            builder.setItems(items, new DialogInterface.OnClickListener()
		            {
		            	public void onClick(DialogInterface dialog, final int i) 
		            	{
		            		// The takeover load for the chosen item is posted to the activity's UI
		            		// thread.
		            		activity.runOnUiThread(new Runnable()
			            	{
								@Override
								public void run()
								{
									String zone = feed.optJSONObject(i).optString(KEY_ZONE); 
					        		try 
					        		{
					        			mediationManager.loadTakeover(zone, proxyListener, activity);
									} 
					        		catch (Exception e) 
									{
										log.d(e);
										didFailedToLoadTakeover();
									}						
								}
							});	            
						}
					});
		            // Cancelling the dialog calls the caller's listener directly, not the proxy's
		            // onDismissTakeover, so no Credits check is made.
		            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							listener.onDismissTakeover();
							
						}
					});
		            AlertDialog alert = builder.create();
		            alert.show();
	        	}
	            
	        }
	        else 
	        {
	        	didFailedToLoadTakeover();
	        }
		}

		public void didFinishedLoadingTakeover() 
		{
			// The call is re-posted so the caller's listener runs on the activity's UI thread.
			activity.runOnUiThread(new Runnable()
        	{
				@Override
				public void run()
				{
					listener.didFinishedLoadingTakeover();
				}
			});	            
        }

		public boolean shouldShowTakeover() 
		{
    		// This answer is returned synchronously on the calling thread, not posted to the UI
    		// thread.
    		return listener.shouldShowTakeover();
        }

		public void onDismissTakeover() 
		{
			// The Credits check starts before the dismissal is forwarded, and its results come
			// back to this proxy through onMessagesReceived or onMessagesFailed.
			mediationManager.checkMessages(this, MessageType.Credits);
				
			activity.runOnUiThread(new Runnable()
        	{
				@Override
				public void run()
				{
	        		listener.onDismissTakeover();
				}
			});	            
    	}

		public void didFailedToLoadTakeover() 
		{
			activity.runOnUiThread(new Runnable()
        	{
				@Override
				public void run()
				{
					listener.didFailedToLoadTakeover();
				}
			});	            
        }
        
        public void onMessagesReceived(List<Message> messages) 
        {
			// Messages pass straight through on whichever thread delivers them, unlike the
			// takeover callbacks.
			listener.onMessagesReceived(messages);
		}
		
		public void onMessagesFailed(GalnofenException e) 
		{
			listener.onMessagesFailed(e);
		}
	}
}
