/*
 * An EditText that draws a row of rounded boxes, one per expected character, and places each typed
 * character, or a "*" mask when hiding is on, centered in its box. onMeasure sizes the row,
 * onLayout turns that size into start offsets and may shrink the box height, and onDraw reads
 * those offsets. The view listens to its own text, hands the full text to the registered
 * ITextWatcher once the length reaches mInputLength, and then disables itself. Key handling makes
 * Back first close the soft keyboard and otherwise delete the last character, while D-pad center
 * forces the keyboard open.
 */
package com.selnelor.tv.service.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.selnelor.android.tv.util.LogHelper;
import com.selnelor.tv.service.R;

/**
 * CI password input view.
 *
 * Draws one box per expected character and commits the text once the
 * configured input length is reached.
 */
public class CiEnqInputView extends EditText implements TextWatcher {
    public static final String TAG = CiEnqInputView.class.getSimpleName();
    // Default text color
    private static final int DEFAULT_TEXT_COLOR = 0xffffff;
    // Default background color when focused
    private static final int DEFAULT_BACKGROUND_COLOR_FOCUSED = 0x0;
    // Default text size of the box
    private static final float DEFAULT_TEXT_SIZE = 12;
    // Mask text. The text is used for hide the text user input
    private static final String CIPHER_TEXT = "*";
    // Default padding interval between two boxes.
    private static final int DEFAULT_BOX_INTERVAL = 10;
    // Default padding of the top and bottom
    private static final int DEFAULT_PADDING_TOP_BOTTOM = 4;
    // Default input length
    private static final int DEFAULT_INPUT_LENGTH = 6;
    // Default box stroke width
    private static final int BOX_STROKE_WIDTH = 3;
    // Default round corner radius of the box
    private static final int BOX_ROUND_CORNER_RADIUS = 5;

    /**
     * Minimum box size from resources; these are also the defaults for the styled box size and the
     * floor for the measured width and height.
     */
    private int mBoxMinWidth;
    private int mBoxMinHeight;
    /**
     * mBoxHeight is not fixed after construction: onLayout lowers it when the view is too short
     * for the box.
     */
    private int mBoxWidth;
    private int mBoxHeight;
    private int mPaddingInterBox;
    /**
     * Start offsets are computed in onLayout and read in onDraw, so they are zero until the first
     * layout pass.
     */
    private int mStartX;
    private int mStartY;
    private Paint mFocusedBoxPaint;
    private Paint mNormalBoxPaint;
    private Paint mBoxStrokePaint;
    /**
     * Number of boxes; setInputLength keeps it above zero, so the (mInputLength - 1) interval
     * count in measuring and layout is never negative.
     */
    private int mInputLength = DEFAULT_INPUT_LENGTH;
    private InputMethodManager mInputMethodManager;
    private ITextWatcher mTextWatcher;
    /**
     * When true, onDraw shows CIPHER_TEXT in place of each character.
     */
    private boolean mIsHide;

    // The text listener interface
    public interface ITextWatcher {
        /**
         *
         * @param text
         *            is the full text the user inputted
         */
        void onTextCommit(String text);
    }

