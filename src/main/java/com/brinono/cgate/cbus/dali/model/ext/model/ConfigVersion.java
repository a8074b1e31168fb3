package com.brinono.cgate.cbus.dali.model.ext.model;

/**
 * Configuration version held in the first two extended bytes of a DALI gateway (major, minor).
 * A byte that is unknown (-1) or erased (255) makes the version invalid.
 */
public class ConfigVersion {
	/**
	 * Both parts start at -1, so a new version is invalid until both are set.
	 */
	private int major = -1;
	private int minor = -1;

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	/**
	 * Each byte must be 0..254: 1.4 is valid, while 1.255 and -1.4 are not.
	 */
	public boolean isValid() {
		return major >= 0 && major < 255 && minor >= 0 && minor < 255;
	}
}
