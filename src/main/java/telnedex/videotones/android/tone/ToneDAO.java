/*
 * Stores tones in the "ToneDAO" SharedPreferences file, keyed by tone id, with each value being
 * the tone's toString text. Access goes through one lazily created instance, whose constructor
 * sets the static preferences field. getAll parses every entry and also deletes any entry whose
 * files make the tone INVALID.
 */
package telnedex.videotones.android.tone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import telnedex.videotones.android.exception.VideoTonezException;

public class ToneDAO{
	
	private static ToneDAO instance;
	private static SharedPreferences tonePreferences;
	
	private ToneDAO(Context context){
		tonePreferences = context.getSharedPreferences("ToneDAO", Context.MODE_PRIVATE);
	}
		
	/**
	 * Only the first call's context opens the preferences file. Contexts passed later are ignored.
	 */
	public static ToneDAO getInstance(Context context) {
		if (instance != null) return instance; 
		instance = new ToneDAO(context);
		return instance;
	}
	
	/**
	 * Returns null when the id is absent or its stored text fails to parse.
	 */
	public Tone getTone(String id){
		Tone t = null;
		if(tonePreferences.contains(id)){
			try {
				t = Tone.parse(tonePreferences.getString(id, null));
			} catch (VideoTonezException e) {}
		}
		return t;
	}
	
	/**
	 * Writes only when the id is not yet stored. update is the method that overwrites an existing
	 * entry.
	 */
	public void save(Tone t){
		if(!tonePreferences.contains(t.getId()))
			tonePreferences.edit().putString(t.getId(), t.toString()).commit();
	}
	
	public void update(Tone t){
		tonePreferences.edit().putString(t.getId(), t.toString()).commit();
	}
	
	public boolean containName(String name){
		return tonePreferences.contains(name);
	}
	
	/**
	 * Returns the result of commit, or false if removing throws.
	 */
	public boolean remove(String toneIdName){
		boolean b = false;
		try {
			b = tonePreferences.edit().remove(toneIdName).commit();
		} catch (Exception e) {}
		return b;
	}
	
	public List<Tone> getAll(){		
		List<Tone> list = new LinkedList<Tone>();
				
		Map<String, ?> map = tonePreferences.getAll();
		
		for(String id : map.keySet()){
			Tone t = null;
			try {
				// An entry that fails to parse is skipped but stays in storage. Only parsed tones
				// with INVALID status are removed.
				t = Tone.parse(map.get(id).toString());
				
				if(t != null){
					if(t.getStatus() == Tone.ToneStatus.INVALID){
						remove(t.getId());
					} else 	{
						list.add(t);	
					}
				}
			} catch (VideoTonezException e) {}
		}
			
		return list;
	}
}
