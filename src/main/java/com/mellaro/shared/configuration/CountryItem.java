/*
 * Plain holder pairing a country's short name with its name.
 */
package com.mellaro.shared.configuration;

public class CountryItem {
	public String shortName;
	public String name;
}
