/*
 * A half-circle volume dial built on ImageView. A thumb drawable rotates about the bottom centre
 * of the view to follow the finger, and two pairs of left and right progress drawables are drawn
 * over a background. A touch inside an inset area becomes a signed angle, where 0 points straight
 * up and negative values lie to the left. That angle is mapped to 0..359, checked against the
 * configured min and max, stored in m_fImageAngle and reported to the listener scaled to
 * 0..m_nMax; onDraw then repaints from the stored angle. setVolumePosition maps the other way for
 * changes made in code, and setMax must be called before it because m_nMax starts at zero.
 */
package kr.valnofen.tomplayerfull.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import kr.valnofen.tomplayerfull.R;

public class CustomVolume2 extends ImageView {
	private final static String CLASS_TAG = "CustomVolume2";

	private Rect m_oViewRect = null;
	private CustomVolumePositionListener m_oPositionListener = null;

	/**
	 * Signed rotation set by the last accepted touch or by setVolumePosition; touches give roughly
	 * -90..90, and onDraw and getPosition read it.
	 */
	private float m_fImageAngle;

	/**
	 * Scale for reported positions; it stays zero until setMax is called.
	 */
	private int m_nMax;

	private Drawable m_oThumb;
	private Drawable m_oBackground;
	private Drawable m_oBackProgressLeft;
	private Drawable m_oBackProgressRight;
	private Drawable m_oFrontProgressLeft;
	private Drawable m_oFrontProgressRight;
	/**
	 * Allowed range in 0..360 virtual degrees. When min exceeds max the range wraps through 0; for
	 * example, min 270 and max 90 covers the top half.
	 */
	private int m_nVolMax;
	private int m_nVolMin;
	/**
	 * Inset touch area in view coordinates, fixed from the background's intrinsic size at
	 * construction; a touch outside it never moves the thumb.
	 */
	private float m_fSrollPosStartX;
	private float m_fSrollPosEndX;
	private float m_fSrollPosStartY;
	private float m_fSrollPosEndY;


	public CustomVolume2(Context context) {
		this(context, null);
	}

	public CustomVolume2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomVolume2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a;
		a = context.obtainStyledAttributes(attrs, R.styleable.CustomVolume);

		m_oThumb = a.getDrawable(R.styleable.CustomVolume_volume_thumb);
		m_oBackground = a.getDrawable(R.styleable.CustomVolume_volume_background);
		m_oBackProgressLeft = a.getDrawable(R.styleable.CustomVolume_volume_progress_back_left);
		m_oBackProgressRight = a.getDrawable(R.styleable.CustomVolume_volume_progress_back_right);
		m_oFrontProgressLeft = a.getDrawable(R.styleable.CustomVolume_volume_progress_front_left);
		m_oFrontProgressRight = a.getDrawable(R.styleable.CustomVolume_volume_progress_front_right);

		// With these defaults the range is the full 0..360.
		m_nVolMax = a.getInt(R.styleable.CustomVolume_volume_max, 360);
		m_nVolMin = a.getInt(R.styleable.CustomVolume_volume_min, 0);
		a.recycle();


		m_fSrollPosStartX = 12;
		// The background is dereferenced here, so the volume_background attribute is required.
		m_fSrollPosEndX = m_oBackground.getIntrinsicWidth() - 12;
		m_fSrollPosStartY = 12;
		m_fSrollPosEndY = m_oBackground.getIntrinsicHeight();

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();

