/*
 * Composite text field with optional tags on either side of the input and a bordered background.
 * Everything is configured from XML attributes. Focus on the input activates the border and
 * switches both tags to the accent color, and losing focus restores them. A tap takes over the
 * input's own touch handling to focus it, move the cursor to the end and open the keyboard.
 */
package lansalor.android.utility.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import lansalor.android.pos.R;

/**
 * All child views are found once in the constructor and exposed through getters so callers can
 * adjust them directly.
 */
public class TagInputView extends FrameLayout {

    private final LinearLayout llBorderLayout;
    private final TextView tvTagLeft;
    private final TextInputLayout ilInputLayout;
    private final TextInputEditText etInput;
    private final TextView tvTagRight;

    public TagInputView(@NonNull final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflated without a parent and added at the end with FrameLayout's default match-parent
        // params, after all listeners are wired.
        final View view = inflate(context, R.layout.view_tag_input, null);
        llBorderLayout = view.findViewById(R.id.ll_borderLayout);
        tvTagLeft = view.findViewById(R.id.tv_tagLeft);
        ilInputLayout = view.findViewById(R.id.il_inputLayout);
        etInput = view.findViewById(R.id.et_input);
        tvTagRight = view.findViewById(R.id.tv_tagRight);
        // Obtained attributes must be recycled, so reading them sits in try with recycle in
        // finally, even if a lookup throws.
        final TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.TagInputView, 0, 0);
        try {
            // Unset gravities default to START, and an unset input type defaults to plain text.
            etInput.setGravity(typedArray.getInt(R.styleable.TagInputView_inputGravity, Gravity.START));
            ilInputLayout.setGravity(typedArray.getInt(R.styleable.TagInputView_hintGravity, Gravity.START));
            ilInputLayout.setHint(typedArray.getString(R.styleable.TagInputView_inputHint));
            etInput.setText(typedArray.getString(R.styleable.TagInputView_inputText));
            etInput.setInputType(typedArray.getInt(R.styleable.TagInputView_inputType, InputType.TYPE_CLASS_TEXT));
            final String digit = typedArray.getString(R.styleable.TagInputView_inputDigits);
            // The digits listener is installed after setInputType so its character set is the
            // restriction in force. It is skipped when the attribute is absent.
            if (digit != null) {
                etInput.setKeyListener(DigitsKeyListener.getInstance(digit));
            }
            // Tags are only ever made visible here. When the attribute is false or missing, they
            // keep the visibility set in the layout file.
            if (typedArray.getBoolean(R.styleable.TagInputView_tagLeftVisible, false)) {
                tvTagLeft.setVisibility(VISIBLE);
            }
            if (typedArray.getBoolean(R.styleable.TagInputView_tagRightVisible, false)) {
                tvTagRight.setVisibility(VISIBLE);
            }
            tvTagLeft.setText(typedArray.getString(R.styleable.TagInputView_tagLeft));
            tvTagRight.setText(typedArray.getString(R.styleable.TagInputView_tagRight));
            // The hint is shown only when inputHintEnabled is explicitly true.
            ilInputLayout.setHintEnabled(typedArray.getBoolean(R.styleable.TagInputView_inputHintEnabled, false));
            // A missing attribute gives a null drawable, which removes the border background.
            llBorderLayout.setBackground(typedArray.getDrawable(R.styleable.TagInputView_borderBackground));
        } finally {
            typedArray.recycle();
        }
        // Colors are captured before any focus change so that losing focus restores the layout's
        // tag colors rather than the accent.
        final ColorStateList orginColorTagLeft = tvTagLeft.getTextColors();
        final ColorStateList orginColorTagRight = tvTagRight.getTextColors();
        etInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Activation lets a state-aware border drawable draw its focused look.
                    llBorderLayout.setActivated(true);
                    tvTagLeft.setTextColor(getResources().getColor(R.color.colorAccent));
                    tvTagRight.setTextColor(getResources().getColor(R.color.colorAccent));
                } else {
                    llBorderLayout.setActivated(false);
                    tvTagLeft.setTextColor(orginColorTagLeft);
                    tvTagRight.setTextColor(orginColorTagRight);
                }
            }
        });
        etInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every event means the EditText's own touch handling never runs: no
                // cursor placement by tapping and no long-press selection.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Reports the tap as a click, since the event is consumed before the
                        // view's own click handling.
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        etInput.setFocusable(true);
                        etInput.requestFocus();
                        // Puts the cursor at the end of the current text, for example at 5 for
                        // "12345", regardless of where the finger landed.
                        etInput.setSelection(etInput.getText().length());
                        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Shows the keyboard explicitly, because the consumed touch would not open
                        // it.
                        imm.showSoftInput(etInput, 0);
                        break;
                }
                return true;
            }
        });
        addView(view);
    }

    public LinearLayout getLlBorderLayout() {
        return llBorderLayout;
    }

    public TextView getTvTagLeft() {
        return tvTagLeft;
    }

    public TextInputLayout getIlInputLayout() {
        return ilInputLayout;
    }

    public TextInputEditText getEtInput() {
        return etInput;
    }

    public TextView getTvTagRight() {
        return tvTagRight;
    }
}
