/*
 * Keeps a process-wide key-value store in a lazily created singleton, together with a separate
 * field for the message the app was opened with. Values live in an in-memory map. saveToPrefs
 * copies the text and number entries into a private SharedPreferences file, and loadFromPrefs
 * merges them back as strings. handleIntent resets the open-app message and then fills it, either
 * from the msg query parameter of a "comopen" URI or from an "OpenAppInfo" extra.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import core.AppContext;

public class GlobalParams {


	/**
	 * Every caller shares this map through getInstance; getParams hands out this same map, so
	 * edits made through it change the store.
	 */
	private Map<String,Object> params = new HashMap<String, Object>();
	private String openAppInfo = "";
	
	private static GlobalParams instance;
	private static String prefsName = "GPARAM_DATA";
	
	public static GlobalParams getInstance() {
		if (instance == null)
			instance = new GlobalParams();
		
		return instance;
	}

	public void put(String key, Object object) {
		params.put(key, object);
	}
	
	public String getString(String name) {
		return ValueUtil.asString(params.get(name));
	}
	
	public void clear() {
		params.clear();
	}
	
	public void remove(String name) {
		params.remove(name);
	}
	
	public Object get(String key) {
		return params.get(key);
	}
	
	public Map<String, Object> getParams() {
		return params;
	}
	
	private GlobalParams() {
		
	}
	
	/**
	 * Clears only the stored file; entries already in params stay in memory.
	 */
	public void clearPrefs(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		sharedPreferences.edit().clear().apply();
	}
	
	/**
	 * Merges rather than replaces: stored keys overwrite in-memory entries of the same name, and
	 * other entries remain. Each value is read with getString, matching saveToPrefs, which writes
	 * only strings, so a number that is saved and then loaded comes back as text.
	 */
	public void loadFromPrefs(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		Map<String, ?> saved = sharedPreferences.getAll();

		Map<String, Object> values = new HashMap<String, Object>();
		
		Set<String> keySet = saved.keySet();
		for (String key : keySet) {
			values.put(key, sharedPreferences.getString(key, ""));
		}
		
		params.putAll(values);
	}
	
	public void saveToPrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = prefs.edit();

		 Set<String> keySet = params.keySet();
		 for (String key : keySet) {
			 	Object object = params.get(key);
			 	
			 	// Keeps only text and number types; other objects and null values fail these tests
			 	// and are not saved.
			 	if (object instanceof String
						 || object instanceof Character
						 || object instanceof StringBuffer
						 || object instanceof Number) {

		     	 	String text = ValueUtil.asString(object);
		     	 	
		     	 	if (text == null)
		     	 		text = "";
		     	 	editor.putString(key, text);
			 	}
		 }
		 
		 editor.apply();
		
	}
	
	public void setOpenAppInfo(String openAppInfo) {
		this.openAppInfo = openAppInfo;
	}
	
	public String getOpenAppInfo() {
		return openAppInfo;
	}
	
	
	/**
	 * Clears the message first so that an intent without one does not keep the previous launch's
	 * message.
	 */
	public void handleIntent(Intent intent) {
        openAppInfo = "";
        if(intent == null) return;

        if ("comopen".equals(intent.getScheme())){
            try {
                Map<String, Object> params = parseQuery(intent.getDataString());
                if(params.containsKey("msg")){
                    setOpenAppInfo(ValueUtil.asString(params.get("msg")));
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        } else if (intent.hasExtra("OpenAppInfo")) {
            openAppInfo = intent.getStringExtra("OpenAppInfo");
            setOpenAppInfo(openAppInfo);
        }

    }

	public  Map<String,Object> parseQuery(String uri) {
		String query = uri.substring(uri.indexOf("?")+1,uri.length());
		AppContext.logDebug("scheme param:"+query);
		Map<String,Object> params = new HashMap<String, Object>();
		String[] kvs = query.split("&");
		for (int i =0;i < kvs.length;i++){
			String[] kv = kvs[i].split("=", 2);
			if (kv.length == 2) {
				params.put(kv[0], Uri.decode(kv[1]));
			}
		}
		if (kvs.length == 0){
			String[] kv = query.split("=");
			if (kv.length == 2) {
				params.put(kv[0], kv[1]);
			}
		}
		return params;
	}

}
