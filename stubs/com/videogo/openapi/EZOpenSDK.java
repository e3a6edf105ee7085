/*
 * Stand-in for the camera cloud's SDK (a sign-in service that cannot be had here: its real AAR
 * needs an app key, native libraries and initLib). Its login page is not shown and nothing is
 * sent.
 */
package com.videogo.openapi;

public class EZOpenSDK {
	private static final EZOpenSDK instance = new EZOpenSDK();

	public static EZOpenSDK getInstance() {
		return instance;
	}

	public void openLoginPage() {
	}
}
