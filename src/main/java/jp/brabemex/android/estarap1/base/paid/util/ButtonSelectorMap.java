/*
 * Groups buttons as a single-choice selector: each button id is tied to a key of type T stored as
 * a view tag. Tapping a button marks every button with that key as selected, unmarks the rest,
 * then calls the listener. Views are looked up by id under the parent view each time, so a button
 * must exist there when added to get its tag and click handler.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import jp.brabemex.android.estarap1.paid.base.R;

public class ButtonSelectorMap<T> {

	public interface OnClickListener<T> {
		public void onClick(View view, T key);
	}
	
	//対象となる View
	private View mParentView = null;

	//選択中
	private T mSelection = null;

	//ボタンリスト
	private ArrayList<Integer> mButtonList = null;

	//クリックリスナー
	private OnClickListener<T> mOnClickListener = null;

	public ButtonSelectorMap(Activity activity) {
		mParentView = activity.getWindow().getDecorView();
		mButtonList = new ArrayList<Integer>();
	}

	public ButtonSelectorMap(View parentView) {
		mParentView = parentView;
		mButtonList = new ArrayList<Integer>();
	}

	public void setOnClickListener(OnClickListener<T> listener) {
		mOnClickListener = listener;
	}

	/**
	 * ボタンを追加
	 * @param btnId ボタンID
	 * @param key 識別キー
	 */
	public void addButton(int btnId, T key) {
		// The id is kept even when no view is found, and setSelection looks it up again on every
		// call.
		mButtonList.add(btnId);

		View view = mParentView.findViewById(btnId);
		
		if (view != null) {
			view.setTag(R.id.button_selector_key_tag, key);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object tag = v.getTag(R.id.button_selector_key_tag);
					if (tag != null) {
						@SuppressWarnings("unchecked")
						T key = (T)tag;
						// The selection is updated before the listener runs, so getSelection
						// inside onClick already returns the tapped key.
						setSelection(key);
						if (mOnClickListener != null) {
							mOnClickListener.onClick(v, key);
						}
					}
				}
			});
		}
	}

	/**
	 * 選択中を更新
	 * @param key
	 */
	public void setSelection(T key) {
		mSelection = key;

		for (int id : mButtonList) {
			View view = mParentView.findViewById(id);
			if (view != null) {
				Object tag = view.getTag(R.id.button_selector_key_tag);
				boolean selected = false;
				// Keys match by equals. A null key deselects every button, and several buttons
				// with equal keys are all selected.
				if (tag != null && key != null && tag.equals(key)) {
					selected = true;
				}
				view.setSelected(selected);
			}
		}
	}

	/**
	 * 選択中を取得
	 * @return
	 */
	public T getSelection() {
		return mSelection;
	}
}
