/*
 * Wraps a server info map and turns it into a HomeActivity intent. It opens the map's url when
 * that has non-blank text, opens HomeActivity with a null url otherwise, and returns null when
 * there is no map.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.content.Context;
import android.content.Intent;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;

public class EstarInfo {
	
	StringMap info;
	
	String clickFrom;
	

	
	public EstarInfo(StringMap info){
		this.info = info;
	}
		
	public Intent getIntent(Context c){
		
		if(info == null){
			return null;
		}
		else if(info.get("url").trim().length() > 0){
			return HomeActivity.getIntent(c, info.get("url"));
		}
		else{
			return HomeActivity.getIntent(c, null);
		}
	}
}
