package com.velnovik.pokertpv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Pay table drawn on a SurfaceView. Each hand name except index 0 gets a row: the name on the left
 * and its payout from the chosen table on the right.
 */
public class OddsView extends SurfaceView implements SurfaceHolder.Callback  {

	private Resources resources;

	private SurfaceHolder holder;
	private Canvas canvas;
	
	private int[][] payOuts;
	private String[] handNames;
	
	/**
	 * initialized makes loadResources run once, on the first surfaceCreated. surfaceReady gates
	 * blink.
	 */
	private Boolean initialized = false;
	private Boolean surfaceReady = false;

	private float width;
	private float height;
	private int payOutX;
	
	private float rowHeight;
	private float baselineY;
	private float payBaselineY;

	private float density;
	private Rect bounds;
	private int rowIndex;
	
    private Paint leftBgPaint;
    private Paint rightBgPaint;
    private Paint highlightPaint;
	private Paint textPaint;
	private Paint borderPaint;
	private Paint lightPaint;
	
	/**
	 * The index is 1-based and reads payOuts[payTableIndex - 1], so valid values are 1 to 5.
	 */
	private int payTableIndex = 1;
	/**
	 * A value of 0 means no row is selected. Row i is highlighted when i == selectedRow - 1.
	 */
	private int selectedRow = 0;
	private int frameCount = 0;
	private Boolean highlighted = false;
	private Boolean blinkOn = false;

	public OddsView(Context context) {
		super(context);
		if (isInEditMode()) return;
		initView(context);
	}

