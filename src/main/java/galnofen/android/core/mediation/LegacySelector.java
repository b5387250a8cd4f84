package galnofen.android.core.mediation;

import java.util.ArrayList;
import java.util.Random;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @see MediationManager
 * 
 * @hide
 */
@SuppressWarnings("serial")
public class LegacySelector  implements Selector {
	private static Logger log = new Logger(LegacySelector.class);
	
	
	private ArrayList<String> pool = new ArrayList<String> ();
	private int maxSize = 20;
	
	/**
	 * Instantiates a new selector.
	 *
	 * @param conf the configuration for ad 
	 * @throws GalnofenException the galnofen exception
	 */
	public LegacySelector(JSONObject conf) throws GalnofenException{
		
		JSONArray arr = conf.names() ;
		
		// An empty configuration has no names, so a zone without configured plugins fails here.
		if(arr == null){
			throw new GalnofenException("empty selection");
		}
		
		double totalWeight = 0;
		for(int i =0; i < arr.length();i++){
			totalWeight += conf.optDouble(arr.optString(i), 0) ;
		}
		
	
		for(int i =0; i < arr.length();i++){
			String key = arr.optString(i);
			double pluginWeight= conf.optDouble(key);
			// A missing, non-numeric or non-positive weight leaves the plugin out.
			if(Double.isNaN(pluginWeight) || pluginWeight <= 0){
				//disable 
				continue ;
			}
			
			// Each plugin gets count+1 pool entries. With weights 3 and 1 (total 4) and maxSize
			// 20, 3/4*20 = 15 gives 16 entries and 1/4*20 = 5 gives 6.
			int count = (int) (pluginWeight / totalWeight * maxSize);
			for(int j =0; j<=count ;j++){
				this.pool.add(key);
			}
		}
		
	
	}
	
	
	@Override
	public String next(){
	
		if(pool.size() == 0){
			return null;
		}


		Random rand = new Random(System.nanoTime());
		int i = rand.nextInt(pool.size());
		final String key = pool.get(i);
		// drop every entry of the chosen key so it is not picked again
		this.pool.removeAll(new ArrayList<String>(1){{
			this.add(key);
			}});
		
		return key ;
	}
	
	

}
