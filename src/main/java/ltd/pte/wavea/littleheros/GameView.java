/*
 * Renders each game frame onto a SurfaceView and ties the GameState thread's life to the surface.
 * onDraw paints in a fixed order: a black clear, then the background (either composited fresh from
 * the area sprites or the cached bitmap from an earlier frame), then one of two groups of text
 * entries, then static and item sprites, dimmed item icons, a red cell outline chosen by flag R3
 * and filled hotspot rectangles, and last the input box text, revealed one character per call.
 * Most choices read hero fields and string values in hero.flagValues, where a missing key counts
 * as a default. The surface callbacks start the GameState thread when the surface appears and stop
 * and join it when it goes.
 */
package ltd.pte.wavea.littleheros;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

final class GameView extends SurfaceView implements SurfaceHolder.Callback {

    private int pendingCount = 0;
    /**
     * Shared game state; the show/hide tasks this view posts look up their views through it.
     */
    final LittleHero hero;
    /**
     * Counts calls made while the input box has text; it is reset to 0 when the box has none.
     */
    private int typedCount = 0;

    /**
     * Creates the GameState thread here without starting it; surfaceCreated starts it once the
     * surface exists.
     */
    public GameView(final LittleHero hero, final Context context) {
        super(context);
        this.hero = hero;
        LittleHero.refreshLog();
        getHolder().addCallback(this);
        hero.gameState = new GameState(hero, getHolder(), this);
    }

