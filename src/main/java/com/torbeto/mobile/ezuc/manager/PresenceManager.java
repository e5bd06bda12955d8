/*
 * Static lookup tables from presence states to display colors and icons. The icons are loaded once
 * from classpath images, and unavailable or missing presences are treated as offline.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LitePresence;
import com.torbeto.ezuc.bean.LitePresence.Type;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PresenceManager {
	/**
	 * Lists the four states a user can pick, without OFFLINE. getPresences hands out this same
	 * mutable list, so any change a caller makes is seen everywhere.
	 */
	private static final List<LitePresence> PRESENCES = new ArrayList<LitePresence>();
	private static final Map<LitePresence, Color> PRESENCES_COLOR = new HashMap<LitePresence, Color>();
	private static final Map<LitePresence, Icon> PRESENCES_ICON = new HashMap<LitePresence, Icon>();
	
	public static final Color COLOR_OFFLINE = Color.GRAY;
	public static final Color COLOR_INVISIBLE = Color.GRAY;
	public static final Color COLOR_ONLINE = new Color(50, 187, 81);
	public static final Color COLOR_AWAY = Color.ORANGE;
	public static final Color COLOR_BUSY = Color.RED;
	
	public static final Icon ICON_OFFLINE = new ImageIcon(PresenceManager.class.getClassLoader().getResource("images/presence/offline.png"));
	public static final Icon ICON_INVISIBLE = new ImageIcon(PresenceManager.class.getClassLoader().getResource("images/presence/hide.png"));
	public static final Icon ICON_ONLINE = new ImageIcon(PresenceManager.class.getClassLoader().getResource("images/presence/online.png"));
	public static final Icon ICON_AWAY = new ImageIcon(PresenceManager.class.getClassLoader().getResource("images/presence/away.png"));
	public static final Icon ICON_BUSY = new ImageIcon(PresenceManager.class.getClassLoader().getResource("images/presence/buzy.png"));
	
	static{
		// Static initializers run in textual order, so the color and icon constants above are
		// already set when these collections are filled.
		PRESENCES.add(LitePresence.ONLINE);
		PRESENCES.add(LitePresence.INVISIBLE);
		PRESENCES.add(LitePresence.AWAY);
		PRESENCES.add(LitePresence.BUSY);
		
		PRESENCES_COLOR.put(LitePresence.OFFLINE, COLOR_OFFLINE);
		PRESENCES_COLOR.put(LitePresence.INVISIBLE, COLOR_INVISIBLE);
		PRESENCES_COLOR.put(LitePresence.ONLINE, COLOR_ONLINE);
		PRESENCES_COLOR.put(LitePresence.AWAY, COLOR_AWAY);
		PRESENCES_COLOR.put(LitePresence.BUSY, COLOR_BUSY);
		
		PRESENCES_ICON.put(LitePresence.OFFLINE, ICON_OFFLINE);
		PRESENCES_ICON.put(LitePresence.INVISIBLE, ICON_INVISIBLE);
		PRESENCES_ICON.put(LitePresence.ONLINE, ICON_ONLINE);
		PRESENCES_ICON.put(LitePresence.AWAY, ICON_AWAY);
		PRESENCES_ICON.put(LitePresence.BUSY, ICON_BUSY);
	}
	
	/**
	 * A null presence or one of type unavailable is drawn as offline. Anything else is looked up
	 * in the map, which gives null for a presence not equal to one of the five keys.
	 */
	public static Color getPresenceColor(LitePresence presence){
		if(presence == null || presence.getType() == Type.unavailable )
			return COLOR_OFFLINE;
		return PRESENCES_COLOR.get(presence);
	}
	
	/**
	 * Adds one case the color lookup lacks: an available presence with no name shows the online
	 * icon even if it isn't a map key.
	 */
	public static Icon getPresenceIcon(LitePresence presence){
		if(presence == null || presence.getType() == Type.unavailable )
			return ICON_OFFLINE;
		else if( presence.getName() == null && presence.getType() == Type.available)
			return ICON_ONLINE;
		else 
			return PRESENCES_ICON.get(presence);
	}
	
	public static List<LitePresence> getPresences(){
		return PRESENCES;
	}
}
