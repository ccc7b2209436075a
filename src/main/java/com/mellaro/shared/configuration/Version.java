/*
 * Holds a four-part numeric version and parses one from a dot-separated string. A value with all
 * four parts zero counts as empty.
 */
package com.mellaro.shared.configuration;

import android.text.TextUtils;

public class Version {
	public int major;
	public int minor;
	public int build;
	public int revision;
	
	@Override
	public String toString(){
		return String.format("", major, minor, build, revision);
	}
	
	/**
	 * Each dot-separated part keeps only its leading digits. A part with no leading digit is
	 * skipped, and parts after the fourth are ignored. For example, "2.5b.x.7.9" gives major 2,
	 * minor 5, build 0, revision 7. A null or empty string gives all zeros. A digit run too long
	 * for an int makes parseInt throw a NumberFormatException.
	 */
	public static Version version(String version){
		Version v = new Version();
		if (TextUtils.isEmpty(version)){
			return v;
		}
		String[] vars = version.split("\\.");
		for(int i = 0; i  < vars.length; i++) {
			String var = vars[i];

			int drop = 0;
			for (int j = 0; j < var.length(); j++){
				char c = var.charAt(j);
				if (c < '0' || c > '9'){
					break;
				}
				drop = j + 1;
			}
			if (drop <= 0){
				continue;
			}

			int u = Integer.parseInt(var.substring(0, drop));
			if (i == 0) {
				v.major = u;
			}
			if (i == 1) {
				v.minor = u;
			}
			if (i == 2) {
				v.build = u;
			}
			if (i == 3) {
				v.revision = u;
			}
		}
		return v;
	}
	
	public Version(int major, int minor, int build, int revision){
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.revision = revision;
	}
	
	public Version(){
		setEmpty();
	}
	
	public int compare(Version version){
		return String.format("", major, minor, build, revision).compareTo(String.format("", version.major, version.minor, version.build, version.revision));
	}

	public void setEmpty(){ 
		major = 0;
		minor = 0;
		build = 0;
		revision = 0;
	}
	
	public boolean isEmpty(){ return (major == 0) && (minor == 0) && (build == 0) && (revision == 0); }
}
