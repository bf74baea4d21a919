/*
 * Holds a title and a URL and builds a full-width, centered button for them. When the URL is not
 * blank, a tap opens it through HomeActivity.startUrl. The Context given to getButton is stored in
 * a field, and the click listener reads it when the tap happens.
 */
package jp.brabemex.android.estarap1.base.paid.model;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;

public class InfoItem
{
	private String mSubject;
	private String mUrl;
	/**
	 * Set on each getButton call, so every listener uses the Context from the latest call.
	 */
	private Context context;
	
	public InfoItem( String title, String url ) {
		mSubject = title;
		mUrl     = url;
	}
	
	public Button getButton(Context context, LinearLayout layout,int BackgroundImg, int TextColor) {
		this.context = context;
		Button btn = new Button(layout.getContext());
		btn.setText( String.format( "%s", mSubject ) );
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		btn.setLayoutParams(lp);
		// The setTextColor(TextColor) call below replaces this black.
		btn.setTextColor(Color.BLACK);
		btn.setGravity( Gravity.CENTER );
		btn.setBackgroundResource(BackgroundImg); 
		btn.setTextColor(TextColor); 
		
		// URLがない場合は無反応とするため、URLがあるときだけリスナを設定
		if ( mUrl.trim().length() > 0 ) {
			btn.setOnClickListener( getOnClickListener() );
		}
		return btn;
	}

	private View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {
			public void onClick( View v ) {
				HomeActivity.startUrl( context, mUrl );
			}
		};
	}
}
