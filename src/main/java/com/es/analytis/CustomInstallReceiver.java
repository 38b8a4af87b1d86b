/*
 * Handles the Google Play install-referrer broadcast. It first hands the intent to the analytics
 * campaign receiver, then cleans up the referrer string, caches it and its parsed key-value map in
 * static fields, and saves it to private preferences. getReferrer and getReferrerValue read that
 * cache, and fill it from preferences only while onReceive has not yet set it in this process.
 */
package com.es.analytis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.es.utils.LangUtils;
import com.es.utils.LogUtils;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.util.HashMap;

/**
 * Custom code for logging install referral from Google Play. This does the following:
 * 
 * 1: Saves the referral string to preference so that it is persistent from invocation to
 * invocation
 *
 */
public class CustomInstallReceiver extends BroadcastReceiver
{

  /**
   * Preference key under which the cleaned referrer string is stored; it is removed when a
   * broadcast arrives without a referrer.
   */
  public static final String KEY_REFERRER="elestorm_referrer";
  public static final String KKP_GAME_PREFERENCE="elestorm_game_preference";
  /**
   * Cached referrer for the process; null means not loaded yet, and an empty string means known to
   * be absent.
   */
  private static String referrer_string;
  /**
   * Parsed form of referrer_string, rebuilt each time that string changes.
   */
  private static HashMap<String, String> referrals=new HashMap<String, String>();

  @Override
  public void onReceive(Context context, Intent intent)
  {
	  // Runs before the null checks so the campaign receiver always sees the intent; any exception
	  // it throws is only logged.
	  try
	  {
	  //Extract the referrer for google analytics
		new CampaignTrackingReceiver().onReceive(context, intent);

	  }catch (Exception e) {
		Log.e("ERROR", e.toString());
	}
	    if(intent==null || context==null)
	      return;

	    if(!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
	      return;

	    Context application_context=context.getApplicationContext();

	    String refer=intent.getStringExtra("referrer");
	    SharedPreferences game_preference=application_context.getSharedPreferences(KKP_GAME_PREFERENCE, Context.MODE_PRIVATE);

	    // A broadcast without a referrer wipes any stored value so stale data is not reported.
	    if(refer==null)
	    {
	      LogUtils.i("referrer is null");
	      try
	      {
	        //clear the referrer
	        SharedPreferences.Editor editor=game_preference.edit();
	        editor.remove(KEY_REFERRER);
	        editor.commit();
	      }
	      catch(Exception e)
	      {
	        LogUtils.w(e, "Failed to clear referrer");
	      }

	      // Set to empty rather than null so loadReferrer does not read preferences again.
	      referrer_string="";
	      referrals=new HashMap<String, String>();
	      return;
	    }

	    // Stays null if decoding is skipped or throws, which selects the raw trimmed string below.
	    referrer_string=null; //in case of failure
	    // A referrer without '&' is taken as one percent-encoded value, for example
	    // "utm_source%3Dgp" decodes to "utm_source=gp"; a string such as "a=1&b=2" is kept as is.
	    try
	    {
	    //decode only when there is a single key-value pair
	       if(!refer.contains("&"))
	         referrer_string=Uri.decode(refer.trim());
	    }
	    catch(Exception e)
	    {
	      LogUtils.w(e, "Failed to decode referrer");
	    }

	    if(referrer_string==null)
	      referrer_string=refer.trim();

	    // The map is built from the same string that is stored, so both getters agree.
	    referrals=parseReferrer(referrer_string);
	    
	    LogUtils.i("CustomInstallReceiver: "+referrer_string);
	    try
	    {
	      SharedPreferences.Editor editor=game_preference.edit();
	      editor.putString(KEY_REFERRER, referrer_string);
	      editor.commit();
	    }
	    catch(Exception e)
	    {
	      LogUtils.w(e, "Failed to save referrer");
	    }
  }


  private static void loadReferrer(Context context)
  {
	    // Any non-null value, including the empty string set by onReceive, counts as already
	    // loaded.
	    if(referrer_string!=null) return;
	    
	    //Load the referrer string
	    try
	    {
	      SharedPreferences game_preference=context.getSharedPreferences(KKP_GAME_PREFERENCE, Context.MODE_PRIVATE);
	      referrer_string=game_preference.getString(KEY_REFERRER, null);
	    }
	    catch(Exception e)
	    {
	      LogUtils.w(e, "Failed to read referrer from preference");
	    }

	    // A missing key or a failed read becomes empty, so the preference read happens at most
	    // once per process.
	    if(referrer_string==null)
	      referrer_string="";

	    referrals=parseReferrer(referrer_string);
  }
  
  private static HashMap<String, String> parseReferrer(String referrer)
  {
    HashMap<String, String> referes=new HashMap<String, String>();
    // Empty or missing input gives an empty map, never null.
    if(LangUtils.isEmpty(referrer)) return referes;
    
    try
    {
      String[] referals=referrer.split("&");
      for(String s:referals)
      {
        // Splits at the first '=' only, so "a=b=c" gives key "a" with value "b=c"; parts with no
        // '=' are skipped.
        int separator=s.indexOf('=');
        if(separator==-1) continue;
        
        // When a key repeats, the later pair overwrites the earlier one.
        referes.put(s.substring(0, separator), s.substring(separator+1));
      }
    }
    catch(Exception e)
    {
      LogUtils.w(e, "Failed to parse referrer");
    }
    return referes;
  }
  
  public static String getReferrer(Context context)
  {
    loadReferrer(context);
    return referrer_string;
  }
  
  public static String getReferrerValue(Context context, String key, String def_val)
  {
    loadReferrer(context);
    // Falls back to def_val both when the key is absent and when the referrer is empty.
    return referrals.get(key)!=null?referrals.get(key):def_val;
  }
}
