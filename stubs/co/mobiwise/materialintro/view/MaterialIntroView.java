// Stand-in for the co.mobiwise.materialintro library, which no registry serves.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.InfoViewConfiguration;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

/**
 * Dims the activity except the target's rectangle and shows the info text beside it,
 * once per usage id. The looks-only settings of the Builder are accepted and ignored.
 */
public class MaterialIntroView extends FrameLayout {

    private static final String PREFERENCES = "material_intro_preferences";

    private final InfoViewConfiguration infoViewConfiguration = new InfoViewConfiguration();
    private final Rect targetRect = new Rect();
    private View target;
    private String usageId;
    private long delayMillis;
    private boolean dismissOnTouch;
    private boolean performClick;

    public MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        TextView infoView = new TextView(context);
        infoView.setTextColor(Color.WHITE);
        infoView.setTextSize(18);
        infoViewConfiguration.setInfoView(infoView);
        infoViewConfiguration.setTargetMargin((int) (16 * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(targetRect, Region.Op.DIFFERENCE);
        canvas.drawColor(0xB0000000);
        canvas.restore();
    }

    private void show(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(usageId, false)) return;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (dismissOnTouch) setOnClickListener(v -> {
            decorView.removeView(this);
            preferences.edit().putBoolean(usageId, true).apply();
            if (performClick) target.performClick();
        });
        target.postDelayed(() -> {
            // The info text goes below the target in the upper half of the screen, else above it.
            target.getGlobalVisibleRect(targetRect);
            int margin = infoViewConfiguration.getTargetMargin();
            boolean below = targetRect.centerY() < decorView.getHeight() / 2;
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | (below ? Gravity.TOP : Gravity.BOTTOM));
            if (below) params.topMargin = targetRect.bottom + margin;
            else params.bottomMargin = decorView.getHeight() - targetRect.top + margin;
            addView(infoViewConfiguration.getInfoView(), params);
            decorView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }, delayMillis);
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialIntroView materialIntroView;

        public Builder(Activity activity) {
            this.activity = activity;
            materialIntroView = new MaterialIntroView(activity);
        }

        public Builder enableDotAnimation(boolean isDotAnimationEnabled) {
            return this;
        }

        public Builder enableIcon(boolean isIconEnabled) {
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            return this;
        }

        public Builder setFocusType(Focus focusType) {
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            materialIntroView.delayMillis = delayMillis;
            return this;
        }

        public Builder enableFadeAnimation(boolean isFadeAnimationEnabled) {
            return this;
        }

        public Builder setInfoText(CharSequence infoText) {
            ((TextView) materialIntroView.infoViewConfiguration.getInfoView()).setText(infoText);
            return this;
        }

        public Builder setShape(ShapeType shape) {
            return this;
        }

        public Builder setTarget(View view) {
            materialIntroView.target = view;
            return this;
        }

        public Builder setUsageId(String usageId) {
            materialIntroView.usageId = usageId;
            return this;
        }

        public Builder performClick(boolean isPerformClick) {
            materialIntroView.performClick = isPerformClick;
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            materialIntroView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialIntroView show() {
            materialIntroView.show(activity);
            return materialIntroView;
        }
    }
}
