/*
 * Bridges the Cocos2d-x game to the Facebook SDK through a lazily created singleton. Login reuses
 * the current access token or runs the login flow, then fetches profile fields and pushes each one
 * to native code before it reports success. Invites and shares are posted to a Handler created in
 * init, and their arguments wait in instance fields until the handler shows the dialog. SDK
 * results go back to native code as JNI calls queued with runOnGLThread, and logEvent turns JSON
 * parameters into Facebook app events.
 */
package com.es.facebook;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.es.analytis.PluginAppsFlyer;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class FBHandler {
	private static FBHandler instance;

	/**
	 * login and each dialog replace this manager, so getCallbackManager returns the one registered
	 * most recently.
	 */
	private CallbackManager callbackManager = null;

	public static FBHandler getInstance() {
		if (instance == null) {
			instance = new FBHandler();
		}
		return instance;
	}

	private Handler handler;

	public void init(Application application) {
		// new Handler() binds to the Looper of the thread that calls init, so that thread must
		// have one, and the dialogs are shown on it; sendFriendMessage and shareToFriends need
		// init to have run first.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages carry no data. what selects the action, and the arguments are read from
				// the instance fields when the message is handled.
				switch (msg.what) {
				case 1:
					sendFriendMessageShow(title, content, friends);
					break;
				case 2:
					shareToFriendsShow(title, desc, url, image);
					break;
				default:
					break;
				}
			}
		};
	}

	public CallbackManager getCallbackManager() {
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}
		return callbackManager;
	}

	public void login() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// An existing token skips the login UI and goes straight to the profile request.
		if (token != null) {
			sendFacebookRequest(token);
		} else {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					sendFacebookRequest(AccessToken.getCurrentAccessToken());
				}

				@Override
				public void onCancel() {
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							FBManager.nativeLoginFailed("User Cancelled");
						}
					});
				}

				@Override
				public void onError(final FacebookException error) {
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Log.e("FB", error.toString());
							FBManager.nativeLoginFailed(error.toString());
						}
					});
				}
			});
			// Asks for public profile, friend list and email read permissions; the outcome arrives
			// in the callback registered above.
			LoginManager.getInstance().logInWithReadPermissions(Cocos2dxHelper.getActivity(), Arrays.asList("public_profile", "user_friends", "email"));
		}
	}

	public void sendFacebookRequest(AccessToken accessToken) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, final GraphResponse response) {
				final FacebookRequestError error = response.getError();
				if (error != null) {
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							FBManager.nativeLoginFailed(error.getErrorMessage());
						}
					});
				} else {
					// The token and each profile field are pushed with direct JNI calls from this
					// callback, and only the final success notice is queued on the GL thread;
					// every value is sent as a string through optString.
					FBManager.nativeInsertInfo("token", AccessToken.getCurrentAccessToken().getToken());
					Iterator<String> iterator = object.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = object.optString(key);
						FBManager.nativeInsertInfo(key, value);
					}
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							FBManager.nativeLoginSuccess();
						}
					});
				}
			}
		});
		Bundle params = new Bundle();
		// Only these profile fields are requested, and the batch gives up after 30000 ms, that is
		// 30 seconds.
		params.putString("fields", "id,name,gender,locale,timezone,email");
		request.setParameters(params);
		GraphRequestBatch batch = new GraphRequestBatch(request);
		batch.setTimeout(30000);
		batch.executeAsync();
	}

	public boolean isLogin() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public void logout() {
		LoginManager.getInstance().logOut();
	}

	private String title;
	private String content;
	private String friends;

	public void sendFriendMessage(String title, String content, String friends) {
		Message message = Message.obtain();
		message.what = 1;
		// Arguments are stored on the shared instance, not in the message, so a second call before
		// the handler runs overwrites the first call's values.
		instance.title = title;
		instance.content = content;
		instance.friends = friends;
		instance.handler.sendMessage(message);
	}

	private String desc;
	private String url;
	private String image;
	private String bigTitle;
	private String actionStr;

	public void shareToFriends(String bigTitle, String title, String description, String contentURL, String imgIcon, String actionStr) {
		Message message = Message.obtain();
		message.what = 2;
		instance.bigTitle = bigTitle;
		instance.title = title;
		instance.desc = description;
		instance.url = contentURL;
		instance.image = imgIcon;
		instance.actionStr = actionStr;
		instance.handler.sendMessage(message);
	}

	public void sendFriendMessageShow(String title, String content, String friends) {
		// Recipients arrive as a comma-separated id list, so "12,34" becomes ["12", "34"].
		List<String> list = Arrays.asList(friends.split(","));
		GameRequestContent gameRequestContent = new GameRequestContent.Builder().setMessage(content).setRecipients(list).build();
		callbackManager = CallbackManager.Factory.create();
		GameRequestDialog gameRequestDialog = new GameRequestDialog(Cocos2dxHelper.getActivity());
		gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				List<String> requestRecipients = result.getRequestRecipients();
				StringBuilder sb = new StringBuilder();
				// Rejoins the ids actually invited with commas and no trailing comma, so ["12",
				// "34"] yields "12,34".
				for (int i = 0; i < requestRecipients.size(); i++) {
					sb.append(requestRecipients.get(i));
					if (i < requestRecipients.size() - 1) {
						sb.append(",");
					}
				}
				final String idStr = sb.toString();
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FBManager.nativeSendInviteSuccess(idStr);
					}
				});
			}

			// Cancel and error both report the same failure to native code.
			@Override
			public void onCancel() {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FBManager.nativeSendMessageFailed();
					}
				});
			}

			@Override
			public void onError(FacebookException e) {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FBManager.nativeSendMessageFailed();
					}
				});
			}
		});
		gameRequestDialog.show(gameRequestContent);
	}

	public void shareToFriendsShow(String title, String description, String contentURL, String imgIcon) {
		// The shared link content is built from contentURL.
		ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(contentURL)).build();
		callbackManager = CallbackManager.Factory.create();
		ShareDialog shareDialog = new ShareDialog(Cocos2dxHelper.getActivity());
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onCancel() {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FBManager.nativeSendMessageFailed();
					}
				});
			}

			@Override
			public void onError(FacebookException error) {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FBManager.nativeSendMessageFailed();
					}
				});
			}

			@Override
			public void onSuccess(Sharer.Result value) {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FBManager.nativeSendMessageSuccess();
					}
				});
			}
		});
		// When the share dialog cannot show link content, nothing is displayed and no result
		// reaches native code.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			shareDialog.show(shareLinkContent);
		}
	}

	/**
	 * Flattens the JSON params into a Bundle of strings, so a number 4.99 is sent as "4.99";
	 * malformed JSON is caught and printed, and then no event is logged.
	 */
	public void logEvent(String eventName, String params) {
		try {
			JSONObject jsonObject = new JSONObject(params);
			Iterator<String> iterator = jsonObject.keys();
			Bundle p = new Bundle();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = jsonObject.get(key).toString();
				p.putString(key, value);
			}
			AppEventsLogger logger = AppEventsLogger.newLogger(Cocos2dxActivity.getContext());
			// bingo_purchase is passed to AppsFlyer as raw strings and then logged as a purchase.
			// The price must parse as a decimal such as "4.99", because BigDecimal throws
			// otherwise and only JSON errors are caught here.
			if (eventName.equals("bingo_purchase")) {
				String currencyStr = p.getString("currency");
				String coststr = p.getString("price");
				PluginAppsFlyer.purchaseEvent(coststr, currencyStr);
				BigDecimal cost = new BigDecimal(coststr);
				Currency currency;
				try {
					// An unrecognized currency code falls back to the currency of the default
					// locale.
					currency = Currency.getInstance(currencyStr);
				} catch (IllegalArgumentException e) {
					currency = Currency.getInstance(Locale.getDefault());
					e.printStackTrace();
				}

				logger.logPurchase(cost, currency);
			} else {
				logger.logEvent(eventName, p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
