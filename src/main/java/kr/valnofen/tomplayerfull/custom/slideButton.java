package kr.valnofen.tomplayerfull.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class slideButton extends View {
	public interface OnCheckChangedListner {
		void onCheckChanged(View v, boolean isChecked);
	}

	public slideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() { return false; }
	public void setChecked(boolean checked) {}
	public void setOnCheckChangedListner(OnCheckChangedListner listener) {}
}
