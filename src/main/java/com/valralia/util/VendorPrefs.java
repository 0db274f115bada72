/*
 * Loads one vendor's preference file, whose path comes from filling the install-path system
 * property and the vendor name into a template. Lookups lowercase their keys. The static lookups
 * read whichever instance was constructed last, so one must be constructed before they are called.
 */
package com.valralia.util;

import java.io.File;
import java.util.Properties;

public class VendorPrefs extends MotivePrefs {

	/**
	 * The bracketed tokens are filled in by the constructor; for example, vendor "x" gives
	 * <install path>/vendors/x/vendor.prefs.
	 */
	static String prefFile = "[motiveroot]/vendors/[vendor]/vendor.prefs";

	static MotivePrefs prefs;

	String vendor;

	public VendorPrefs(String name) {
		super(false);
		vendor = name;
		String root = System.getProperty("motive.installpath");
		Properties replace = new Properties();
		replace.put("[motiveroot]", root);
		replace.put("[vendor]", vendor);
		String full = StringUtils.replace(prefFile, replace);
		full.replace('/', File.separatorChar);
		load(new File(full));
		// Publishes this instance to the static getProperty methods; a later construction replaces
		// it.
		prefs = this;
	}

	public static String getProperty(String key) {
		return prefs.getProp(key.toLowerCase());
	}

	public static String getProperty(String key, String defaultValue) {
		String value = prefs.getProp(key.toLowerCase());
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Unlike the static lookups, this reads this object, not the last one constructed.
	 */
	public String get(String key, String defaultValue) {
		String value = getProp(key.toLowerCase());
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public static void main(String[] args) {
		// args[0] is the vendor name; the output prints vendor values beside MotivePrefs's static
		// values.
		new VendorPrefs(args[0]);
		System.out.println("[v] LOG_LEVEL = "
				+ VendorPrefs.getProperty("GlobalSettings.LOG_LEVEL"));
		System.out.println("[v] CONNECT_FLAGS = "
				+ VendorPrefs.getProperty("Communications.CONNECT_FLAGS"));
		System.out.println("[m] LOG_LEVEL = "
				+ MotivePrefs.getProperty("GlobalSettings.LOG_LEVEL"));
		System.out
				.println("[m] CONNECT_FLAGS = "
						+ MotivePrefs
								.getProperty("Communications.CONNECT_FLAGS"));
	}

}
