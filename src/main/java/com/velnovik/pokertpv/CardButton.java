/*
 * Image view that shows one playing card, with a hold label overlay, an entrance animation and
 * tap-to-hold. loadCardBitmaps renders a shared cache of 54 bitmaps: the back at 0, the 52 cards
 * at 1 to 52 and the joker at 53, each a pane taller than the card, with bands for the label. Each
 * view then needs initView, which uses the loaded sizes, before setCard decodes a card code into a
 * cache index. The static holdLocked flag is shared by all cards: holding a matchable card blocks
 * further taps until setState runs.
 */
package com.velnovik.pokertpv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class CardButton extends ImageView implements Animation.AnimationListener {

    /**
     * Shared by every CardButton and filled by loadCardBitmaps; a card sits at suit * 13 + rank +
     * 1.
     */
    private final static Bitmap[] cardBitmaps = new Bitmap[54];

    private Bitmap frameBitmap;
    private Canvas frameCanvas;
    public Boolean held = false;
    private Boolean clickable = false;
    private Animation inAnimation;
    private Boolean animating = false;
    private Boolean matchable = false;

    /**
     * Static, so locking taps on one card locks them on every card until any card's setState.
     */
    private static Boolean holdLocked = false;
    public int code = 0;
    private int cardIndex = 0;
    private int labelIndex = 0;

    private static int cardPaneHeight = 0;
    private static int cardTopOffset = 0;
    private static int cardHeight = 0;
    private static int cardWidth = 0;
    private static int numberHeight = 0;
    private static int numberWidth = 0;

    /**
     * One-hot suit values found in bits 4 to 7 of a card code; a match's position is the suit
     * index.
     */
    static final int[] suitMasks = {1, 2, 4, 8};

    public CardButton(Context context) {
        super(context);
    }

    public CardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before initView or setCard, since both use the sizes and bitmaps set here.
     */
    public static void loadCardBitmaps(Context context) {
        Resources res = context.getResources();
        loadDimensions(context);

        DisplayMetrics metrics = res.getDisplayMetrics();
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);

        Bitmap bitmap;
        Canvas canvas;
        int i;
        int j;

        // background bitmap
        bitmap = Bitmap.createBitmap(cardWidth, cardPaneHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        Drawable backDrawable = res.getDrawable(R.drawable.card_0);
        // Draws the card at cardTopOffset so equal empty bands stay above and below it in the
        // taller pane.
        backDrawable.setBounds(0, cardTopOffset, cardWidth, cardTopOffset + cardHeight);
        backDrawable.draw(canvas);
        cardBitmaps[0] = bitmap;

        // card drawables
        Drawable[][] cardDrawables = {
                {
                        res.getDrawable(R.drawable.card_h),
                        res.getDrawable(R.drawable.card_h_j),
                        res.getDrawable(R.drawable.card_h_q),
                        res.getDrawable(R.drawable.card_h_k)
                },
                {
                        res.getDrawable(R.drawable.card_c),
                        res.getDrawable(R.drawable.card_c_j),
                        res.getDrawable(R.drawable.card_c_q),
                        res.getDrawable(R.drawable.card_c_k)
                },
                {
                        res.getDrawable(R.drawable.card_d),
                        res.getDrawable(R.drawable.card_d_j),
                        res.getDrawable(R.drawable.card_d_q),
                        res.getDrawable(R.drawable.card_d_k)
                },
                {
                        res.getDrawable(R.drawable.card_s),
                        res.getDrawable(R.drawable.card_s_j),
                        res.getDrawable(R.drawable.card_s_q),
                        res.getDrawable(R.drawable.card_s_k)
                }
        };
        Drawable[] numberDrawables = {
                res.getDrawable(R.drawable.num_a),
                res.getDrawable(R.drawable.num_2),
                res.getDrawable(R.drawable.num_3),
                res.getDrawable(R.drawable.num_4),
                res.getDrawable(R.drawable.num_5),
                res.getDrawable(R.drawable.num_6),
                res.getDrawable(R.drawable.num_7),
                res.getDrawable(R.drawable.num_8),
                res.getDrawable(R.drawable.num_9),
                res.getDrawable(R.drawable.num_10),
                res.getDrawable(R.drawable.num_j),
                res.getDrawable(R.drawable.num_q),
                res.getDrawable(R.drawable.num_k)
        };

        // Face images fill the card area; rank images cover only its top-left corner.
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                cardDrawables[i][j].setBounds(0, cardTopOffset, cardWidth, cardTopOffset + cardHeight);
            }
        }

        for (i = 0; i < 13; i++) {
            numberDrawables[i].setBounds(0, cardTopOffset, numberWidth, cardTopOffset + numberHeight);
        }

        // actual card bitmaps placed at index 1-52
        int c = 0;
        // Example: i = 24 gives c = 23, suit 1 and num 10, so face column 1 of row 1 plus
        // numberDrawables[10] fill slot 24. Ranks below 10 share the plain face in column 0.
        for (i = 1; i <= 52; i++) {
            c = i - 1;

            int suit = c / 13;
            int num = c % 13;

            bitmap = Bitmap.createBitmap(cardWidth, cardPaneHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            if (num < 10) {
                cardDrawables[suit][0].draw(canvas);
            } else {
                cardDrawables[suit][num - 10 + 1].draw(canvas);
            }

            numberDrawables[num].draw(canvas);
            cardBitmaps[c + 1] = bitmap;
        }

        // joker card bitmap placed at index 53 of cardBitmaps
        bitmap = Bitmap.createBitmap(cardWidth, cardPaneHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        Drawable jokerDrawable = res.getDrawable(R.drawable.card_jo);
        jokerDrawable.setBounds(0, cardTopOffset, cardWidth, cardTopOffset + cardHeight);
        jokerDrawable.draw(canvas);
        cardBitmaps[53] = bitmap;
    }

    /**
     * Draws the label only for a held card. It clears the reused frame, redraws the current image,
     * which must be a BitmapDrawable showing the clean card, and writes the label in the top band
     * before showing the frame. Text size is 90% of one band: pane 120 and card 100 give bands of
     * 10 and size 9.
     */
    private void drawLabel(ImageView cardView) {
        if (!held) {
            return;
        }

        // labelIndex picks a column: 0 draws "= HELD =" in yellow, then "  HELD  " in white over
        // it, 1 shows only yellow DEALER and 2 only white PLAYER; the blank strings draw nothing
        // visible.
        final String[] yellowLabels = {"= HELD =", "DEALER", "      "};
        final String[] whiteLabels = {"  HELD  ", "      ", "PLAYER"};

        frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        BitmapDrawable cardDrawable =  (BitmapDrawable)getDrawable();
        cardDrawable.setBounds(0, 0, cardWidth, cardPaneHeight);
        cardDrawable.draw(frameCanvas);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(((cardPaneHeight - cardHeight)/2) * 0.9f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        float labelX = cardWidth / 2;
        // Puts glyph tops one pixel above the top edge so the text stays inside the top band.
        float labelY = 0 - metrics.ascent - 1;
        textPaint.setColor(0xffe0e040);
        frameCanvas.drawText(yellowLabels[labelIndex], labelX, labelY, textPaint);
        textPaint.setColor(0xffffffff);
        frameCanvas.drawText(whiteLabels[labelIndex], labelX, labelY, textPaint);
        cardView.setImageBitmap(frameBitmap);
    }

    public static void loadDimensions(Context context) {
        Resources res = context.getResources();
        cardWidth = (int)res.getDimension(R.dimen.card_width);
        cardHeight = (int)res.getDimension(R.dimen.card_height);
        numberWidth = (int)res.getDimension(R.dimen.card_number_width);
        numberHeight = (int)res.getDimension(R.dimen.card_number_height);
        float paneHeight = res.getDimension(R.dimen.card_pane_height);
        cardPaneHeight = (int)paneHeight;
        // Centers the card vertically: pane 120 and card 100 give an offset of 10.
        cardTopOffset = (int)((paneHeight - cardHeight) / 2.0f);
    }

    public Boolean isAnimating() {
        return animating;
    }

    /**
     * Clears the flag isAnimating reports once the entrance animation started by setCard finishes.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        this.clearAnimation();
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    public void onIndexChanged(int i) {
    }

    public void setCard(int cardCode, Boolean clickable, Boolean newCard, Boolean held, Boolean matchable) {
        this.code = cardCode;
        // The low 4 bits give the rank, 0 to 12, and the next 4 bits a one-hot suit mask. Example:
        // 0x2A has rank 10 and mask 2, suit index 1, so the index is 1 * 13 + 10 + 1 = 24. Code 0
        // shows the back; any other code with a rank of 13 or more or an unknown mask shows the
        // joker at 53.
        int suitIndex, num = cardCode & 0xf;
        int suit = (cardCode >> 4) & 0xf;
        for (suitIndex = 0; suitIndex < suitMasks.length; suitIndex++) {
            if (suitMasks[suitIndex] == suit) {
                break;
            }
        }
        if (suitIndex == suitMasks.length) {
            suitIndex = -1;
        }
        if (num < 13 && suitIndex >= 0) {
            cardIndex =  suitIndex * 13 + num + 1;
        } else {
            if (cardCode == 0) {
                cardIndex = 0;
            } else {
                cardIndex = 53;
            }
        }

        // Set before drawLabel, which copies the current drawable into the frame.
        this.setImageBitmap(cardBitmaps[cardIndex]);
        this.clickable = clickable;
        this.matchable = matchable;

        if (held) {
            this.held = true;
            drawLabel(this);
        }
        else {
            this.held = false;
        }

        // inAnimation comes from initView, which must have run first.
        if (newCard) {
            this.animating = true;
            this.startAnimation(inAnimation);
        }
    }

    /**
     * Releases the shared hold lock for all cards, not just this one.
     */
    public void setState(Boolean clickable, int labelIndex, Boolean matchable) {
        this.clickable = clickable;
        this.labelIndex = labelIndex;
        this.matchable = matchable;
        holdLocked = false;
    }

    /**
     * Needs loadDimensions to have run so the frame bitmap gets the pane size; the view starts on
     * the back image.
     */
    void initView() {
        frameBitmap = Bitmap.createBitmap(cardWidth, cardPaneHeight, Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
        this.setImageBitmap(cardBitmaps[0]);
        inAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.card_in);
        inAnimation.setAnimationListener(this);
        this.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickable) {
                return;
            }

            if (holdLocked) {
                return;
            }

            ImageView cardView = (ImageView)v;
            // Resets to the clean card first: otherwise drawLabel would draw the frame bitmap onto
            // itself after clearing it, and a released card would keep its label.
            cardView.setImageBitmap(cardBitmaps[cardIndex]);
            held = !held;
            drawLabel(cardView);

            // Holding a matchable card locks taps on all cards until setState runs.
            if (held && matchable) {
                holdLocked = true;
            }

            // Plays sound 10 when the card becomes held and 17 when it is released.
            SoundManager.playSound(getContext(), held? 10 : 17);
        }
    };
};
