/*
 * Draws a horizontal seek bar whose thumb follows touch, and converts between the thumb's pixel x
 * and a position on a 0-to-max scale. Touch events and setProgress both write a pixel x into the
 * real position. setRealPosition then clamps it to the thumb's travel, maps it to the scale, and
 * redraws and calls onProgressChanged only when the scale value changed. onDraw works out the
 * travel limits on its first pass, and onMeasure supplies the height used as the bottom of the
 * background and thumb. The pixel-to-scale mapping therefore depends on the view having been
 * measured and drawn once.
 */
package kr.valnofen.tomplayerfull.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.util.Util;

public class CustomProgress extends View {

    private static final String CLASS_TAG = "CustomProgress";
    /**
     * Position on the 0-to-max scale, derived from the pixel position; setRealPosition compares
     * against it to decide whether anything changed.
     */
    private float           	m_fPosition;
    private boolean	m_blIsVertical;
    /**
     * Top of the scale; setProgress divides by it with integer arithmetic, so it must be set
     * nonzero before then.
     */
    private int            		m_nMax;
    private int            		m_nMin;
    /**
     * Read as an int attribute and added to the offset below the view top when the track is
     * placed.
     */
    private int            		m_nProgressMarginTop;
    private Drawable        	m_oIndicator;
    private Drawable        	m_oBackground;
    private Drawable			m_oBackProgress;
    private Drawable			m_oFrontProgress;
    /**
     * Thumb's intrinsic width; half of it insets the travel from each view edge.
     */
    private int				m_nIndicatorOffset;
    /**
     * Pixel x limits of the thumb centre, set on the first onDraw; both are zero until then.
     */
    private int				m_nIndicatorMinPos;
    private int				m_nIndicatorMaxPos;
    /**
     * Measured height from onMeasure, used as the bottom edge of the background and thumb instead
     * of the drawing rect's bottom.
     */
    private int				m_nParentsHeight;

    /**
     * Thumb centre x in view pixels, written by touch or by setProgress.
     */
    private float			m_fRealPosition = 0;
    /**
     * Cached on the first onDraw, so the travel limits are computed only once.
     */
    private Rect			m_oViewRect = null;
    private CustomProgressPositionListener 	m_oPositionListener = null;
    
    /*********************************************************************************
	 *                                    GENERAL
	 *********************************************************************************/

    public CustomProgress(Context context) {
        this(context, null, 0);
        Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
    }

