package com.elrivia.service;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final String APPLICATION_ID = "union_doctor.uniontifatpt.com";
	public static final String BUILD_TYPE = "debug";
	public static final int VERSION_CODE = 10;
	public static final String VERSION_NAME = "1.1.0"; 
}
