package kr.valnofen.tomplayerfull.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TouchInterceptor extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public TouchInterceptor(Context context) {
		super(context);
	}

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {}

	public void setRemoveListener(RemoveListener listener) {}
}