    /**
     * Draws drawFlagEntriesHigh, then drawRegisterEntriesHigh, the same way drawTextItems draws
     * its lists, and returns the canvas it was given; onDraw uses it instead of drawTextItems
     * while popUpShown is set.
     */
    private Canvas drawFloatingTexts(final Canvas canvas) {
        // Copies let the loops walk a fixed snapshot even if the hero lists change meanwhile.
        final ArrayList itemsA = new ArrayList(hero.drawFlagEntriesHigh);
        final ArrayList itemsB = new ArrayList(hero.drawRegisterEntriesHigh);
        for (Iterator it = itemsA.iterator(); it.hasNext(); ) {
            final MessageEntry item = (MessageEntry) it.next();
            int r = item.getRed();
            int g = item.getGreen();
            int b = item.getBlue();
            String text = item.getText();
            int x = item.getX();
            int y = item.getY();
            // Each entry gets a fully opaque paint in its own RGB colour at hero.fontSize.
            Paint textPaint = new Paint();
            textPaint.setARGB(255, r, g, b);
            textPaint.setTextSize(hero.fontSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            canvas.drawText(text, x, y, textPaint);
        }
        for (Iterator it = itemsB.iterator(); it.hasNext(); ) {
            final MessageEntry item = (MessageEntry) it.next();
            int r = item.getRed();
            int g = item.getGreen();
            int b = item.getBlue();
            String text = item.getText();
            int x = item.getX();
            int y = item.getY();
            Paint textPaint = new Paint();
            textPaint.setARGB(255, r, g, b);
            textPaint.setTextSize(hero.fontSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            canvas.drawText(text, x, y, textPaint);
        }
        return canvas;
    }

    /**
     * Reveals the input box text one character per call and wraps it below the game area. onDraw
     * calls it at the end of each frame, so the reveal speed follows the frame rate. Null text
     * draws nothing.
     */
    private void drawTypewriterText(final Canvas canvas) {
        try {
            final String message = hero.inputBox.getCurrentText();
            if (message != null) {
                // inputLength grows by one on each call and is capped at the text length. Example:
                // for "Hi!" the calls show "H", then "Hi", then "Hi!" from then on. A new text
                // continues from the current count, not from zero.
                hero.inputLength++;
                typedCount++;
                int totalLen = message.length();
                hero.inputLength = hero.inputLength < totalLen ? hero.inputLength : totalLen;
                // True while part of the text is still hidden after this step.
                boolean advanced = hero.inputLength < totalLen;
                String visiblePart = hero.inputLength >= totalLen ? message : message.substring(0, hero.inputLength);
                // Example: designWidth 320, scaleBase 32, ratioW 2 gives a margin of 320/32*5*2 =
                // 100 px. The division comes first, so integer fields would truncate before
                // scaling.
                int leftMargin = (int) (hero.designWidth / hero.scaleBase * 5 * hero.ratioW);
                // The text starts just below the game area, in the fontSize * 3 rows that onCreate
                // leaves above the option buttons and the ad.
                int y = Math.round(hero.statusBarHeight + Math.round(hero.barHeight * hero.ratioH) + Math.round(hero.designHeight * hero.ratioH));
                Paint pencil = new Paint();
                pencil.setARGB(255, 255, 255, 255);
                pencil.setTextSize(hero.fontSize);
                pencil.setTypeface(Typeface.DEFAULT);
                pencil.setAntiAlias(true);
                // Example: a canvas 720 wide with a margin of 100 leaves 520 px per line.
                int wrapWidth = canvas.getWidth() - 2 * leftMargin;
                // Any non-zero start value enters the loop. The loop ends when breakText fits no
                // character, which happens once the remaining text is empty.
                int charsFit = Integer.MAX_VALUE;
                int searchFrom = 0;

                // Break lines at newlines and wherever the text exceeds the available width
                while (charsFit != 0) {
                    String remaining = visiblePart.substring(searchFrom);
                    int newlinePos = remaining.indexOf("\n");
                    // A newline ends the line early. The segment before it is drawn whole without
                    // a width check, and the newline itself is skipped. Example: "ab\ncd" draws
                    // "ab", moves searchFrom to 3, then draws "cd" on the next row.
                    if (newlinePos != -1) {
                        String segment = remaining.substring(0, newlinePos);
                        canvas.drawText(segment, leftMargin, y, pencil);
                        y += hero.fontSize;
                        searchFrom += segment.length() + 1;
                        continue;
                    }
                    // breakText measures forward and returns how many leading characters fit in
                    // wrapWidth. If not even one fits, the loop stops and the rest is not drawn.
                    charsFit = pencil.breakText(remaining, true, wrapWidth, null);
                    if (charsFit != 0) {
                        String slice = visiblePart.substring(searchFrom, searchFrom + charsFit);
                        canvas.drawText(slice, leftMargin, y, pencil);
                        y += hero.fontSize;
                        searchFrom += charsFit;
                    }
                }

                // The type sound plays only on calls that leave text still hidden, so the call
                // that shows the last character is silent. Example: for three characters, the
                // first two calls play it and the third does not.
                if (totalLen != hero.inputLength && advanced && hero.soundEnabled) {
                    SoundPlayer2.playTypeSound();
                }
            } else {
                // Without text only typedCount is reset; inputLength keeps its value.
                typedCount = 0;
            }
        } catch (Exception ex) {
            LittleHero.refreshLog();
        }
    }

    /**
     * Draws messagesShown, then drawFlagEntries, then drawRegisterEntries, each entry at its
     * stored position in its own opaque colour, so later lists paint over earlier ones. It copies
     * the lists before iterating and returns the canvas it was given. onDraw calls it both on the
     * screen canvas and on the layer for sprite id 99.
     */
    private Canvas drawTextItems(final Canvas canvas) {
        final ArrayList itemsA = new ArrayList(hero.messagesShown);
        final ArrayList itemsB = new ArrayList(hero.drawFlagEntries);
        final ArrayList itemsC = new ArrayList(hero.drawRegisterEntries);
        for (Iterator it = itemsA.iterator(); it.hasNext(); ) {
            final MessageEntry item = (MessageEntry) it.next();
            int r = item.getRed();
            int g = item.getGreen();
            int b = item.getBlue();
            String text = item.getText();
            int x = item.getX();
            int y = item.getY();
            Paint textPaint = new Paint();
            textPaint.setARGB(255, r, g, b);
            textPaint.setTextSize(hero.fontSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            canvas.drawText(text, x, y, textPaint);
        }
        for (Iterator it = itemsB.iterator(); it.hasNext(); ) {
            final MessageEntry item = (MessageEntry) it.next();
            int r = item.getRed();
            int g = item.getGreen();
            int b = item.getBlue();
            String text = item.getText();
            int x = item.getX();
            int y = item.getY();
            Paint textPaint = new Paint();
            textPaint.setARGB(255, r, g, b);
            textPaint.setTextSize(hero.fontSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            canvas.drawText(text, x, y, textPaint);
        }
        for (Iterator it = itemsC.iterator(); it.hasNext(); ) {
            final MessageEntry item = (MessageEntry) it.next();
            int r = item.getRed();
            int g = item.getGreen();
            int b = item.getBlue();
            String text = item.getText();
            int x = item.getX();
            int y = item.getY();
            Paint textPaint = new Paint();
            textPaint.setARGB(255, r, g, b);
            textPaint.setTextSize(hero.fontSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            canvas.drawText(text, x, y, textPaint);
        }
        return canvas;
    }

    @Override
    public final void onDraw(final Canvas initialCanvas) {
        Canvas canvas = initialCanvas;
        // Clearing to black first means any layer skipped below shows as black.
        canvas.drawColor(Color.BLACK);
        // The status is logged on the first frame only; statusLogged is static, so it stays set
        // for later views too.
        if (!LittleHero.statusLogged) {
            LittleHero.refreshLog();
            LittleHero.statusLogged = true;
        }
        try {
            // Snapshots of the three sprite sets. They are walked in sorted order, which is paint
            // order, so later items cover earlier ones.
            TreeSet pendingDraws = new TreeSet(hero.areaSprites);
            TreeSet pendingDraws2 = new TreeSet(hero.staticSprites);
            TreeSet pendingDraws3 = new TreeSet(hero.itemSprites);
            int countA = LittleHero.sceneIndexOf(hero, hero.scriptRow);
            int countB = LittleHero.groupOf(hero, hero.scriptRow);
            // A fresh composite is built in two cases: when a key is awaited and the images are
            // marked dirty, or when no key is awaited and both lookups for the current script row
            // return 0. Otherwise the cached frame is reused. Example: keyWaiting false, countA 0
            // and countB 2 give false unless R22 is 1.
            boolean needsRedraw = (hero.keyWaiting && hero.imagesDirty) || (countA == 0 && countB == 0 && !hero.keyWaiting);
            // A missing R22 counts as "0". A non-numeric value throws, and the catch below skips
            // the rest of this block.
            String r22Str = hero.flagValues.get("R22") == null ? "0" : (String) hero.flagValues.get("R22");
            int r22Val = Integer.parseInt(r22Str);
            if (r22Val == 1 && !hero.keyWaiting) {
                needsRedraw = true;
            }
            int textCount = 0;
            // A pending overlay suppresses the background for this frame: the flag is cleared and
            // neither the composite nor cachedFrame is drawn, leaving black behind the later
            // layers.
            if (hero.overlayPending) {
                hero.overlayPending = false;
            } else {
                if (needsRedraw) {
                    Bitmap composited = null;
                    for (Iterator it = pendingDraws.iterator(); it.hasNext(); ) {
                        final DrawItem drawItem = (DrawItem) it.next();
                        // Levels 6 to 9 count as popup layers. Any one of them switches the text
                        // lists and the answer fields to their popup state below.
                        if (drawItem.getDrawLevel() == 6 || drawItem.getDrawLevel() == 7 || drawItem.getDrawLevel() == 8 || drawItem.getDrawLevel() == 9) {
                            textCount++;
                        }
                        drawItem.getFileName();
                        Bitmap sprite = drawItem.getBitmap();
                        float posX = drawItem.getX();
                        float posY = drawItem.getY();
                        LittleHero.refreshLog();
                        // Each sprite is painted straight onto the screen as well as into the
                        // layer, so this frame does not depend on the composite.
                        canvas.drawBitmap(sprite, posX, posY, null);
                        // The layer width is designWidth * ratioW. The height is barHeight and
                        // designHeight each scaled by density and rounded separately. Example:
                        // barHeight 20, designHeight 240 and density 2 give 40 + 480 = 520 px.
                        int canvasWidth = Math.round(hero.designWidth * hero.ratioW);
                        int canvasHeight = Math.round(hero.barHeight * hero.density) +
                                Math.round(hero.designHeight * hero.density);
                        // A new full-size bitmap is allocated for every sprite and the previous
                        // composite is copied in first. After the loop, composited holds all
                        // sprites in order, or stays null when the set is empty.
                        Bitmap newLayer = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                        sprite = drawItem.getBitmap();
                        posX = drawItem.getX();
                        posY = drawItem.getY();
                        Canvas layerCanvas = new Canvas(newLayer);
                        if (composited != null) {
                            layerCanvas.drawBitmap(composited, new Matrix(), null);
                        }
                        // For the item with id 99, the text entries go into the layer before the
                        // sprite, so that sprite covers them in the cached frame.
                        if (drawItem.getId() == 99) {
                            layerCanvas = drawTextItems(layerCanvas);
                        }
                        layerCanvas.drawBitmap(sprite, posX, posY, null);
                        composited = newLayer;
                    }
                    LittleHero.refreshLog();
                    // With no popup layer, answer fields are set by ShowOrHideTextTask; with one,
                    // by ShowOrHideTextTaskAlt. The Alt task reads the same mode the other way
                    // round, so a field with mode 0 or 1 is visible in exactly one of the two
                    // states.
                    if (textCount <= 0) {
                        hero.popUpShown = false;
                        Iterator setIt = hero.answerStore.getFieldMap().entrySet().iterator();
                        while (setIt.hasNext()) {
                            final Map.Entry entry = (Map.Entry) setIt.next();
                            // Field map keys are parsed as ints and used as indexes for getViewId
                            // and getMode. A non-numeric key throws into the catch below.
                            int viewIdx = Integer.parseInt(entry.getKey().toString());
                            int viewId = hero.answerStore.getViewId(viewIdx);
                            int action = hero.answerStore.getMode(viewIdx);
                            // The visibility change is posted through hero.mainHandler instead of
                            // being made during drawing, so it takes effect later.
                            hero.mainHandler.post(new ShowOrHideTextTask(this, viewId, action));
                        }
                    } else {
                        hero.popUpShown = true;
                        // When R23 is above 0, an item icon is loaded with R4 as the column and
                        // flag I<R4> as the row; for example, R4 "2" reads flag I2. A missing R4
                        // or I<R4> defaults to -1.
                        String r23Str = hero.flagValues.get("R23") == null ? "0" : (String) hero.flagValues.get("R23");
                        int r23Val = Integer.parseInt(r23Str);
                        String r4Str = hero.flagValues.get("R4") == null ? "-1" : (String) hero.flagValues.get("R4");
                        String i4Str = hero.flagValues.get("I" + r4Str) == null ? "-1" : (String) hero.flagValues.get("I" + r4Str);
                        if (r23Val > 0) {
                            int col = Integer.parseInt(r4Str);
                            int row = Integer.parseInt(i4Str);
                            LittleHero.loadItemIconFor(hero, col, row);
                        }
                        Iterator setIt2 = hero.answerStore.getFieldMap().entrySet().iterator();
                        while (setIt2.hasNext()) {
                            final Map.Entry entry = (Map.Entry) setIt2.next();
                            int viewIdx = Integer.parseInt(entry.getKey().toString());
                            int viewId = hero.answerStore.getViewId(viewIdx);
                            int action = hero.answerStore.getMode(viewIdx);
                            hero.mainHandler.post(new ShowOrHideTextTaskAlt(this, viewId, action));
                        }
                    }
                    // The composite becomes the background for later frames where needsRedraw is
                    // false. Clearing imagesDirty makes a waiting-key state reuse it.
                    hero.cachedFrame = composited;
                    hero.imagesDirty = false;
                } else {
                    canvas.drawBitmap(hero.cachedFrame, 0.0f, 0.0f, null);
                }
            }
            // The popup state picks the text: the three normal lists by default, or the two High
            // lists while a popup layer was counted. On frames that reuse the cache, popUpShown
            // keeps its last value.
            if (!hero.popUpShown) {
                canvas = drawTextItems(canvas);
            } else {
                canvas = drawFloatingTexts(canvas);
            }
            for (Iterator it = pendingDraws2.iterator(); it.hasNext(); ) {
                final DrawItem drawItem = (DrawItem) it.next();
                drawItem.getFileName();
                Bitmap layerBmp = drawItem.getBitmap();
                float lx = drawItem.getX();
                float ly = drawItem.getY();
                int type = drawItem.getDrawLevel();
                // Levels 101, 102 and 103 are skipped while the left, right or back scene flag,
                // respectively, is set; every other static sprite is drawn.
                if (type == 101 && hero.leftSceneNull) {
                } else if (type == 102 && hero.rightSceneNull) {
                } else if (type == 103 && hero.backSceneNull) {
                } else {
                    canvas.drawBitmap(layerBmp, lx, ly, null);
                }
            }
            // Item sprites are drawn only in a plain scene.
            if (hero.plainScene) {
                for (Iterator it = pendingDraws3.iterator(); it.hasNext(); ) {
                    final DrawItem drawItem = (DrawItem) it.next();
                    canvas.drawBitmap(drawItem.getBitmap(), drawItem.getX(), drawItem.getY(), null);
                }
            }
        } catch (Exception ex) {
            LittleHero.refreshLog();
        }
        // Icons for pending item numbers are dimmed when their I<id> flag is 10 or more. A missing
        // flag counts as 0, and an id without an icon is skipped. These parses run outside the
        // try, so a non-numeric flag throws out of onDraw.
        HashMap iconMap = new HashMap(hero.itemIconsById);
        ArrayList iconIds = new ArrayList(hero.pendingItemNos);
        Iterator idIter = iconIds.iterator();
        while (idIter.hasNext()) {
            final Integer itemId = (Integer) idIter.next();
            String costVar = "I" + itemId;
            String costVal = hero.flagValues.get(costVar) == null ? "0" : (String) hero.flagValues.get(costVar);
            int cost = Integer.parseInt(costVal);
            if (cost >= 10) {
                new StringBuilder(String.valueOf(hero.itemIconPrefix)).append(itemId).append("_1").toString();
                ItemIcon icon = null;
                if (iconMap.containsKey(itemId)) {
                    icon = (ItemIcon) iconMap.get(itemId);
                }
                if (icon != null) {
                    int left = icon.getX();
                    int right = left + hero.iconWidth;
                    int top = icon.getY();
                    int bottom = top + hero.iconHeight;
                    Paint overlayPaint = new Paint();
                    overlayPaint.setColor(Color.BLACK);
                    // Half-opaque black (alpha 128 of 255) covers the icon's iconWidth by
                    // iconHeight box.
                    overlayPaint.setAlpha(128);
                    Rect overlayRect = new Rect(left, top, right, bottom);
                    canvas.drawRect(overlayRect, overlayPaint);
                }
            }
        }
        String r3Str = hero.flagValues.get("R3") == null ? "0" : (String) hero.flagValues.get("R3");
        int r3Val = Integer.parseInt(r3Str);
        if (r3Val > 0) {
            Paint gridPaint = new Paint();
            gridPaint.setStrokeWidth(hero.strokeWidth);
            gridPaint.setColor(Color.RED);
            // Values 1 to 8 outline a cell in the first row, and 9 to 16 the same columns of the
            // second row. Example: with itemWidth 40, R3 = 3 spans x 80 to 120, and R3 = 16 the
            // eighth cell of the second row.
            if (r3Val <= 8) {
                int startCol = r3Val == 1 ? 0 : Math.round(hero.itemWidth * (r3Val - 1));
                int endCol = Math.round(hero.itemWidth * r3Val);
                canvas.drawLine(startCol, 0.0f, endCol, 0.0f, gridPaint);
                canvas.drawLine(startCol, hero.itemHeight, endCol, hero.itemHeight, gridPaint);
                canvas.drawLine(startCol, 0.0f, startCol, hero.itemHeight, gridPaint);
                canvas.drawLine(endCol, 0.0f, endCol, hero.itemHeight, gridPaint);
            } else {
                // The column wraps every 8 values while the row stays the second one. Example: R3
                // = 17 gives (16 % 8) + 1 = 1, the same cell as R3 = 9.
                int col = (r3Val - 1) % 8 + 1;
                int startCol = col == 1 ? 0 : Math.round(hero.itemWidth * (col - 1));
                int endCol = Math.round(hero.itemWidth * col);
                canvas.drawLine(startCol, hero.itemHeight, endCol, hero.itemHeight, gridPaint);
                canvas.drawLine(startCol, hero.itemHeight * 2, endCol, hero.itemHeight * 2, gridPaint);
                canvas.drawLine(startCol, hero.itemHeight, startCol, hero.itemHeight * 2, gridPaint);
                // For column 1 this is itemWidth, the same as itemWidth * col.
                int x2 = col == 1 ? Math.round(hero.itemWidth) : Math.round(hero.itemWidth * col);
                canvas.drawLine(x2, hero.itemHeight, x2, hero.itemHeight * 2, gridPaint);
            }
        }
        // Each hotspot string splits into at least eight numbers: left, top, right, height, alpha,
        // red, green, blue. Example: 10, 20, 110, 30, 128, 255, 0, 0 fills x 10 to 110 and y 20 to
        // 50 with half-opaque red. The parses run outside the try, so a malformed entry throws out
        // of onDraw.
        ArrayList rectList = new ArrayList(hero.hotspotStrings);
        for (Iterator it = rectList.iterator(); it.hasNext(); ) {
            final String entry = (String) it.next();
            String[] parts = LittleHero.splitArgsOf(entry);
            int left = Integer.parseInt(parts[0]);
            int top = Integer.parseInt(parts[1]);
            int right = Integer.parseInt(parts[2]);
            int height = Integer.parseInt(parts[3]);
            int alpha = Integer.parseInt(parts[4]);
            int red = Integer.parseInt(parts[5]);
            int green = Integer.parseInt(parts[6]);
            int blue = Integer.parseInt(parts[7]);
            Paint fillPaint = new Paint();
            // The third value is used as a right edge, while the fourth is a height added to top.
            Rect fillArea = new Rect(left, top, right, top + height);
            fillPaint.setARGB(alpha, red, green, blue);
            canvas.drawRect(fillArea, fillPaint);
        }
        // The input text is drawn last, over everything else.
        drawTypewriterText(canvas);
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        LittleHero.refreshLog();
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder holder) {
        LittleHero.refreshLog();
        // A finished Thread cannot be started again, so a terminated GameState is replaced by a
        // new one before start.
        if (hero.gameState.getState() == Thread.State.TERMINATED) {
            hero.gameState = new GameState(hero, getHolder(), this);
        }
        hero.gameState.setRunning(true);
        hero.gameState.start();
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder) {
        boolean retry = true;
        hero.gameState.setRunning(false);
        // Stops the loop, then waits for the thread to end, retrying if interrupted. The method
        // returns only after the GameState thread has finished.
        while (retry) {
            try {
                hero.gameState.join();
                retry = false;
            } catch (InterruptedException ignored) {
            }
        }
    }
}
