package com.es.facebook;

/**
 * Static entry points for native code, each delegating to the FBHandler singleton. The native
 * methods report results back, mostly from the GL thread.
 */
public class FBManager {
	public static void login() {
		FBHandler.getInstance().login();
	}

	public static boolean isLogin() {
		return FBHandler.getInstance().isLogin();
	}

	public static void logout() {
		FBHandler.getInstance().logout();
	}

	public static void inviteFriends(String title, String content, String friends) {
		FBHandler.getInstance().sendFriendMessage(title, content, friends);
	}

	public static void shareToFriends(String bigTitle, String title, String description, String contentURL, String imgIcon, String actionStr) {
		FBHandler.getInstance().shareToFriends(bigTitle, title, description, contentURL, imgIcon, actionStr);
	}

	public static void facebookLogEvent(String eventName, String params) {
		FBHandler.getInstance().logEvent(eventName, params);
	}

	/**
	 * Calling the jni function to notify native the facebook login failed
	 * 
	 * @param message
	 *            the message of login result
	 */
	public static native void nativeLoginFailed(final String message);

	/**
	 * Calling the jni function to notify native the facebook login successfully
	 */
	public static native void nativeLoginSuccess();

	/**
	 * Calling the jni function to notify native the facebook login user's info
	 * 
	 * @param fieldName
	 *            the facebook user's field name
	 * @param fieldVal
	 *            the facebook user's field value
	 */
	public static native void nativeInsertInfo(final String fieldName, final String fieldVal);

	/**
	 * tos is the comma-separated ids of the recipients the request went to.
	 */
	public static native void nativeSendInviteSuccess(final String tos);

	public static native void nativeSendMessageSuccess();

	/**
	 * Reported for both cancel and error, from both the invite dialog and the share dialog.
	 */
	public static native void nativeSendMessageFailed();
}
