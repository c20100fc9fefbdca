/*
 * Implements a rotary knob. A touch inside an inset box becomes an angle around the view centre;
 * it is accepted only on the arc running clockwise from volume min to volume max, then stored,
 * reported as a 0-to-max volume value and redrawn. onDraw paints the background, two half-track
 * drawables and the rotated thumb, then clipped overlays that show the filled part of the arc.
 * Angles exist in two forms: getDegree's -90..270 with 0 at the top, and a 0..360 virtual form
 * used for limits, volume mapping and fill. setVolumePosition runs the mapping backwards to place
 * the knob from code.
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
import kr.valnofen.tomplayerfull.util.Util;

/**
 * 볼륨 레벨을 조절하는 Custom Widget
 */

public class CustomVolume extends ImageView {

    private static final String CLASS_TAG = "CustomVolume";
    /**
     * Top of the volume scale; until setMax is called it is 0, and every volume value computes to
     * 0.
     */
    private int            		m_nMax;

    private Drawable        	m_oThumb;
    private Drawable        	m_oBackground;
    private Drawable			m_oBackProgressLeft;
    private Drawable			m_oBackProgressRight;
    private Drawable			m_oFrontProgressLeft;
    private Drawable			m_oFrontProgressRight;

    /**
     * Current thumb angle in getDegree's range, with 0 at the top and clockwise positive. onDraw
     * and getPosition read only this for position.
     */
    private float				m_fImageAngle;
    /**
     * Arc ends in virtual degrees, read from attributes with defaults 0 and 360. Min above max
     * means the arc wraps through 0.
     */
    private int				m_nVolMin;
    private int				m_nVolMax;

    /**
     * Touch box inset from the background's intrinsic size: 30 px at the sides and 20 px at top
     * and bottom.
     */
    private float			m_fSrollPosStartX;
    private float			m_fSrollPosEndX;
    private float			m_fSrollPosStartY;
    private float			m_fSrollPosEndY;

    private Rect			m_oViewRect = null;
    private CustomVolumePositionListener 	m_oPositionListener = null;

    public CustomVolume(Context context) {
        this(context, null, 0);
        Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
    }

    public CustomVolume(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
    }

    public CustomVolume(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomVolume);

        m_oThumb = a.getDrawable(R.styleable.CustomVolume_volume_thumb);
        m_oBackground = a.getDrawable(R.styleable.CustomVolume_volume_background);
        m_oBackProgressLeft = a.getDrawable(R.styleable.CustomVolume_volume_progress_back_left);
        m_oBackProgressRight = a.getDrawable(R.styleable.CustomVolume_volume_progress_back_right);
        m_oFrontProgressLeft = a.getDrawable(R.styleable.CustomVolume_volume_progress_front_left);
        m_oFrontProgressRight = a.getDrawable(R.styleable.CustomVolume_volume_progress_front_right);

        m_nVolMax = a.getInt(R.styleable.CustomVolume_volume_max, 360);
        m_nVolMin = a.getInt(R.styleable.CustomVolume_volume_min, 0);
        a.recycle();