    public CiEnqInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBoxMinWidth = context.getResources().getDimensionPixelSize(R.dimen.ci_enq_box_min_width);
        mBoxMinHeight = context.getResources().getDimensionPixelSize(R.dimen.ci_enq_box_min_height);
        // Styled attributes are read after the minimum sizes because those sizes are the fallbacks
        // here; the finally block recycles the array even if a lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CiEnqBox, 0, 0);
        try {
            // Get the box width and height. Set min value if user don't specific
            // them.
            mBoxWidth = a.getDimensionPixelSize(
                    R.styleable.CiEnqBox_boxWidth, mBoxMinWidth);
            mBoxHeight = a.getDimensionPixelSize(
                    R.styleable.CiEnqBox_boxHeight, mBoxMinHeight);

            // The box interval default is 10px
            mPaddingInterBox = a.getDimensionPixelSize(
                    R.styleable.CiEnqBox_boxPadding, DEFAULT_BOX_INTERVAL);
            int focusColor = a.getColor(R.styleable.CiEnqBox_focusBoxColor,
                    DEFAULT_BACKGROUND_COLOR_FOCUSED);

            // Focused box color
            mFocusedBoxPaint = new Paint();
            mFocusedBoxPaint.setColor(focusColor);
            mFocusedBoxPaint.setStyle(Paint.Style.FILL);

            // Background box color
            int boxBackgroundColor = a.getColor(
                    R.styleable.CiEnqBox_boxBackgroundColor,
                    DEFAULT_BACKGROUND_COLOR_FOCUSED);
            mNormalBoxPaint = new Paint();
            mNormalBoxPaint.setColor(boxBackgroundColor);
            mNormalBoxPaint.setStyle(Paint.Style.FILL);

            // White stroke around each box
            mBoxStrokePaint = new Paint();
            mBoxStrokePaint.setColor(Color.WHITE);
            mBoxStrokePaint.setStyle(Paint.Style.STROKE);
            mBoxStrokePaint.setStrokeWidth(BOX_STROKE_WIDTH);

            // Be compatible with the android default styled attribute
            // android:textColor and android:textSize.
            int textColor = a.getColor(
                    R.styleable.CiEnqBox_android_textColor,
                    DEFAULT_TEXT_COLOR);
            // Text color and size go onto the EditText's own paint, which onDraw uses to measure
            // and draw every character.
            getPaint().setColor(textColor);
            float textSize = a.getDimension(
                    R.styleable.CiEnqBox_android_textSize, DEFAULT_TEXT_SIZE);
            getPaint().setTextSize(textSize);

            getPaint().setAntiAlias(true);

        } finally {
            a.recycle();
        }
        // Registering itself as the listener routes every edit to afterTextChanged, where the
        // commit check runs.
        setCursorVisible(false);
        addTextChangedListener(this);
        setBackground(null);
        // May be null; both key paths check it before use.
        mInputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Zero or negative lengths are logged and ignored, keeping the old value; invalidate only
     * redraws, so the measured width and mStartX stay as they were until the next layout pass.
     */
    public void setInputLength(int length) {
        if (length > 0) {
            this.mInputLength = length;
        } else {
            LogHelper.debug("HiTvApp_Service_", TAG,
                    "Enq number length should not <= 0");
        }
        invalidate();
    }

    /**
     * Does not invalidate, so the change shows on the next draw.
     */
    public void setEnqHide(boolean hide) {
        this.mIsHide = hide;
    }

    public void setTextWatcher(ITextWatcher textWatcher) {
        this.mTextWatcher = textWatcher;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = 0;
        int height = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY uses the given size; AT_MOST and UNSPECIFIED both use the content width, so an
        // AT_MOST limit does not cap it.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            // Content width for all boxes, e.g. box 40, length 6, interval 10, no padding: 40*6 +
            // 10*5 + 3*2*6 = 326.
            width = mBoxWidth * mInputLength + mPaddingInterBox
                    * (mInputLength - 1) + getPaddingStart()
                    + getPaddingEnd() + BOX_STROKE_WIDTH * 2 * mInputLength;
        }

        if (width < mBoxMinWidth) {
            width = mBoxMinWidth;
        }

        // Height always comes from the spec size, whatever its mode, and is then raised to the
        // minimum.
        height = heightSize;

