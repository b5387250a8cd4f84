/*
 * Fetches inbox messages from a remote API and turns them into Message objects for a listener.
 * init applies the environment variables once, and onEnvarsChange stores a positive "limit"
 * (default 5) in a base parameter map held in an AtomicReference. checkMessages copies that map,
 * adds the requested types as strings and runs a "readMessages" call. CheckInboxProxy receives the
 * outcome: on success it parses the "messages" array, and on failure it wraps the last error for
 * the caller's MessagesListener.
 */
package galnofen.android.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.Factory;
import galnofen.android.core.messages.Message;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@Plugin(preload=true,version="1.0")
public class InboxPlugin extends BasePlugin implements MessagesPlugin, EnvarsListener, galnofen.android.core.plugin.interfaces.Plugin
{

    
    /**
     * Key of the JSON array, inside the API response params, that holds the message objects.
     */
    private static final String paramKey = "messages";
    /**
     * Fallback limit used when the envars have no positive "limit".
     */
    private static final int msgLimit = 5;
    
    private static Logger log = new Logger(InboxPlugin.class); 
    /**
     * Base request parameters that every checkMessages call starts from; onEnvarsChange changes
     * this map in place, and checkMessages only copies it.
     */
    private AtomicReference<HashMap<String,Object>> basicConf = new AtomicReference<HashMap<String,Object>>(new HashMap<String,Object>());
    
    
    @Override
    public void init() {
        // Seeds the "limit" entry so requests made before any envars change still carry it.
        onEnvarsChange();
    }


    public void checkMessages(final MessagesListener listener, MessageType... types) {
        
        LinkedList<String> typeList = new LinkedList<String>();
        // Types are sent by their toString names; with no types given, the list is sent empty.
        for(MessageType type:types) typeList.add(type.toString());

        HashMap<String,Object> params = new HashMap<String,Object>();
        // Copies the base parameters so that adding "types" does not leak into the shared map or
        // into later requests.
        params.putAll(basicConf.get());
        params.put("types", typeList);
        
        Api api = Api().withMethod("readMessages").withParams(params).withListeners( new CheckInboxProxy(listener) );

        try
        {
            api.execute();
        }
        catch (GalnofenException e)
        {
            // A synchronous failure from execute reaches the caller through the same failure
            // callback as an API failure.
            listener.onMessagesFailed(e);
        }
        
    }


    @Override
    public void onEnvarsChange()
    {
        // optInt gives 0 when the key is missing or not numeric, so a missing value or -3 becomes
        // 5, while 20 stays 20.
        int limit = getEnvars().optInt("limit");
        if(limit<=0)
            limit = msgLimit;
        basicConf.get().put("limit",limit);
    }
    

    class CheckInboxProxy implements ApiListener
    {
        MessagesListener listener;

        CheckInboxProxy(MessagesListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void apiSuccess(Api api)
        {
            ArrayList<Message> msgs = new ArrayList<Message>();
            JSONArray jsonMsgs = api.getApiResponse().getParams().optJSONArray(paramKey);
            // Checking for null in the loop condition makes a missing or non-array "messages"
            // value produce an empty list.
            for (int i = 0; jsonMsgs != null && i < jsonMsgs.length(); i++)
            {
                JSONObject jsonMsg = jsonMsgs.optJSONObject(i);
                try
                {
                    // A message that fails to build is logged and skipped, and a null result is
                    // dropped, so the list can be shorter than the JSON array.
                    Message msg =  Factory.getMessage(getName(), jsonMsg);
                    if(msg!=null)
                    {
                        msgs.add(msg);
                    }
                }
                catch (GalnofenException e)
                {
                    log.d(e);
                }
            }
            listener.onMessagesReceived(msgs);
        }

        @Override
        public void apiFailed(Api api, List<GalnofenException> e)
        {
            // Only the last exception in the list becomes the cause of the reported failure.
            listener.onMessagesFailed(new GalnofenException("inbox failed", e.get(e.size() - 1)));
        }
        
    }
    

}
