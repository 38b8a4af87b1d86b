/*
 * Holds the fields of one Amazon purchase and serializes them to a JSON string, which
 * BillingAmazon stores as the purchase data and sends for verification. The copy constructor
 * copies every field except params, which only getParams sets.
 */
package com.es.billing.amazon;

import com.amazon.device.iap.model.ProductType;

import org.json.JSONException;
import org.json.JSONStringer;

public class AmazonIAPData {
	private String userID;
	private String receiptId;
	private String sku;
	private String appID;
	private String amazonUserID;
	private ProductType itemType;
	
	/**
	 * Holds the last JSON built by getParams; it stays null if the first build fails.
	 */
	private String params;
	
	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}
	
	public void setUserID(String userID){
		this.userID = userID;
	}
	
	public void setSKU(String sku) {
		this.sku = sku;
	}
	
	public void setAppid(String appID) {
		this.appID = appID;
	}
	
	public void setAmazonUserID(String amazonUserId){
		this.amazonUserID = amazonUserId;
	}
	
	public void setItemType(ProductType itemType){
		this.itemType = itemType;
	}
	
	public String getReceiptId() {
		return receiptId;
	}
	
	public String getUserID() {
		return this.userID;
	}
	
	public String getSKU() {
		return this.sku;
	}
	
	public String getAppID() {
		return this.appID;
	}
	
	public String getAmazonUserID() {
		return this.amazonUserID;
	}
	
	public ProductType getItemType() {
		return itemType;
	}
	
	public AmazonIAPData() {
		
	}
	
	public AmazonIAPData(AmazonIAPData data) {
		this.userID = data.getUserID();
		this.receiptId = data.getReceiptId();
		this.sku = data.getSKU();
		this.appID = data.getAppID();
		this.amazonUserID = data.getAmazonUserID();
		this.itemType = data.getItemType();
	}
	
	/**
	 * Rebuilds the JSON on every call, with the keys userid, receiptId, sku, appid, amz_userid and
	 * itemType in that order; itemType goes through value(Object). On a JSONException, the
	 * previous params value is returned, which is null if no build has succeeded.
	 */
	public String getParams() {
		JSONStringer jsonstring = new JSONStringer();
		try {
			jsonstring.object();
			jsonstring.key("userid")
					  .value(userID);
			jsonstring.key("receiptId")
					  .value(receiptId);
			jsonstring.key("sku")
					  .value(sku);
			jsonstring.key("appid")
			          .value(appID);
			jsonstring.key("amz_userid")
			          .value(amazonUserID);
			jsonstring.key("itemType")
			          .value(itemType);
			jsonstring.endObject();
			params = jsonstring.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
}
