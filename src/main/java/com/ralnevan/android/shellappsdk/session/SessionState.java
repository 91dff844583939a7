/*
 * Holds two flags, active and visible, which start false and can be set one at a time or together
 * through update.
 */
package com.ralnevan.android.shellappsdk.session;

public class SessionState {
	private boolean active;
	private boolean visible;
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void update(boolean active, boolean visible){
		this.active = active;
		this.visible = visible;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isVisible() {
		return visible;
	}
}
