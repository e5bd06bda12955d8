/*
 * Marquee playback states, each with an integer id that getValue maps back.
 */
package com.torbeto.ezuc.client.component;

public enum MarqueeState {
	STOP(1), RUNNING(2), PAUSED(3);

	private int id;

	MarqueeState(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public static MarqueeState getValue(int id) {
		switch (id) {
		case 1:
			return STOP;
		case 2:
			return RUNNING;
		case 3:
			return PAUSED;
		}

		// Ids other than 1, 2 or 3 give null.
		return null;
	}
}