        if (height < mBoxMinHeight) {
            height = mBoxMinHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centers the boxes and intervals only, without stroke or padding, e.g. width 326, box 40,
        // length 6, interval 10: (326 - 50 - 240) / 2 = 18.
        mStartX = (getWidth() - mPaddingInterBox * (mInputLength - 1) -
                mBoxWidth * mInputLength) / 2;
        // EditText's height should be greater than box's height
        if (getHeight() > mBoxHeight) {
            mStartY = (getHeight() - mBoxHeight) / 2;
        } else {
            // The box takes the view height minus 4, so mStartY becomes 2, e.g. height 40, box 50
            // gives box 36 and mStartY 2; the reduced mBoxHeight carries into later layouts.
            mBoxHeight = getHeight() - DEFAULT_PADDING_TOP_BOTTOM;
            mStartY = (getHeight() - mBoxHeight) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text should be center in the box
        Paint.FontMetrics fm = getPaint().getFontMetrics();
        // Baseline that centers the glyphs vertically, since ascent is negative, e.g. box 40,
        // ascent -11, descent 3: 20 - (-8 / 2) = 24, measured from the box top.
        int baseLineY = (int) (mBoxHeight / 2 - (fm.ascent + fm.descent) / 2);

        String text = getText().toString();
        int userInputLength = text.length();
        int left, right, top, bottom;
        // Per-character advance widths for the whole text, used to center each character in its
        // box.
        float[] widths = new float[userInputLength];
        getPaint().getTextWidths(text, widths);
        // Width of the cipher text
        float cipherWidth = getPaint().measureText(CIPHER_TEXT);
        // Loops over boxes, not characters, so any text past mInputLength is not drawn.
        for (int i = 0; i < mInputLength; ++i) {
            // Box i starts i box widths and i intervals from mStartX, e.g. mStartX 18, box 40,
            // interval 10: box 2 starts at 118.
            left = mStartX + mBoxWidth * i + mPaddingInterBox * i;
            top = mStartY;
            right = left + mBoxWidth;
            bottom = top + mBoxHeight;
            // The box whose index equals the text length, the next one to be filled, gets the
            // focused fill; once the text is full, no box does.
            if (userInputLength != i) {
                canvas.drawRoundRect(left, top, right, bottom,
                        BOX_ROUND_CORNER_RADIUS, BOX_ROUND_CORNER_RADIUS,
                        mNormalBoxPaint);
            } else {
                canvas.drawRoundRect(left, top, right, bottom,
                        BOX_ROUND_CORNER_RADIUS, BOX_ROUND_CORNER_RADIUS,
                        mFocusedBoxPaint);
            }
            // The stroke is drawn after the fill so it stays visible on top of it.
            canvas.drawRoundRect(left, top, right, bottom,
                    BOX_ROUND_CORNER_RADIUS, BOX_ROUND_CORNER_RADIUS,
                    mBoxStrokePaint);
            if (i < userInputLength) {
                if (mIsHide) {
                    // Draw cipher text in CENTER of the box
                    canvas.drawText(CIPHER_TEXT,
                            left + mBoxWidth / 2 - (int) (cipherWidth / 2),
                            top + baseLineY, getPaint());
                } else {
                    // Draw text in CENTER of the box
                    int textWidth = (int) widths[i];
                    canvas.drawText(String.valueOf(text.charAt(i)), left
                            + mBoxWidth
                            / 2 - textWidth / 2, top + baseLineY, getPaint());
                }
            }
        }
    }

    /**
     * Empty; only afterTextChanged matters, but the TextWatcher interface requires these methods.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        LogHelper.debug("HiTvApp_Service_", TAG, " text length " + s.length());
        // With ">=", reaching the length commits and disables input; re-enabling is left to the
        // caller, and later edits at or above the length commit again.
        if (s.length() >= mInputLength) {
            if (mTextWatcher != null) {
                mTextWatcher.onTextCommit(s.toString());
            }
            setEnabled(false);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogHelper.debug("HiTvApp_Service_", TAG, "onKeyUp code " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first Back only closes the soft keyboard when one is shown, and the key is
            // consumed.
            if (mInputMethodManager != null &&
                    mInputMethodManager.isActive(this) &&
                    mInputMethodManager.hideSoftInputFromWindow(
                            getWindowToken(), 0)) {
                return true;
            }
            String oldText = getText().toString();
            if (oldText.length() > 0) {
                // setText runs afterTextChanged again with the shorter text, which is below the
                // length, so nothing commits.
                setText(oldText.substring(0, (oldText.length() - 1)));
                // setText puts the cursor at the start; typing goes on after what is left.
                setSelection(length());
                return true;
            } else {
                // On empty text Back is not consumed, so it can reach other handlers, for example
                // to leave the screen.
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // The key is consumed even when no input method manager is available.
            if (mInputMethodManager != null) {
                mInputMethodManager.showSoftInput(this,
                        InputMethodManager.SHOW_FORCED);
            }
            return true;
        }
        // Other keys are not consumed on key up; typing still works because onKeyDown passes every
        // key to EditText.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs; all behavior comes from EditText.
        LogHelper.debug("HiTvApp_Service_", TAG, "onKeyDown code " + keyCode);
        return super.onKeyDown(keyCode, event);
    }
}