        m_fSrollPosStartX = 30;
        // The background drawable is required, since its intrinsic size sets this box and the
        // measured size.
        m_fSrollPosEndX = m_oBackground.getIntrinsicWidth() - 30;
        m_fSrollPosStartY = 20;
        m_fSrollPosEndY = m_oBackground.getIntrinsicHeight() - 20;

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent ev) {
                final int action = ev.getAction();
                Log.i(">>>>>>>","event.getX() :"+ev.getX());
                Log.i(">>>>>>>","event.getY() :"+ev.getY());
                // Events outside the box or off the arc are dropped, including UP, so
                // onStopTrackingTouch fires only when the finger lifts on the arc. Every event is
                // still consumed by returning true.
                if(m_fSrollPosStartX < ev.getX() && ev.getX() < m_fSrollPosEndX
                        && m_fSrollPosStartY < ev.getY() && ev.getY() < m_fSrollPosEndY) {

                    // The thumb takes the angle only if it lies on the arc.
                    float fAngle = getDegree(v.getWidth(), v.getHeight(), ev.getX(), ev.getY());
                    int nVirtualDegree = getVirtualDegree((int)fAngle);
                        if(checkVirtualDegreeLimit(nVirtualDegree)) {
                            m_fImageAngle = fAngle;
                            if ((m_oPositionListener != null)) {
                                // Fires for every accepted event, whatever its action, even when
                                // the value is unchanged.
                                m_oPositionListener.onProgressChanged(getVolumePosition(nVirtualDegree));
                            }
                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    Log.i(">>>>>>>", "MotionEvent.ACTION_DOWN");
                                    if(m_oPositionListener != null)m_oPositionListener.onStartTrackingTouch();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    break;
                                case MotionEvent.ACTION_UP:
                                    Log.i(">>>>>>>", "MotionEvent.ACTION_UP");
                                    if(m_oPositionListener != null)m_oPositionListener.onStopTrackingTouch(getVolumePosition(nVirtualDegree));
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    Log.i(">>>>>>>", "MotionEvent.ACTION_CANCEL");
                                    break;
                            }
                            setRotateImage();
                        }

                }
                return true;
            }
        });
    }

    /**
     * LAYOUT 그리기
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // The drawing rect is cached on the first draw.
        if(m_oViewRect == null) {
            m_oViewRect = new Rect();
            getDrawingRect(m_oViewRect);
        }


        // 배경 rotating 이미지 영역 그리기
        int nLeft = m_oViewRect.left;
        int nRight = m_oViewRect.right;
        int nTop = m_oViewRect.top;
        int nBottom = m_oViewRect.bottom;

        m_oBackground.setBounds(nLeft, nTop, nRight, nBottom);
        m_oBackground.draw(canvas);

        // Left rotating 영역 그리기
        nLeft = m_oViewRect.left;
        // The front left half is drawn at its intrinsic size from the top-left, and the back right
        // half beside it, offset by the back left width. displayProgress later covers or reveals
        // parts of these.
        nRight = m_oFrontProgressLeft.getIntrinsicWidth();
        nTop = m_oViewRect.top;
        nBottom = m_oFrontProgressLeft.getIntrinsicHeight();

        m_oFrontProgressLeft.setBounds(nLeft, nTop, nRight, nBottom);
        m_oFrontProgressLeft.draw(canvas);

        // Right rotating 영역 그리기
        nLeft = m_oViewRect.left + m_oBackProgressLeft.getIntrinsicWidth();
        nRight = nLeft + m_oBackProgressRight.getIntrinsicWidth();
        nTop = m_oViewRect.top;
        nBottom = m_oBackProgressRight.getIntrinsicHeight();

        m_oBackProgressRight.setBounds(nLeft, nTop, nRight, nBottom);
        m_oBackProgressRight.draw(canvas);

        // 이미지 rotating
        rotateImage(canvas, (int)m_fImageAngle);
        displayProgress(canvas);

    }


    /**
     * VirtualDegree 검사 하는 함수
     *
     * @param nVirtualDegree
     * @return
     */
    protected boolean checkVirtualDegreeLimit(int nVirtualDegree) {
        // Returns true when the virtual angle lies on the arc. With the default 0..360 arc, every
        // angle getVirtualDegree can give passes.
        boolean blResult = false;

        int nDegree = nVirtualDegree - m_nVolMin;
        int nVitualMax = m_nVolMax;

        // Wrapped arc: angles strictly between max and min are rejected at once. With min 240 and
        // max 120, 60 maps to 60+240 = 300, inside 240..600. An arc that does not wrap takes the
        // angle as it is, so one below min is rejected.
        if(m_nVolMin > m_nVolMax){
            nVitualMax = m_nVolMax + 360 + (m_nVolMin - m_nVolMax);
            if(nVirtualDegree > m_nVolMax && nVirtualDegree < m_nVolMin) return blResult;
        }

        if(nDegree < 0 && m_nVolMin > m_nVolMax) {
            nDegree = nDegree + m_nVolMin - m_nVolMax + 360;
        } else
            nDegree = nVirtualDegree;

        Log.i(">>>>>>>","nDegree : "+nDegree+" m_nVolMin : "+m_nVolMin+" nVirtualDegree : "+nVirtualDegree);
        Log.i(">>>>>>>","nVitualMax : "+nVitualMax);

        if(nDegree < m_nVolMin || nDegree > nVitualMax)
            return blResult;
        else
            return true;
    }

    /**
     * Paints the fill by drawing the two other halves over what onDraw left, each clipped to a
     * height that follows the angle. Above 180, the back left half covers the front left from the
     * top, covering less as the angle grows, while the right shows only its back half. At 180 or
     * below, the left front stays fully visible and the front right is revealed from the top down.
     */
    protected void displayProgress(Canvas canvas) {

        // Left
        int nLeft = m_oViewRect.left;
        int nRight = m_oBackProgressLeft.getIntrinsicWidth();
        int nTop = m_oViewRect.top;
        int nBottom = m_oBackProgressLeft.getIntrinsicHeight();

        m_oBackProgressLeft.setBounds(nLeft, nTop, nRight, nBottom);

        int nVirtualDegree = getVirtualDegree((int)m_fImageAngle);

        if(nVirtualDegree > 180) {
            int nTmpDegree;
            // Up to min plus 3, the back half covers the whole left. Beyond that, the angle past
            // 180 is nudged by +10 above 240 or -20 otherwise, then scaled to a percentage.
            // Example: 270 gives 100, 100*100/180 = 55 percent, so a 200 px half keeps its top 90
            // px covered.
            if(nVirtualDegree > m_nVolMin + 3) {
                if(nVirtualDegree > 240)
                    nTmpDegree = (nVirtualDegree+10) - 180;
                else
                    nTmpDegree = (nVirtualDegree-20) - 180;
            } else
                nTmpDegree = 0;

            int nTmp = nTmpDegree*100/180;
            int nTotal = nBottom * nTmp/100;
            nBottom = nBottom - nTotal;

            canvas.save();
            canvas.clipRect(nLeft, nTop, nRight, nBottom);
            m_oBackProgressLeft.draw(canvas);
            canvas.restore();
        }

        // Right
        nLeft = m_oViewRect.left + m_oFrontProgressLeft.getIntrinsicWidth();
        nRight = nLeft + m_oFrontProgressRight.getIntrinsicWidth();
        nTop = m_oViewRect.top;
        nBottom = m_oFrontProgressRight.getIntrinsicHeight();

        m_oFrontProgressRight.setBounds(nLeft, nTop, nRight, nBottom);

        nVirtualDegree = getVirtualDegree((int)m_fImageAngle);

        if(nVirtualDegree <= 180) {
            int nTmp = 0;
            int nTmpDegree;
            // Within 3 of max, the angle is taken as 179 for an almost full reveal. Otherwise it
            // is nudged by -10 below 90 or +10 from 90. Example: 90 gives 100, which is 55
            // percent, so 110 of 200 px show from the top.
            if(nVirtualDegree >= m_nVolMax - 3)
                nTmpDegree = 180-1;
            else {
                if(nVirtualDegree < 90)
                    nTmpDegree = nVirtualDegree - 10;
                else
                    nTmpDegree = nVirtualDegree + 10;
            }

            nTmp = nTmpDegree*100/180;
            int nTotal = m_oFrontProgressRight.getIntrinsicHeight() * nTmp/100;
            nBottom =  nTotal;
            canvas.save();
            canvas.clipRect(nLeft, nTop, nRight, nBottom);
            m_oFrontProgressRight.draw(canvas);
            canvas.restore();
        }
    }
    /**
     * 이미지 특정 위치의 각도 구하기
     *
     * @param nWidth
     * @param nHeight
     * @param nX
     * @param nY
     * @return
     */
    protected float getDegree(int nWidth, int nHeight, float nX, float nY) {
        // Angle about the view centre, shifted by 90 so that 0 points up and values grow clockwise
        // within -90..270. For a 200 px square, touch (200,100) gives 90, (100,0) gives 0 and
        // (0,100) gives 270.
        float dy = nY - nHeight / 2;
        float dx = nX - nWidth / 2;
        return (float) (Math.atan2(dy, dx) * (180 / Math.PI) + 90);
    }

    /**
     * 일반 각도를 2D 좌표계로 변경하기
     *
     * @param nDegree
     * @return
     */
    protected int getVirtualDegree(int nDegree) {
        int nVirtualDegree = 0;
        // Maps -90..0 onto 270..360 and leaves 0..270 as is: -60 becomes 300.
        if(nDegree < 0)
            nVirtualDegree = nDegree + 360;
        else
            nVirtualDegree = nDegree;

        return nVirtualDegree;
    }

    /**
     * 2D 좌표계를 일반 각도로 변경하기
     * @param nDegree
     * @return
     */
    protected int getRealDegree(int nDegree) {
        int nRealDegree = 0;
        // Angles above 240 become the value getDegree gives for the same direction: 300 becomes
        // -60. Angles up to 240 are unchanged.
        if(nDegree > 240)
            nRealDegree = nDegree - 360;
        else
            nRealDegree = nDegree;

        return nRealDegree;
    }
    /**
     * 클릭한 부분에 따른 이미지 회전 각도 적용하기
     *
     * @param canvas
     * @param nDegree
     */
    protected void rotateImage(Canvas canvas, int nDegree) {

        m_oThumb.setBounds(m_oViewRect.left, m_oViewRect.top, m_oViewRect.right, m_oViewRect.bottom);
        canvas.save();
        // Rotates about the centre of the cached rect; angle 0 draws the thumb image unrotated.
        canvas.rotate(nDegree, m_oViewRect.right/2, m_oViewRect.bottom/2);

        m_oThumb.draw(canvas);
        canvas.restore();
    }
    /**
     * 리프레쉬 함수 호출
     *
     */
    protected void setRotateImage() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size is always the background's intrinsic size, whatever the parent allows.
        setMeasuredDimension(m_oBackground.getIntrinsicWidth(), m_oBackground.getIntrinsicHeight());
    }

    public void setMax(int m_nMax) {
        this.m_nMax = m_nMax;
    }


    /**
     * get current VitualVolumePosition
     *
     * @return
     */
    public int getPosition() {

        // Scales over the whole circle rather than the min..max arc. For example, -60 is 300, and
        // with max 15 that gives 4500/360 = 12.
        return getVirtualDegree((int)m_fImageAngle) * m_nMax / 360;
    }

    /**
     * virtual Position 을 통해 Volume Position를 구한다.
     *
     * @return
     */
    public int getVolumePosition(int p) {
        // Degrees travelled clockwise from min, divided by the arc's span. With min 240, max 120
        // and max value 15, the span is 240. An angle of 300 gives 60 and 15*60/240 = 3; 60 gives
        // 60+120 = 180 and 11; 120 gives 240 and 15.
        int nDegree = p - m_nVolMin;
        int nVolumeMax = m_nVolMax - m_nVolMin;

        if(nDegree < 0) {
            nDegree = p + (360 - m_nVolMin);
        }
        if (nVolumeMax < 0){
            nVolumeMax = 360 - m_nVolMin + m_nVolMax;
        }

        return (int)(((float)(m_nMax*nDegree))/nVolumeMax);
    }

    /**
     * VolumePosition을 기준으로 VitualPosition을 가져온다.
     *
     * @param p
     * @return
     */
    public int setVolumePosition(int p) {
        int nVolumeMax = m_nVolMax - m_nVolMin;
        boolean blFlag = false;
        if (nVolumeMax < 0){
            nVolumeMax = 360 - m_nVolMin + m_nVolMax;
            blFlag = true;
        }

        // Wrapped case: 11 gives 11*240/15 = 176, so 240+176 = 416, which wraps to 56. Truncation
        // makes the round trip land at 56, not 60. An arc that does not wrap gives min plus the
        // share of its span. No listener is notified.
        int nPosition = (p*nVolumeMax)/m_nMax;
        int nDegree = 0;
        if(blFlag){
            nDegree = m_nVolMin + nPosition;
            // Only values above 360 wrap, so exactly 360 stays 360.
            if(nDegree > 360) {
                nDegree = nDegree - 360;
            }
        } else {
            nDegree = m_nVolMin + nPosition;
        }
        // Stored in getDegree's form so that touch and code share one angle representation.
        m_fImageAngle = getRealDegree(nDegree);

        setRotateImage();

        // Returns the virtual degree, not the stored angle.
        return nDegree;
    }

    public void setOnCustomProgressChangeListener(CustomVolumePositionListener l) {
        m_oPositionListener = l;
    }
    /**
     * Volume values passed here come from getVolumePosition and are truncated integers.
     */
    public interface CustomVolumePositionListener {
        public void onStartTrackingTouch();
        public void onStopTrackingTouch(int position);
        public void onProgressChanged(int position);
    }


}