    public CustomProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
    }

    public CustomProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomProgress);
        int vertical = a.getInt(R.styleable.CustomProgress_orientation, 0);

        m_blIsVertical = vertical != 0 ? true : false;
        m_fPosition = 0;

        m_nProgressMarginTop = a.getInt(R.styleable.CustomProgress_progress_margin_top, 0);

        Resources res = context.getResources();
        // Drawables are loaded only in horizontal orientation, and the track pair comes from fixed
        // resources rather than attributes.
        if(!m_blIsVertical){
            m_oIndicator = a.getDrawable(R.styleable.CustomProgress_thumb);
            m_oBackground = a.getDrawable(R.styleable.CustomProgress_background);
            m_oBackProgress = res.getDrawable(R.drawable.progressbar_back);
            m_oFrontProgress = res.getDrawable(R.drawable.progressbar_front);
        }
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Every event first moves the thumb to the touch x. As a result, DOWN and MOVE
                // both update the position and fire onProgressChanged when it changes.
                m_fRealPosition = ev.getX();
                setRealPosition();

                final int action = ev.getAction();
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        // The listener is called directly here and on UP, so it must be registered
                        // before the view is touched.
                        m_oPositionListener.onStartTrackingTouch();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Reports the unsnapped position. setProgress then truncates it to an
                        // integer (49.7 becomes 49) and moves the thumb to the pixel computed for
                        // that integer.
                        m_oPositionListener.onStopTrackingTouch(m_fPosition);
                        setProgress((int) getVirtualPosition(m_fRealPosition));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                // Returning true consumes the gesture, so MOVE and UP keep arriving.
                return true;
            }
        });
    }

    /*********************************************************************************
	 *                                LAYOUT DRAW FUNCTION
	 *********************************************************************************/

    @Override
    protected void onDraw(Canvas canvas) {
        // First draw only: caches the rect and derives the thumb's travel. Example: a rect
        // spanning 0..220 with a 20 px thumb gives limits 10 and 210.
        if(m_oViewRect == null) {
            m_oViewRect = new Rect();
            getDrawingRect(m_oViewRect);
            if(!m_blIsVertical) {
                m_nIndicatorOffset = m_oIndicator.getIntrinsicWidth();
                m_nIndicatorMaxPos = m_oViewRect.right - (m_nIndicatorOffset / 2);
                m_nIndicatorMinPos = m_oViewRect.left + (m_nIndicatorOffset / 2);
            }
            m_oBackground.setBounds(m_oViewRect.left, m_oViewRect.top, m_oViewRect.right, m_nParentsHeight);
        }

        int nLeft = 0;
        int nTop = 0;

        if(!m_blIsVertical) {
            // Keeps the thumb inside its travel; the thumb's left edge is the centre minus half
            // its width.
            m_fRealPosition = within(m_fRealPosition, m_nIndicatorMinPos, m_nIndicatorMaxPos);

            nLeft = (int) m_fRealPosition - (m_oIndicator.getIntrinsicWidth() / 2);
            nTop = m_oViewRect.centerY() - (m_oIndicator.getIntrinsicHeight() / 2);
        }

        m_oBackground.draw(canvas);

        int nRight = nLeft + m_oIndicator.getIntrinsicWidth();
        int nBottom = nTop + m_oIndicator.getIntrinsicHeight();

        // The thumb spans the full measured height; only its horizontal bounds follow the
        // position.
        m_oIndicator.setBounds(nLeft, m_oViewRect.top, nRight, m_nParentsHeight);


        // 남아있는 progress
        nTop = m_oViewRect.top + m_oBackProgress.getIntrinsicHeight() + m_nProgressMarginTop;
        // The remaining track covers the full travel and sits one track height plus the top margin
        // below the view top. A 6 px track with margin 4 occupies top+10 to top+16.
        nBottom = nTop + m_oBackProgress.getIntrinsicHeight();

        m_oBackProgress.setBounds(m_nIndicatorMinPos, nTop, m_nIndicatorMaxPos, nBottom);
        m_oBackProgress.draw(canvas);

        // 지나간 progress
        nTop = m_oViewRect.top + m_oBackProgress.getIntrinsicHeight() + m_nProgressMarginTop;
        nBottom = nTop + m_oBackProgress.getIntrinsicHeight();
        // nRight minus half the thumb width is the thumb centre. The played part runs from the
        // left limit to that centre and never goes left of the limit.
        int nFrontRight = nRight - m_nIndicatorOffset/2;

        if(nFrontRight < m_nIndicatorMinPos) nFrontRight = m_nIndicatorMinPos;

        m_oFrontProgress.setBounds(m_nIndicatorMinPos, nTop, nFrontRight, nBottom);

        // The played part is drawn only once the scale position exceeds 55.
        if (m_fPosition > 55.0F)
            m_oFrontProgress.draw(canvas);

        // A translucent white overlay shades from the view's left edge to the thumb centre over
        // the full drawing height. The thumb is drawn after it so it sits on top.
        Paint paint = new Paint();
        paint.setColor(0x25FFFFFF);
        canvas.drawRect(m_oViewRect.left, m_oViewRect.top, nRight - m_nIndicatorOffset/2, m_oViewRect.bottom , paint);


        m_oIndicator.draw(canvas);
    }

    /*********************************************************************************
	 *                                LAYOUT SIZE FUNCTION
	 *********************************************************************************/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(!m_blIsVertical) {
            // Leaves the measured size unchanged but records the height for onDraw.
            m_nParentsHeight = getMeasuredHeight();
            setMeasuredDimension(getMeasuredWidth(), m_nParentsHeight);
        }
    }

    /*********************************************************************************
	 *                                CUSTOM TOOL SET FUNCTION
	 *********************************************************************************/

    public int getMin() {
        return m_nMin;
    }
    public int getMax() {
        return m_nMax;
    }
    public void setMax(int nMax) {
        this.m_nMax = nMax;
    }
    public float getPosition() {
        return m_fPosition;
    }

    /**
     * virtual position값을 계산하여 realPosition값으로 화면을 그린다.
     */
    private void setRealPosition() {
        // Clamping first keeps the scale value within 0..max. With limits 10..210 and max 100, x
        // 110 gives (100/200)*100 = 50. An unchanged value causes no redraw and no callback.
        m_fRealPosition = within(m_fRealPosition, m_nIndicatorMinPos, m_nIndicatorMaxPos);
        float dPosition = getVirtualPosition(m_fRealPosition);
        if (dPosition != m_fPosition) {
            m_fPosition = dPosition;
            invalidate();
            if ((m_oPositionListener != null)) {
                m_oPositionListener.onProgressChanged(m_fPosition);
            }
        }
    }

    private float getVirtualPosition(float p) {
        // Float division, because p is a float.
        return ((p-m_nIndicatorMinPos)/(m_nIndicatorMaxPos-m_nIndicatorMinPos))*m_nMax;
    }

    private float getRealPosition(int p) {
        // All-integer arithmetic truncates. With limits 10..210 and max 100, p 33 gives 6600/100 +
        // 10 = 76.
        return (((m_nIndicatorMaxPos-m_nIndicatorMinPos)*p)/m_nMax)+m_nIndicatorMinPos;
    }

    private float within(float position, float min, float max) {
        if (position < min)
            position = min;
        if (position > max)
            position = max;
        return position;
    }

    /*********************************************************************************
	 *                                LISTENER FUNCTION
	 *********************************************************************************/

    public void setOnCustomProgressChangeListener(CustomProgressPositionListener l) {
        m_oPositionListener = l;
    }
    
    /**
     * Callbacks from touch: start on DOWN, stop on UP with the scale position, and change whenever
     * the scale position differs.
     */
    public interface CustomProgressPositionListener {
        public void onStartTrackingTouch();
        public void onStopTrackingTouch(float position);
        public void onProgressChanged(float position);
    }
    
    /*********************************************************************************
	 *                                CUSTOM FUNCTION
	 *********************************************************************************/
    public void setProgress(int position) {
        // Programmatic moves take the same clamp and notify path as touch, so the listener also
        // receives onProgressChanged here.
        m_fRealPosition = getRealPosition(position);
        setRealPosition();
    }

}
