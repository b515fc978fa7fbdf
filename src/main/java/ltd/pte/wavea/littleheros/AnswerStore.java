package ltd.pte.wavea.littleheros;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * The answers of the PW rows, keyed by the answer id as a string. Each value holds the answer
 * (comma-separated alternatives) and the mode its box is shown in.
 */
final class AnswerStore {

    final LittleHero hero;
    /**
     * Each value is Object[] { answer, Integer mode }. The key is the id as a decimal string, so
     * every method must convert the id the same way.
     */
    private final HashMap answers = new HashMap();

    AnswerStore(final LittleHero hero) {
        this.hero = hero;
    }

    /**
     * A second put with the same id replaces the first entry.
     */
    final void put(final int id, final String answer, final int mode) {
        answers.put(Integer.toString(id), new Object[] { answer, Integer.valueOf(mode) });
    }

    final HashMap getFieldMap() {
        return answers;
    }

    /**
     * The view id of the answer box. Ids 111, 222 and 223 belong to the root layouts.
     */
    final int getViewId(final int id) {
        // Example: answer id 1 is view 1001.
        return 1000 + id;
    }

    final int getMode(final int id) {
        final Object[] entry = (Object[]) answers.get(Integer.toString(id));
        // An id with no entry reads as mode 0.
        return entry == null ? 0 : ((Integer) entry[1]).intValue();
    }

    /**
     * True when the text equals one of the answer's comma-separated alternatives.
     */
    final boolean matches(final int id, final String text) {
        final Object[] entry = (Object[]) answers.get(Integer.toString(id));
        if (entry == null || entry[0] == null) {
            return false;
        }
        // Alternatives are neither trimmed nor case-folded: "open,OPEN" accepts "OPEN" but not
        // "Open".
        final String[] alternatives = ((String) entry[0]).split(",");
        for (int i = 0; i < alternatives.length; i++) {
            if (alternatives[i].equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the answer and takes its box off the screen on the UI thread.
     */
    final void remove(final int id) {
        // The entry goes at once, on the calling thread. The view goes only when the main looper
        // runs the post, so until then findViewById can still find the box.
        answers.remove(Integer.toString(id));
        final int viewId = getViewId(id);
        hero.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final View box = hero.findViewById(viewId);
                // The box may be gone already or may never have been drawn, and then nothing is
                // removed.
                if (box != null && box.getParent() != null) {
                    ((ViewGroup) box.getParent()).removeView(box);
                }
            }
        });
    }

    /**
     * Boxes already on screen stay in place.
     */
    final void clear() {
        answers.clear();
    }
}
