/*
 * Resolves presence strings to five shared LitePresence constants. getPresence looks at the type
 * first and, for available, at the name. getPresenceByName matches the name alone. INVISIBLE, AWAY
 * and BUSY have the same type and mode, so only their names tell them apart.
 */
package com.torbeto.ezuc.bean;

public class LitePresence {
	private final static String OFFLINE_NAME = "OFFLINE";
	private final static String ONLINE_NAME = "ONLINE";
	private final static String INVISIBLE_NAME = "INVISIBLE";
	private final static String AWAY_NAME = "AWAY";
	private final static String BUSY_NAME = "BUSY";

	/**
	 * These instances are returned by both lookups and are mutable through the setters, so a
	 * change to one is seen by every holder of it.
	 */
	public static final LitePresence ONLINE = new LitePresence(Type.available, Mode.available, ONLINE_NAME);
	public static final LitePresence INVISIBLE = new LitePresence(Type.available, Mode.away, INVISIBLE_NAME);
	public static final LitePresence AWAY = new LitePresence(Type.available, Mode.away, AWAY_NAME);
	public static final LitePresence BUSY = new LitePresence(Type.available, Mode.away, BUSY_NAME);
	public static final LitePresence OFFLINE = new LitePresence(Type.unavailable, null, OFFLINE_NAME);

	public enum Type {
		available,
		unavailable,
		/***indicates that a subscription request has been denied or a previously-granted subscription has been cancelled*/
		unsubscribe,
	}

	public enum Mode {
		chat,
		available,
		away,
		xa,
		dnd,
	}

	/**
	 * For "unavailable" this returns OFFLINE whatever the mode and name. For "available" a null or
	 * unrecognised name falls back to ONLINE, so name "FOO" gives ONLINE. Any other type builds a
	 * fresh instance through Type.valueOf, which is case-sensitive: "unsubscribe" works but
	 * "Unsubscribe" throws IllegalArgumentException. A null type returns null.
	 */
	public static final LitePresence getPresence(String type, String mode, String name) {
		if (type == null)
			return null;
		LitePresence presence = null;
		if (type.equals(Type.unavailable.name())) {
			presence = OFFLINE;
		} else if (type.equals(Type.available.name())) {
			if (name == null) {
				presence = ONLINE;
			} else if (name.equals(INVISIBLE_NAME)) {
				presence = INVISIBLE;
			} else if (name.equals(AWAY_NAME)) {
				presence = AWAY;
			} else if (name.equals(BUSY_NAME)) {
				presence = BUSY;
			} else {
				presence = ONLINE;
			}
		} else {
			// A null mode stays null, but a non-null mode must exactly name a Mode constant or
			// valueOf throws.
			Mode parsedMode = (mode == null) ? null : Mode.valueOf(mode);
			presence = new LitePresence(Type.valueOf(type), parsedMode, name);
		}
		return presence;
	}

	/**
	 * Returns null for an unrecognised name rather than defaulting to ONLINE as getPresence does.
	 */
	public static final LitePresence getPresenceByName(String name) {
		if (name == null)
			return null;

		LitePresence presence = null;
		if (name.equals(OFFLINE_NAME)) {
			presence = OFFLINE;
		} else if (name.equals(ONLINE_NAME)) {
			presence = ONLINE;
		} else if (name.equals(INVISIBLE_NAME)) {
			presence = INVISIBLE;
		} else if (name.equals(AWAY_NAME)) {
			presence = AWAY;
		} else if (name.equals(BUSY_NAME)) {
			presence = BUSY;
		}

		return presence;
	}

	private Type type;
	private Mode mode;
	private String name;

	public LitePresence() {
		super();
	}

	public LitePresence(Type type) {
		super();
		this.type = type;
	}

	public LitePresence(Type type, Mode mode) {
		super();
		this.type = type;
		this.mode = mode;
	}

	public LitePresence(Type type, Mode mode, String name) {
		super();
		this.type = type;
		this.mode = mode;
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * type must be set, since toString is called on it. A null name prints as "null".
	 */
	public String toString() {
		return name + "-" + type.toString();
	}
}
