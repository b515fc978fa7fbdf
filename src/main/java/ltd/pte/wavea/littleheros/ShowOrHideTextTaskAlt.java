/*
 * Works like ShowOrHideTextTask, but mode 1 shows the field and any other mode sets GONE. onDraw
 * posts one per answer field while a popup layer is drawn, so the same mode reads the other way
 * round.
 */
package ltd.pte.wavea.littleheros;

import android.view.View;
import android.widget.EditText;

final class ShowOrHideTextTaskAlt implements Runnable {

    private final int visible;
    final GameView view;
    private final int viewId;

    ShowOrHideTextTaskAlt(final GameView view, final int viewId, final int visible) {
        this.view = view;
        this.viewId = viewId;
        this.visible = visible;
    }

    @Override
    public final void run() {
        final EditText textField = (EditText) view.hero.findViewById(viewId);
        if (textField != null) {
            if (visible == 1) {
                textField.setVisibility(View.VISIBLE);
                LittleHero.refreshLog();
            } else {
                textField.setVisibility(View.GONE);
                LittleHero.refreshLog();
            }
        }
    }
}