				if ((m_fSrollPosStartX < (event.getX()))
						&& ((event.getX()) < m_fSrollPosEndX)
						&& (m_fSrollPosStartY < (event.getY()))
						&& ((event.getY()) < m_fSrollPosEndY)) {
					float fAngle = getDegree(v.getWidth(), v.getHeight(), event.getX(), event.getY());

					int nVirtualDegree = getVirtualDegree((int)fAngle);

					// An angle outside the range is dropped entirely: no callback and no redraw,
					// and a down or up in that zone sends no start or stop event.
					if ( checkVirtualDegreeLimit(nVirtualDegree) )
					{
						// The signed angle is stored, not the virtual one, because rotateImage
						// turns the canvas by it directly.
						m_fImageAngle = fAngle;
						if(m_oPositionListener != null) {
							m_oPositionListener.onProgressChanged(getVolumePosition(nVirtualDegree));
						}
	
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							Log.i(">>>>>>>", "MotionEvent.ACTION_DOWN");
							if(m_oPositionListener != null) {
								m_oPositionListener.onStartTrackingTouch();
							}
	
							break;
						case MotionEvent.ACTION_UP:
							Log.i(">>>>>>>", "MotionEvent.ACTION_UP");

							if(m_oPositionListener != null) {
								m_oPositionListener.onStopTrackingTouch(getVolumePosition(nVirtualDegree));
							}
	
							break;
						case MotionEvent.ACTION_CANCEL:
							Log.i(">>>>>>>", "MotionEvent.ACTION_CANCEL");
	
							break;
						}
						setRotateImage();
					}
				}
				else if(action == MotionEvent.ACTION_MOVE) {
					// A move outside the touch area counts as a cancel only once the view is no
					// longer pressed.
					if(!v.isPressed()){
						Log.i(">>>>>>>", "MotionEvent.CANCEL");
						if(m_oPositionListener != null) {
							m_oPositionListener.onCancel();
						}
					}
				}
				// Every event is consumed, so the view keeps getting the rest of each gesture.
				return true;
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The drawing rect is read on the first draw and reused afterwards, so later size changes
		// are not picked up here.
		if(m_oViewRect == null) {
			m_oViewRect = new Rect();
			getDrawingRect(m_oViewRect);
			m_oBackground.setBounds(
				m_oViewRect.left, 
				m_oViewRect.top, 
				m_oViewRect.right, 
				m_oBackground.getIntrinsicHeight());
		}

		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		
		left = m_oViewRect.left;
		right = m_oViewRect.right;
		top = m_oViewRect.top;
		bottom = m_oViewRect.bottom;
		m_oBackground.setBounds(left, top, right, bottom);
		m_oBackground.draw(canvas);

		left = m_oViewRect.left;
		// Both back halves sit side by side from the left edge at their intrinsic sizes and are
		// not scaled to the view.
		right = m_oBackProgressLeft.getIntrinsicWidth();
		top = m_oViewRect.top;
		bottom = m_oBackProgressLeft.getIntrinsicHeight();
		m_oBackProgressLeft.setBounds(left, top, right, bottom);
		m_oBackProgressLeft.draw(canvas);

		left = m_oViewRect.left + m_oBackProgressLeft.getIntrinsicWidth();
		right = left + m_oBackProgressRight.getIntrinsicWidth();
		top = m_oViewRect.top;
		bottom = m_oBackProgressRight.getIntrinsicHeight();
		m_oBackProgressRight.setBounds(left, top, right, bottom);
		m_oBackProgressRight.draw(canvas);
		
		// The thumb is drawn over the back tracks and under the front progress.
		rotateImage(canvas, (int)m_fImageAngle);

		displayProgress(canvas);

	}
	protected boolean checkVirtualDegreeLimit( int nVirtualDegree )
	{
		boolean blResult = false;
		int nDegree;
		int nVitualMax;
		
		nDegree = (nVirtualDegree-m_nVolMin);

		nVitualMax = m_nVolMax;

		// In a wrapped range nVitualMax becomes min+360. Example with min 270 and max 90: virtual
		// 30 gives 30-270 = -240, and adding 180+360 gives 300, which lies within 270..630, so it
		// is accepted. Virtual 100 lies between max and min, so it is rejected at once.
		if( m_nVolMin> m_nVolMax){
			nVitualMax = m_nVolMax+360 + (m_nVolMin-m_nVolMax);
			if( (nVirtualDegree > m_nVolMax) && (nVirtualDegree < m_nVolMin) ){
				return blResult;
			}
		}

		// Only a wrapped range shifts an angle below min; otherwise it is rejected below.
		if (nDegree < 0 && m_nVolMin > m_nVolMax){
			nDegree += ((m_nVolMin-m_nVolMax)+360);
		}
		else{
			nDegree = nVirtualDegree;
		}

		if (nDegree >= m_nVolMin && nDegree <= nVitualMax ){
			blResult = true;
		}
		
		return blResult;
	}
	
	protected void displayProgress(Canvas oCanvas)
	{
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		
		int nDegree;
		
		left = m_oViewRect.left;
		right = m_oFrontProgressLeft.getIntrinsicWidth();
		top = m_oViewRect.top;
		bottom = m_oFrontProgressLeft.getIntrinsicHeight();
		m_oFrontProgressLeft.setBounds(left, top, right, bottom);

		nDegree = getVirtualDegree((int)m_fImageAngle);


			// The left half shows only for virtual angles above 280, partly and filling from the
			// bottom, or below 90, fully. Between 90 and 280 it is not drawn.
			if(nDegree > 280)
			{
				// Within 3 degrees of min the clip is empty, so none of the left half shows.
				if (nDegree <= m_nVolMin+3){
					top = bottom;
				}else{
					int nTmp;
					if ( nDegree > 330 ){
					nTmp = Math.abs(nDegree-360);
				}
				else{
						nTmp = Math.abs((nDegree + 10) - 360);
				}
	
				// Example: nDegree 300 gives |310-360| = 50 and 50*100/90 = 55 percent. For a
				// 200-pixel drawable, top becomes 110, so the lower 90 pixels show; the fill grows
				// as the thumb nears straight up.
				nTmp = (nTmp*100)/90;
				
				nTmp = (m_oFrontProgressLeft.getIntrinsicHeight()*nTmp)/100;
				top = nTmp;
			}
	
			oCanvas.save();
			oCanvas.clipRect(left, top, right, bottom);
			m_oFrontProgressLeft.draw(oCanvas);
			oCanvas.restore();
				
			}
			else if(nDegree < 90)
			{
				m_oFrontProgressLeft.draw(oCanvas);
			}

		left = m_oViewRect.left + m_oFrontProgressLeft.getIntrinsicWidth();
		right = left + m_oFrontProgressRight.getIntrinsicWidth();
		top = m_oViewRect.top;
		bottom = m_oFrontProgressRight.getIntrinsicHeight();
		m_oFrontProgressRight.setBounds(left, top, right, bottom);
		nDegree = getVirtualDegree((int)m_fImageAngle);

		// The right half is clipped from its top down to a height that grows with the angle; above
		// 90 it is not drawn.
		if(nDegree <= 90)
		{
			int nTmp;
			// Within 3 degrees of max the half is almost full, at 89 of 90.
			if (nDegree >= m_nVolMax-3){
				nTmp = 89;
			}
			else{
				if (nDegree < 45){
					nTmp = nDegree-10;
					}
				else{
					nTmp = nDegree-5;
					}
				}
	
			// Example: nDegree 60 gives 55 and 55*100/90 = 61 percent, so a 200-pixel drawable
			// shows its top 122 pixels. Below 10 degrees nTmp is negative and nothing shows.
			nTmp = (nTmp*100)/90;
			nTmp = (m_oFrontProgressRight.getIntrinsicHeight()*nTmp)/100;
			bottom = nTmp;
	
			oCanvas.save();
			oCanvas.clipRect(left, top, right, bottom);
			m_oFrontProgressRight.draw(oCanvas);
			oCanvas.restore();
		}

	}
	// Angle of the touch point around the bottom centre of the view, 0 pointing straight up
	protected float getDegree(int nWidth, int nHeight, float nX, float nY) {

		// The pivot is the horizontal centre of the bottom edge.
		nWidth = nWidth/2;
          
		final float y = nY - nHeight;
		final float x = nX - nWidth;
         
		// Above the pivot y is negative, so atan2 lies in -180..0. Straight up gives -90 and so
		// returns 0; points to the right approach 90 and points to the left approach -90.
		return (float) (90 + Math.toDegrees(Math.atan2(y, x)));
	}
	protected int getVirtualDegree(int nDegree)
	{
		int nVirtualDegree = nDegree;

		// Maps the signed angle into 0..359; for example, -60 becomes 300, and positive input
		// comes back unchanged.
		if(nDegree < 0)
		{
			nVirtualDegree += 360;
		}
		return nVirtualDegree;
	}
	
	protected int getRealDegree(int nDegree)
	{
		int nRealDegree = nDegree;

		// Undoes getVirtualDegree for setVolumePosition: values above 240 turn negative again, so
		// 300 becomes -60.
		if(nDegree > 240)
		{
			nRealDegree -= 360;
		}
		return nRealDegree;
	}	

	protected void rotateImage(Canvas oCanvas, int nDegree)
	{

	
		// The thumb covers the whole view and turns about the bottom centre, the same pivot
		// getDegree measures from.
		m_oThumb.setBounds(m_oViewRect.left, m_oViewRect.top, m_oViewRect.right,m_oViewRect.bottom);
		oCanvas.save();
		oCanvas.rotate(nDegree, m_oViewRect.right/2, m_oViewRect.bottom);
		m_oThumb.draw(oCanvas);
		oCanvas.restore();
		
	}
	protected void setRotateImage(){
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The view always takes the background's intrinsic size, whatever the parent offers.
		setMeasuredDimension(m_oBackground.getIntrinsicWidth(), m_oBackground.getIntrinsicHeight());
	}


	public void setMax(int max) {
		m_nMax = max;
	}

	public int getPosition() {
		// Scales over the full 360 degrees rather than the configured range, so it differs from
		// getVolumePosition whenever min and max are set.
		return (getVirtualDegree((int)m_fImageAngle)*m_nMax)/360;
	}
	public int getVolumePosition(int pos)
	{
		int position, Degree;
		position = pos - m_nVolMin;
		Degree = m_nVolMax - m_nVolMin;
		
		
		// In a wrapped range, an angle below min is measured from min through 360. Example with
		// min 270, max 90 and m_nMax 100: pos 30 gives 30+90 = 120 of a 180-degree span, and
		// 100*120/180 = 66.
		if (position < 0){
			position = pos + (360-m_nVolMin);
		}
		if (Degree < 0){
			Degree = (360-m_nVolMin)+m_nVolMax;
		}
		
		position = (int)((m_nMax*position) / (float)Degree);
		
		return position;
	}
	public int setVolumePosition(int position)
	{
		int Degree;

		boolean blFlag = false;
		Degree =  m_nVolMax - m_nVolMin;
		if (Degree < 0)
		{
			Degree = (360-m_nVolMin)+m_nVolMax;
			blFlag = true;
		}
		// Integer division by m_nMax, which throws ArithmeticException while m_nMax is still zero.
		int nPosition = (position*Degree)/m_nMax; 
		Degree = 0;
		
		if(blFlag){
			// Example with min 270, max 90 and m_nMax 100: position 50 gives 90, and 90+270 = 360
			// is kept and drawn as angle 0. Position 100 gives 450, which wraps to 90.
			Degree = nPosition + m_nVolMin;
			if (Degree > 360){
				Degree = Degree - 360;
			}
		} else {
			// A range that does not wrap, e.g. 20..200 with m_nMax 100: position 50 gives 110.
			Degree = nPosition + m_nVolMin;
		}

		// Stores the signed angle a touch would have produced, then redraws; the virtual degree is
		// what gets returned.
		m_fImageAngle = getRealDegree(Degree);
		setRotateImage();
		return Degree;
	}


	public void setOnCustomProgressChangeListener(CustomVolumePositionListener l) {
		m_oPositionListener = l;
	}

	/**
	 * onProgressChanged fires on every accepted touch event. Start and stop fire only for a down
	 * or up inside the accepted range, and onCancel fires when a move outside the area follows the
	 * end of the press.
	 */
	public interface CustomVolumePositionListener {
		void onProgressChanged(int position);

		void onStartTrackingTouch();

		void onStopTrackingTouch(int nPosition);

		void onCancel();
	}
}
