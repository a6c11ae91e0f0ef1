package com.telvedex.myasics.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.telvedex.myasics.R;

/**
 * This class is a compass widget. It holds a rotatable bitmap (two actually) and displays them.
 * 
 */
public class Compass extends View {
	/**
	 * The context this Compass instance was created with.
	 */
	private Context mContext;
	
	private Bitmap mBaseBitmap;
	private Bitmap mArrowBitmap;
	private Paint mPaint = new Paint();
	private Path mPath = new Path();
	/**
	 * 999.9f marks "no heading yet". onDraw compares against this exact value, so both bitmaps
	 * stay unrotated until setValues is called. Any other value, 0 included, counts as a reading.
	 */
	private float mAzimuth = 999.9f;
	/**
	 * Same marker for the arrow: while it stays 999.9f the arrow turns with the azimuth instead of
	 * its own heading.
	 */
	private float mDirection = 999.9f; // Direction we're pointing towards
	private int baseCenterX;
	private int baseCenterY;
	private int arrowCenterX;
	private int arrowCenterY;
	private Matrix matrix = new Matrix(); 
	
	/**
	 * Constructor - evoked when a compass widget is instantiated from code.
	 * @param context
	 */
	public Compass(Context context) {
        super(context);
        mContext = context;
        init();
    }
	
	/**
	 * Constructor for the case when attributes come from XML but no style.
	 * @param context
	 * @param attrs
	 */
    public Compass(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Constructor for the case when attributes come from XML.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public Compass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        
        if (attrs != null) {
        	// TODO: Don't think I need this now that it's not custom... If we add some other custom attribute, we'll need this again...
        	getContext().obtainStyledAttributes(attrs, R.styleable.Compass, 0, 0);
            init();
        }
        else
        	init();
    }
    
    /**
     * Initialize all of our values of interest.
     */
    private void init() {    	
    	// Load the bitmap resources as options for our compass
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// ARGB_8888 keeps a full alpha channel, so the transparent parts of the needle images
    	// blend over the background.
    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	options.inDither = true;
    	options.inTempStorage = new byte[16 * 1024];
    	options.inPurgeable = true;
    	
    	// Both bitmaps are decoded once per instance and held for the life of the view.
    	mBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_needle_silver, options);
    	mArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_needle_blue, options);
    }
    
    public void recycleBitmap() {
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
    protected void onDraw(Canvas canvas) {
		int arrowX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		
		// Get the pixel dimensions of the view
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        
        // Make a few paint (drawing) settings so the values are right for our drawing
        Paint pt = mPaint;
        pt.setAntiAlias(true);
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeWidth(5);
        pt.setColor(0xFFFFFFFF);
		pt.setColor(Color.RED);
        
        // Center the bitmaps in the view
        baseCenterX = (w - mBaseBitmap.getWidth()) / 2;
        baseCenterY = (h - mBaseBitmap.getHeight()) / 2;
        
        arrowCenterX = (w - mArrowBitmap.getWidth()) / 2;
        arrowCenterY = (h - mArrowBitmap.getHeight()) / 2;
        
        // Try out the Matrix method of rotation...
        if (mAzimuth != 999.9f) {
        	// First reset your matrix
            matrix.reset();
            // Set the position
            matrix.setTranslate(baseCenterX, baseCenterY);
            /* Rotation does not rotate around the origin, but from it.
             * Therefore after you have associated the top left of the image with your cartesian origin, 
             * you need to decide where is the rotation origin (originX and originY) and use the following:
             */
            matrix.postRotate(-mAzimuth,w/2,h/2);   
            // The bitmap is translated first and then turned about the view centre (w/2, h/2), so
            // it spins in place. The minus sign turns the dial against the heading: a heading of
            // 90 turns it 90 degrees counter-clockwise.
            canvas.drawBitmap(mBaseBitmap, matrix, pt); //don't forget to pass your paint
            
            // Do an intermediate reset of Matrix so we may re-use it
            matrix.reset();
            // Set the position
            matrix.setTranslate(baseCenterX, baseCenterY);
			// The arrow is placed with the base bitmap's offsets, so both share one top-left
			// corner. Its angle is relative to the screen, not to the dial.
			if (mDirection != 999.9f) {
				// then rotate the arrow to point in the direction we want to go
				matrix.postRotate(-mDirection, w/2, h/2);
			} else {
				// - OR - lock the arrow to point in the same direction as the compass base
				matrix.postRotate(-mAzimuth,w/2,h/2);   
			}
			canvas.drawBitmap(mArrowBitmap, matrix, pt);
        }
        else {
        	// No compass active, just draw the bitmaps without rotating them at all...
        	canvas.drawBitmap(mBaseBitmap, baseCenterX, baseCenterY, pt);
            // Without a reading, both images are drawn at the base offset with no rotation.
            canvas.drawBitmap(mArrowBitmap, baseCenterX, baseCenterY, pt);
        }
    }
    
	// Called by the main body to update the compass
	public void setValues(float values) {
		// Degrees, since onDraw hands the value to postRotate. Nothing here redraws the view, so
		// the caller has to invalidate it.
		mAzimuth = values;
	}

	// Called by the target location
	public void setDirection(float direction) {
		// Also in degrees, and also needs a redraw by the caller to show.
		mDirection = direction;
	}
}