	public OddsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) return;
		initView(context);
	}
	
	private void initView(Context context) {
		initialized = surfaceReady = false;
		
		resources = getResources();
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// The display's metrics carry no font scale, so scaledDensity here equals density.
		density = metrics.scaledDensity;
		
        holder = getHolder();
        holder.addCallback(this);
	}
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only width and height follow surface changes. payOutX, rowHeight and text size keep the
		// sizes from the first surface.
		this.width = width;
		this.height = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	surfaceReady = true;
		if (!initialized) {
			width = getWidth();
			height = getHeight();
			loadResources();
			initialized = true;
		}
		
		redraw();
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
	
    /**
     * Draws every hand row together with its pay-out cell.
     */
    private void drawRows(Canvas canvas) {
		// Index 0 of handNames is never drawn; i walks entries 1 to length - 1.
		for (int i = 0; i < handNames.length - 1; i++) {
			drawLeftCell(canvas, i);
			drawRightCell(canvas, i);
		}
    }
    
    private void drawLeftCell(Canvas c, int i) {
    	// Rows are drawn bottom-up. With 10 names, i = 0 (handNames[1]) lands in rowIndex 8 at the
    	// bottom, and i = 8 lands in rowIndex 0.
    	rowIndex = handNames.length - 1 - i - 1;
    	
   		bounds = new Rect(0, (int)(rowIndex * rowHeight), 
   				(int)(payOutX - 1 * density), (int)((rowIndex + 1) * rowHeight));
   	    
   	    Shader sv;
   		Paint p;
   	    
   	    // The selected row shows the highlight gradient unless the blink phase is on, so blinking
   	    // alternates it with the plain background.
   	    if (i == selectedRow - 1 && !blinkOn) {
   	    	sv = new LinearGradient(0, bounds.top, 0, bounds.bottom, 
   	    			resources.getColor(R.color.odds_pay_line_bg_u), 
   	    			resources.getColor(R.color.odds_pay_line_bg_d), 
   	    			Shader.TileMode.CLAMP);
   	    	highlightPaint.setShader(sv);
   	    	p = highlightPaint;
   	    } else {
   	    	sv = new LinearGradient(0, bounds.top, 0, bounds.bottom, 
   	    			resources.getColor(R.color.odds_background_u), 
   	    			resources.getColor(R.color.odds_background_d), 
   	    			Shader.TileMode.CLAMP);
   	    	leftBgPaint.setShader(sv);
       		p = leftBgPaint;
   	    }
   	    
		c.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, p);
		
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(resources.getColor(R.color.odds_hand_text));
		String s = " " + handNames[i + 1];
		float x = 7 * density;
		float y = baselineY + rowIndex * rowHeight - 1 * density;
		c.drawText(s, x, y, textPaint);
    }

	private void redraw() {
    	canvas = null;
        try {
            // Lock the surface and do the drawing
        	canvas = holder.lockCanvas();
            // Draw the rows.
        	if (canvas != null) {
        		drawRows(canvas);
            }
        } finally {
            // Push the surface buffer to the screen
        	if (canvas != null) {
        		holder.unlockCanvasAndPost(canvas);
            }
        }
    	canvas = null;
        try {
            // Lock the surface and do the drawing
        	canvas = holder.lockCanvas();
            // Draw the rows.
        	if (canvas != null) {
        		drawRows(canvas);
            }
        } finally {
            // Push the surface buffer to the screen
        	if (canvas != null) {
        		holder.unlockCanvasAndPost(canvas);
            }
        }
	}
    
    private void drawRightCell(Canvas c, int i) {
    	rowIndex = handNames.length - 1 - i - 1;
    	
		bounds = new Rect(payOutX, (int)(rowIndex * rowHeight), 
				(int)width, (int)((rowIndex + 1) * rowHeight));

    	Shader sv;
		Paint p;
   	    
   	    if (i == selectedRow - 1 && !blinkOn) {
   	    	sv = new LinearGradient(0, bounds.top, 0, bounds.bottom, 
   	    			resources.getColor(R.color.odds_pay_line_bg_u), 
   	    			resources.getColor(R.color.odds_pay_line_bg_d), 
   	    			Shader.TileMode.CLAMP);
   	    	highlightPaint.setShader(sv);
   	    	p = highlightPaint;
   	    } else {
   	    	sv = new LinearGradient(0, bounds.top, 0, bounds.bottom, 
   	    			resources.getColor(R.color.odds_background_u), 
   	    			resources.getColor(R.color.odds_background_d), 
   	    			Shader.TileMode.CLAMP);
   	    	rightBgPaint.setShader(sv);
    		p = rightBgPaint;
   	    }
   	    
		c.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, p);
		
		textPaint.setTextAlign(Paint.Align.CENTER);
		int centerX = bounds.left + (bounds.right - bounds.left) / 2;
		
		textPaint.setColor(resources.getColor(R.color.odds_pay_text));
		// Payout arrays share handNames' indexing, so each pay_out array needs at least as many
		// entries as there are hand names.
		c.drawText(payOuts[payTableIndex - 1][i + 1] + "", 
				centerX, payBaselineY + rowIndex * rowHeight - 1 * density, textPaint);
    }

	/**
	 * Only the rows are repainted, and only if lockCanvas returns a canvas.
	 */
	private void setPayTable(int idx) {
		payTableIndex = idx;
		
    	canvas = null;
        try {
            // Lock the surface and do the drawing
        	canvas = holder.lockCanvas();
            // Draw the rows.
        	if (canvas != null) {
        		for (int i = 0; i < handNames.length - 1; i++) {
        			drawLeftCell(canvas, i);
        			drawRightCell(canvas, i);
        		}
            }
        } finally {
            // Push the surface buffer to the screen
        	if (canvas != null) {
        		holder.unlockCanvasAndPost(canvas);
            }
        }
	}

	protected void loadResources() {
		handNames = resources.getStringArray(R.array.hand);

		payOuts = new int[][] { 
				resources.getIntArray(R.array.pay_out1),
				resources.getIntArray(R.array.pay_out2),
				resources.getIntArray(R.array.pay_out3),
				resources.getIntArray(R.array.pay_out4),
				resources.getIntArray(R.array.pay_out5) };
		
		// The pay column starts at 70% of the width: 480 px wide gives payOutX 336.
		payOutX = (int)(width * 0.7f);
		
		// One row per drawn name: 400 px tall with 11 names gives rowHeight 40.
		rowHeight = height / (handNames.length - 1);
		
        leftBgPaint = new Paint();
        leftBgPaint.setStyle(Paint.Style.FILL);
        leftBgPaint.setAntiAlias(false);
		
        rightBgPaint = new Paint();
        rightBgPaint.setAntiAlias(false);
        
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(false);
		
		borderPaint = new Paint();
		lightPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        lightPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(resources.getColor(R.color.odds_border));
        lightPaint.setColor(resources.getColor(R.color.odds_light));
        
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(resources.getColor(R.color.odds_hand_text));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(rowHeight * 0.9f);
		textPaint.setTextScaleX(1.1f);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setShadowLayer(0.5f, 1 * density, 1 * density, 
				resources.getColor(R.color.odds_pay_text_shadow));
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// This centres the text vertically; ascent is negative. With row 40, ascent -30 and
		// descent 8: 20 - (-22 / 2) = 31.
		baselineY = (rowHeight / 2) - ((fm.ascent + fm.descent) / 2) - 0f;
		// Payout text sits a quarter-descent lower: 31 + 8 / 4 = 33.
		payBaselineY = baselineY + fm.descent / 4f;
	}
	
	public void reset(int idx) {
		blinkOn = highlighted = false;
		selectedRow = 0;
		setPayTable(idx);
	}
	
	public void highlightHand(int hand, Boolean b) {
		frameCount = 1;
		highlighted = b;
		blinkOn = false;
		// The hand is 1-based and clamped. Hands 0 and 1 both mean no selection, and hand 3
		// highlights row i = 1 (handNames[2]).
		hand = hand - 1 >= 0 ? hand - 1 : 0;
		// If the row is unchanged, nothing is redrawn, but frameCount and the blink state are
		// still reset.
		if (selectedRow == hand) return;
		selectedRow = hand;
		canvas = null;
        try {
            // Lock the surface and do the drawing
        	canvas = holder.lockCanvas();
            // Draw the rows.
        	if (canvas != null) {
        		drawRows(canvas);
            }
        } finally {
            // Push the surface buffer to the screen
        	if (canvas != null) {
        		holder.unlockCanvasAndPost(canvas);
            }
        }
	}

	public void blink(int n) {
		// Skipped while there is no surface to lock.
		if (!surfaceReady) return;
		if (selectedRow > 0 && highlighted) {
			// The blink toggles once every 8 calls: frameCount starts at 1 after a highlight, so
			// it flips at 8, 16 and so on.
			if ((frameCount & 0x7) == 0) {
				blinkOn = !blinkOn;
				canvas = null;
				try {
					// Lock the surface and do the drawing
					canvas = holder.lockCanvas();
					// Draw the rows.
					if (canvas != null) {
						drawRows(canvas);
					}
				} finally {
					// Push the surface buffer to the screen
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
			frameCount++;
		}
	}

}
