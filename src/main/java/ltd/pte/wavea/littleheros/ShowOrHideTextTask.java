/*
 * A Runnable that sets the visibility of the EditText with the given view id, found through the
 * GameView's hero: mode 0 shows it, and any other mode sets GONE. onDraw posts one per answer
 * field when no popup layer is drawn.
 */
package ltd.pte.wavea.littleheros;

import android.view.View;
import android.widget.EditText;

final class ShowOrHideTextTask implements Runnable {

    private final int visible;
    final GameView view;
    private final int viewId;

    ShowOrHideTextTask(final GameView view, final int viewId, final int visible) {
        this.view = view;
        this.viewId = viewId;
        this.visible = visible;
    }

    @Override
    public final void run() {
        final EditText textField = (EditText) view.hero.findViewById(viewId);
        // A missing view leaves everything unchanged.
        if (textField != null) {
            if (visible == 0) {
                textField.setVisibility(View.VISIBLE);
                LittleHero.refreshLog();
            } else {
                textField.setVisibility(View.GONE);
                LittleHero.refreshLog();
            }
        }
    }
}
