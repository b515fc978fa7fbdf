/*
 * Focus listener for answer boxes: losing focus changes nothing, and the cast assumes that every
 * view it is attached to is an EditText.
 */
package ltd.pte.wavea.littleheros;

import android.view.View;
import android.widget.EditText;

final class EditTextFocusListener implements View.OnFocusChangeListener {

    final LittleHero hero;

    EditTextFocusListener(final LittleHero hero) {
        this.hero = hero;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        // A box that gains focus starts empty.
        if (hasFocus) {
            ((EditText) view).setText("");
        }
    }
}
