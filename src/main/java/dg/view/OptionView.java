package dg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ltd.pte.wavea.littleheros.R;

/**
 * The option screen, inflated from res/layout/option_view.xml: a title button and a close
 * button.
 */
public class OptionView extends LinearLayout {

    public OptionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both buttons share one listener, which tells them apart by view id. Call this only after the
     * layout is inflated, since findViewById finds nothing before that.
     */
    public final void setButtonListener(final View.OnClickListener listener) {
        findViewById(R.id.title).setOnClickListener(listener);
        findViewById(R.id.close).setOnClickListener(listener);
    }

    /**
     * Closes the screen as its close button does.
     */
    public final void close() {
        findViewById(R.id.close).performClick();
    }
}
