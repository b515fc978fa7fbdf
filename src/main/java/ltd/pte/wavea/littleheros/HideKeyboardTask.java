/*
 * Hides the soft keyboard for the text field that answerStore maps the given key to, then drops
 * that key from answerStore. Nothing happens to the keyboard when no field has that id.
 */
package ltd.pte.wavea.littleheros;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class HideKeyboardTask implements Runnable {

    private final int viewId;
    final LittleHero hero;

    HideKeyboardTask(final LittleHero hero, final int viewId) {
        this.hero = hero;
        this.viewId = viewId;
    }

    @Override
    public final void run() {
        // viewId is a key into answerStore, not a view id; the real id is looked up first.
        int targetId = hero.answerStore.getViewId(viewId);
        final EditText targetTextField = (EditText) hero.findViewById(targetId);
        if (targetTextField != null) {
            InputMethodManager imm = (InputMethodManager) hero.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(targetTextField.getWindowToken(), 0);
        }
        // The entry is removed even when no field was found, so the key is gone either way.
        hero.answerStore.remove(viewId);
    }
}
