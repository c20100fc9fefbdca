package kr.valnofen.tomplayerfull.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class EnhancedSurfaceView extends SurfaceView {
	public interface TapListener {
		void onTap(MotionEvent event);
	}

	public EnhancedSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTapListener(TapListener listener) {}
}
