package ltd.pte.wavea.littleheros;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import dg.view.OptionView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The platform creates it. onCreate builds the view tree, scale factors and ad, and posts InitTask
 * so the rest of the startup runs on the main handler after onCreate returns.
 */
public class LittleHero extends Activity {

    /**
     * Name of the SharedPreferences file that holds the saved flags. onCreate sets it to the
     * package name, and it is static so saveMark and isNewGame can use it with only a Context.
     * Before onCreate runs it is the empty string.
     */
    public static String prefsName = "";
    static boolean statusLogged = false;
    public static boolean isPartnerBuild = true;

    public Bitmap cachedFrame = null;
    /**
     * Index into rowOffsets of the row being executed. stepHero increments it before reading
     * unless rowChanged is set, so code that wants row r to run next stores r - 1, while a jump
     * stores the head row itself together with rowChanged.
     */
    int scriptRow;
    /**
     * Row to return to when the current tag block ends at an '@' row or is closed through label
     * 'C'; 0 means no return is pending. searchSeen also reads it to decide whether to scan past
     * the next 'g' row.
     */
    int previousRow;
    private boolean loggingEnabled = true;

    /**
     * For each script row, its start offset and byte length in scriptBytes, filled by loadScript
     * and read through readScript. Rows are numbered from 0 in file order with blank lines
     * skipped, and the table has room for 8191 rows.
     */
    int rowOffsets[][] = new int[8191][2];
    /**
     * Scene number to head row: the line starting "N012" puts its row in sceneRows[12]. Scene
     * numbers without a head row stay 0.
     */
    int sceneRows[] = new int[255];
    /**
     * Ascending copy of sceneRows made at the end of loadScript. The zero entries of unused
     * numbers sort to the front, so sceneIndexForRow can walk the scene ranges in row order.
     */
    int sceneStartRows[] = new int[255];
    int sceneCounts[] = new int[255];
    /**
     * Numbers taken from the arguments of an MC command, each with its first character dropped;
     * there are four entries.
     */
    int slotNumbers[] = new int[4];

    int pendingAction = 0;
    /**
     * Whether the left, right and back labels were null at the last prepareButtons call.
     * jumpToLabel and onAreaTouch test these as well as the labels, so a button acts only after
     * prepareButtons has shown it.
     */
    boolean leftSceneNull = true;
    boolean rightSceneNull = true;
    boolean backSceneNull = true;
    /**
     * Target labels for the left, right and back buttons. waitScene sets them from a W or WL row
     * and clears them at each such wait; entering scene 70 clears them too.
     */
    String leftScene = null, rightScene = null, backScene = null;
    /**
     * Button labels kept by backupScenes when tag g148 or g149 is entered; label 'C' puts them
     * back when that popup closes.
     */
    String savedLeftScene = null, savedRightScene = null, savedBackScene = null;
    /**
     * Row of the last WL row without arguments. 'L' rows and title-mode waits return here.
     */
    int loopStartRow;
    /**
     * For each scene number, the row of a WL row with arguments in that scene. A nonzero entry
     * stops 'L' rows from looping, and it makes a tap on a plain area resume at that row instead
     * of restarting the scene.
     */
    int loopEndRows[] = new int[255];
    int sceneMode = 2;
    int scratchIndex = 0;
    /**
     * Copied into savedRows when a tag block returns, through an '@' row or label 'C'; label 'C'
     * then empties it.
     */
    int rowStack[] = new int[255];
    /**
     * Tag number to the row of its 'g' line: "g005" puts its row in tagRows[5].
     */
    int tagRows[] = new int[255];
    /**
     * Ascending copy of tagRows. groupForRow uses it, and sceneIndexForRow uses it to find where
     * the last scene ends.
     */
    int sortedStartRows[] = new int[255];
    boolean pendingJump = false;
    /**
     * endRequested stops the current stepHero pass. rowChanged tells stepHero that a jump already
     * put scriptRow on the target head row, so it must not increment and must run searchSeen
     * first.
     */
    boolean endRequested = false, rowChanged = false;
    /**
     * startNewGame saves the game in progress before clearing it only when this is true.
     */
    boolean running = false;

    /**
     * Gestureを扱うオブジェクト
     */
    private GestureDetector gestureDetector;

    /**
     * タッチイベントを扱うオブジェクト
     */
    private TouchHandler touchHandler;

    GameState gameState;
    GameView gameView;
    /**
     * Raw bytes of the script asset, set by loadScript; each row's text is decoded from here when
     * it is needed.
     */
    private byte[] scriptBytes;
    private AdView adView;

    /**
     * forceHit is set by a WK14 row and makes the next tap count as a hit with label "0", even
     * outside every rectangle. exitLoop ends the stepHero loop after the current row, and jumps
     * set it.
     */
    boolean forceHit = false, exitLoop = false;

    int skipCount = 0;
    /**
     * keyWaiting stops stepHero, and onAreaTouch handles taps only while it is set. waitPending
     * marks that the next jump must be dropped by consumeWait, which sends execution back to
     * waitRow instead.
     */
    boolean keyWaiting = false, waitPending = false;
    int waitRow;

    /**
     * Set by scheduleWait; taps are ignored while it is true.
     */
    boolean timedWait = false;
    int initialMode = 1;
    private final int modeOne = 1, modeTwo = 2, modeThree = 3;
    /**
     * Height of the top bar in 480-wide design units. Vertical positions are offset by barHeight *
     * ratioH pixels, for example 270 px on a 1080-pixel-wide screen where ratioH is 2.25.
     */
    public final int barHeight = 120;
    /**
     * Fade-in time, in milliseconds, of the overlay that showOverlay adds.
     */
    public final int fadeMillis = 250;
    public final int slotBase = 200;

    public final int panelHeight = 120;
    public final int footerHeight = 76;

    /**
     * The design area is 480 by 360 units. Script coordinates use a 240-unit-wide space: pixel
     * values are the coordinate times screen width / scaleBase. designWidth / scaleBase is integer
     * division and gives the factor 2 wherever it is used.
     */
    int designWidth = 480;
    int designHeight = 360;
    int scaleBase = 240;
    /**
     * Pixels per design unit. onCreate sets both to screen width / 480, which gives 2.25 on a
     * 1080-pixel-wide screen. Because the two are equal, images keep their proportions.
     */
    public float ratioW = 2.0F, ratioH = 2.0F;
    /**
     * Display density from the resource metrics, set in onCreate. scaleToScreen divides by it, and
     * addItemIcons and drawImageTrimmed multiply dp values by it.
     */
    public float density = 1.0F;
    public float extraScale = 0.0F;
    public int optionMinHeight = 800;
    /**
     * Scale set by an SC row. While it is nonzero, scaleToScreen applies a second scale: this
     * value when it is positive, otherwise the fit-to-screen ratio.
     */
    private float forcedScale = 0.0F;
    private final int layoutNone = 0, layoutFill = 1;
    /**
     * Set by a PSC row. A positive scale switches PB and PS placement to multiply coordinates by
     * positionScale; zero or less switches it back to mode 0.
     */
    private int positionScaleMode = 0;
    private float positionScale = 1.0F;
    /**
     * Multiplier that an ASC row sets for the coordinates of later A rows; 0 means no scaling.
     */
    private float areaScale = 0.0F;
    /**
     * Item bar geometry in pixels. Each value is computed only while it is still 0, so the first
     * addItemIcons call that sets it fixes the layout for later calls.
     */
    int iconWidth = 0, iconHeight = 0, itemStartX = 0, itemWidth = 0, itemHeight = 0;
    String itemIconPrefix = "item_icon_";
    boolean aboutItemEnabled = false;
    /**
     * Hotspot numbers used as keys in registerRects and areaRects. Item icons use 150 plus the
     * item number, popup areas are 18 to 25, and the button slots carry the labels "O", "S", "L",
     * "R", "B" and "C".
     */
    public final int itemHotspotMin = 150, itemHotspotMax = 199, aboutSlot = 200,
            optionSlot = 49, saveSlot = 50, leftSlot = 101, rightSlot = 102,
            backSlot = 103, closeSlot = 104, itemPopupMin = 18, itemPopupMax = 25;
    public final String bgmKeyLeft = "g148", bgmKeyRight = "g149";
    /**
     * Audio stream that the volume keys control; SoundPlayer gets streamTypeAlt for partner
     * builds.
     */
    public final int streamType = AudioManager.STREAM_MUSIC,
            streamTypeAlt = AudioManager.STREAM_MUSIC;
    private final int topDpi120 = 19, topDpi160 = 25, topDpi240 = 38,
            topDpi320 = 50;
    private final int textDpi120 = 12, textDpi160 = 16, textDpi240 = 24,
            textDpi320 = 32;
    /**
     * Collects, by reflection over R.raw, the suffixes of raw resources named with the "dg_"
     * prefix, such as "en" from "dg_en". onCreate picks the device's language from this list.
     */
    private static ArrayList localeList() {
        ArrayList localeNames = new ArrayList();
        Field[] fields = R.raw.class.getFields();
        for (Field f : fields) {
            try {
                if ((f.getName().length() > 3)
                        && (f.getName().substring(0, 3).compareTo("dg_") == 0))
                    localeNames.add(f.getName().substring(3));
                else
                    continue;
            } catch (StringIndexOutOfBoundsException e) {
            } catch (IllegalArgumentException e) {
            }
        }
        return localeNames;
    }

    /**
     * Language suffix for the script asset and for localized drawables. It stays "en" unless a dg_
     * resource matches the device locale.
     */
    String locale = "en";
    /**
     * ステータスバーの上部の高さ
     */
    int statusBarHeight = 0;
    /**
     * Text size used for edit fields and to centre messages on their y coordinate; set from the
     * screen density in onCreate.
     */
    int fontSize = 0;

    private final int itemNoBase = 150;
    int lastHotspot = -1;
    /**
     * Text length seen at the last tap. onAreaTouch compares the input box's current length with
     * it to tell a tap that follows typing from a real choice.
     */
    int inputLength = 0;

    String[] textBuffers = new String[3];
    /**
     * Toggled by label 'M'; playMusic plays nothing while it is false.
     */
    boolean soundEnabled = true;
    /**
     * Set whenever area or static sprites are added or removed.
     */
    boolean imagesDirty = false;
    boolean popUpShown = false;
    /**
     * Set by label 'S'; stepHero finishes the activity after its current pass.
     */
    boolean exitRequested = false;
    SurfaceHolder surfaceHolder;
    public HashMap flagValues = new HashMap();
    /**
     * Touch areas from A rows, keyed by area number as a string. Each value is {x, width, y,
     * height, label, row} in screen pixels; note that width comes before y. The row is the script
     * row that defined the area, and it decides which scene or tag a tap resumes.
     */
    public HashMap areaRects = new HashMap();
    /**
     * エリア(ボタン)の位置を記憶させる
     */
    public HashMap registerRects = new HashMap();
    /**
     * File number to image name prefix, from C rows.
     */
    public HashMap imagePrefixes = new HashMap();
    /**
     * Image number to {prefix, zero-based index}, from PL rows; cleared together with the scene
     * layers.
     */
    public HashMap imageSpecs = new HashMap();
    /**
     * Like imageSpecs, but filled by PG rows and not cleared by resetLayers. Images resolved
     * through it become static sprites.
     */
    public HashMap imageSpecsAlt = new HashMap();
    public HashMap imageCache = new HashMap();
    /**
     * File number to the lines of that prefix's "_index" asset. The lines give explicit drawable
     * names, chosen by 1-based index.
     */
    public HashMap imageNames = new HashMap();
    /**
     * Image number to an explicit drawable name. It takes priority over imageSpecs and
     * imageSpecsAlt.
     */
    public HashMap imageNameOverrides = new HashMap();
    int strokeWidth = 1;
    Paint paint = null;
    final Handler mainHandler = new Handler();
    /**
     * Item number to its last built ItemIcon. getItemIcon reuses it while the item's stage image
     * is unchanged.
     */
    public HashMap itemIconsById = new HashMap();
    public ArrayList pendingItemNos = new ArrayList();
    /**
     * Scene-level sprites. An image drawn at a draw level replaces the one already at that level,
     * and resetLayers empties the set.
     */
    public TreeSet areaSprites = new TreeSet();

    /**
     * Sprites that survive scene changes: buttons, the close button, the sound icon and PG images.
     * clearSprites empties it.
     */
    public TreeSet staticSprites = new TreeSet();
    /**
     * One DrawItem per shown item icon, rebuilt by loadItemIcon.
     */
    public TreeSet itemSprites = new TreeSet();
    /**
     * Text entries from DM rows, at most one per message number.
     */
    public ArrayList messagesShown = new ArrayList();
    /**
     * Flag and register displays from DF and DR rows. Numbers of 500 and above go to the High
     * lists.
     */
    public ArrayList drawFlagEntries = new ArrayList();
    public ArrayList drawRegisterEntries = new ArrayList();
    public ArrayList drawFlagEntriesHigh = new ArrayList();
    public ArrayList drawRegisterEntriesHigh = new ArrayList();
    public ArrayList pendingAreas = new ArrayList();
    public ArrayList spareList = new ArrayList();
    /**
     * Rectangles from HM rows as comma-joined pixel strings; each HM row replaces the earlier
     * ones.
     */
    public ArrayList hotspotStrings = new ArrayList();
    /**
     * Expected answers for text fields, keyed by hotspot number and checked by checkInputs.
     */
    public AnswerStore answerStore = new AnswerStore(this);

    /**
     * hotspotDisabled blocks all taps and button labels. optionOpen is set while the option panel
     * is shown and cleared through closeOption.
     */
    boolean hotspotDisabled = false, optionOpen = false;

    FrameLayout rootLayout = null;

    /**
     * Y position for the option and save buttons. A value of 0 makes jumpTo place them just above
     * the ad view instead.
     */
    private int optionTop = 0;
    private AdRequest adRequest = new AdRequest();
    /**
     * 広告の高さ
     */
    int adHeight = 0;
    /**
     * 広告のID
     */
    String adUnitId = "YOUR_ADMOB_PUBLISHER_ID";

    /**
     * Label of the tag block most recently entered through a 'g' label, or "" after a return.
     * Entering the same label again keeps rowStack instead of restoring it.
     */
    private String currentLabel = "";
    /**
     * Loop start row recorded by a title-mode wait. A tap on a popup area of tag g149 resumes
     * here.
     */
    int pendingRow = 0;
    /**
     * resumeLoop is set together with pendingRow at a title-mode wait. plainScene is true for
     * scenes other than 0, 50 and 70. overlayShown tracks the overlay from showOverlay.
     */
    boolean resumeLoop = false, plainScene = false, overlayPending = false, overlayShown = false;
    FrameLayout optionLayout = null;
    OptionView optionView;
    OverlayView overlayView = null;
    InputBox inputBox = new InputBox(this);
    boolean adShown = false;

    /**
     * Row of each 'z' marker by its number, filled by searchSeen after a jump; 'z' labels resume
     * just after these rows.
     */
    int savedRows[] = new int[255];

    /**
     * Static bridges such as this one let helper classes reach private members and fields.
     */
    static int sceneIndexOf(LittleHero hero, int row) {
        return hero.sceneIndexForRow(row);
    }

    /**
     * Scales a decoded drawable by ratioW and ratioH, divided by density: a 200x100 bitmap with
     * ratio 2.25 and density 3 becomes 150x75. If the result is wider than the screen, or
     * forcedScale is nonzero, a second uniform scale follows: forcedScale when positive, otherwise
     * the smaller of screen width over new width and screen height over new height. So 1200x600 on
     * a 1080x1920 screen becomes 1080x540. The caller still owns and recycles the source bitmap.
     */
    private Bitmap scaleToScreen(Bitmap bitmap)
    {
        float scaleW = ratioW;
        float scaleH = ratioH;
        int newWidth = Math.round(scaleW * bitmap.getWidth() / density);
        int newHeight = Math.round(bitmap.getHeight() * scaleH / density);
        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        Bitmap scaledFill;
        if (newWidth > screenWidth || forcedScale != 0.0F)
        {
            Bitmap scaledForLayout = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            Matrix displayMatrix = new Matrix();
            float layoutScale;
            // A positive forcedScale overrides the fit; a negative one still triggers the second
            // scale but uses the fit ratio.
            if (forcedScale > 0.0F) {
                layoutScale = forcedScale;
            } else {
                float wRatio = (float) screenWidth / newWidth;
                float hRatio = (float) screenHeight / newHeight;
                layoutScale = Math.min(wRatio, hRatio);
            }
            displayMatrix.postScale(layoutScale, layoutScale);
            scaledFill = Bitmap.createBitmap(scaledForLayout, 0, 0, newWidth, newHeight, displayMatrix, true);
            // The intermediate copy is freed here once createBitmap has built the result from it.
            scaledForLayout.recycle();
        }
        else
        {
            scaledFill = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return scaledFill;
    }

    /**
     * Resizes to exactly width by height with filtering, without keeping the aspect ratio; the
     * source bitmap is left to the caller.
     */
    private static Bitmap scaleBitmap(Bitmap src, int width, int height)
    {
        Matrix m = new Matrix();
        m.postScale(width, height);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(src, width, height, true);

        return resizedBitmap;
    }

    /**
     * Builds the drawable name from prefix and slot, so "ev_" and 3 give "ev_3". It first tries a
     * localized variant with "_" and the locale appended, such as "ev_3_en". If no drawable has
     * that name it looks up the plain name, and the bitmap is decoded as purgeable.
     */
    private Bitmap loadNumberedBitmap(String prefix, int slot)
    {
        String resourceName = new StringBuilder(String.valueOf(prefix)).append(slot).toString();
        if (locale != "ja") {
            resourceName = new StringBuilder(String.valueOf(resourceName)).append("_").append(locale).toString();
        }
        int resourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        // Identifier 0 means the localized drawable does not exist, so the plain name is tried.
        if (resourceId == 0)
        {
            resourceName = new StringBuilder(String.valueOf(prefix)).append(slot).toString();
            resourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = android.a.a.a.a(this);
        options.inPurgeable = true;
        return BitmapFactory.decodeResource(getResources(), resourceId, options);
    }

    /**
     * Copies length bytes from start out of scriptBytes and decodes them with the platform default
     * charset. Callers pass a rowOffsets pair. A range past the end of the script throws
     * ArrayIndexOutOfBoundsException, which label 'C' catches.
     */
    private String readScript(int start, int length)
    {
        byte[] dst = new byte[length];
        for (int k = 0; k < length; k++) {
            dst[k] = scriptBytes[(start + k)];
        }
        return new String(dst);
    }

    /**
     * Joins values from start onward with commas, or returns null when nothing is left; this is
     * how analyze knows a row is finished. For example, {"5","3","M2"} from 2 gives "M2", and any
     * start at or past the length, such as 255, gives null.
     */
    private static String joinFrom(String[] values, int start)
    {
        if (values != null && values.length > start) {
            int index = 0;
            String joined = "";
            for (String s : values) {
                if (index >= start) {
                    joined = new StringBuilder(String.valueOf(joined)).append(",").append(s).toString();
                }
                index++;
            }
            // The result was built with a leading comma, which is cut off here.
            return joined.equals("") ? null : joined.substring(1);
        }
        return null;
    }

    /**
     * Joins every element with the separator and then cuts off the trailing separator. So
     * {"a","b"} with "," gives "a,b", and an empty array gives "".
     */
    private static String joinWith(String[] value, String string) {
        StringBuilder joined = new StringBuilder();
        for (String s : value) {
            joined.append(s);
            joined.append(string);
        }
        int len = joined.length();
        if (len > 0) {
            joined.setLength(len - string.length());
        }

        String joinedStr = joined.toString();
        return joinedStr;
    }

    /**
     * PG command. Records image number depth as {prefix of file fileNo, index - 1} in
     * imageSpecsAlt, so index is 1-based: index 3 picks slot 2. If the prefix's index file has a
     * non-null line at that position, that line becomes the explicit drawable name for depth.
     */
    private void loadImageGlobal(int fileNo, int index, int depth)
    {
        String prefix = "";
        if (imagePrefixes.get(fileNo) != null) {
            prefix = (String) imagePrefixes.get(fileNo);
        }
        imageSpecsAlt.put(depth, new String[] { prefix, Integer.toString(index - 1) });
        if (imageNames.get(fileNo) != null)
        {
            String[] names = (String[]) imageNames.get(fileNo);
            if (names.length > index - 1)
            {
                String name = names[(index - 1)];
                if (name != null) {
                    imageNameOverrides.put(depth, name);
                }
            }
        }
    }

    /**
     * Resolves image drawType in priority order: explicit name, then imageSpecs, then
     * imageSpecsAlt, and loads "<prefix>_<slot>". With no entry at all the name becomes "_0". The
     * image is scaled to the screen and placed at the given pixel position. imageSpecsAlt images
     * join staticSprites without removing anything, while others replace the area sprite at
     * drawLevel.
     */
    private void addImageSprite(int drawLevel, int drawType, int posX, int posY) {

        boolean isStatic = false;

        String fileName;
        Bitmap bitmap = null;

        if (imageNameOverrides.get(drawType) != null)
        {
            fileName = (String) imageNameOverrides.get(drawType);
            bitmap = loadDrawable(fileName);
        }
        else
        {
            String currentPrefix = "";
            int imageSlot = 0;
            if (imageSpecs.get(drawType) != null) {
                String[] specEntry = (String[]) imageSpecs.get(drawType);
                currentPrefix = specEntry[0];
                imageSlot = Integer.parseInt(specEntry[1]);
            }
            else if (imageSpecsAlt.get(drawType) != null) {
                String[] specEntry = (String[]) imageSpecsAlt.get(drawType);
                currentPrefix = specEntry[0];
                imageSlot = Integer.parseInt(specEntry[1]);
                isStatic = true;
            }
            fileName = new StringBuilder()
                    .append(currentPrefix).append("_").append(imageSlot).toString();
            bitmap = loadNumberedBitmap(new StringBuilder()
                            .append(currentPrefix).append("_").toString(),
                    imageSlot);
        }

        // scaleToScreen returns a new bitmap, so the decoded one can be recycled right away.
        Bitmap scaled = scaleToScreen(bitmap);
        bitmap.recycle();
        DrawItem drawItem = new DrawItem(this, scaled, (float) posX, (float) posY, 1, drawLevel, fileName);
        if (isStatic) {
            staticSprites.add(drawItem);
        }
        else {
            removeAreaSprites(drawLevel);
            areaSprites.add(drawItem);
            imagesDirty = true;
        }
    }

    /**
     * Lays out itemIconNum icons for consecutive item numbers from itemNo in an eight-column bar.
     * Cell size drawX by drawY and the icon size are in dp and are multiplied by the density. With
     * density 2, 60 dp cells and 40 dp icons give itemWidth 120, iconWidth 80 and a centring
     * margin itemStartX of (120 - 80) / 2 = 20. Each icon found is cached in itemIconsById, and
     * its cell is registered as hotspot itemNo + 150 with no label.
     */
    private void addItemIcons(int itemNo, int itemIconNum, int offsetY, int drawX, int drawY, int itemIconWidth, int itemIconHeight)
    {
        float density = getResources().getDisplayMetrics().density;
        iconWidth = iconWidth > 0 ? iconWidth : Math.round(itemIconWidth * density);
        iconHeight = iconHeight > 0 ? iconHeight : Math.round(itemIconHeight * density);
        itemStartX = itemStartX > 0 ? itemStartX : Math.round((drawX * density - iconWidth) / 2.0F);
        itemWidth = itemWidth > 0 ? itemWidth : Math.round(drawX * density);
        itemHeight = itemHeight > 0 ? itemHeight : Math.round(drawY * density);

        // The "about_item" button is added once, in column 7 of the second row, when
        // aboutItemEnabled is set; it registers slot 200.
        boolean alreadyHasAbout = false;
        for (Iterator localIterator = staticSprites.iterator(); localIterator.hasNext(); ) {
            DrawItem itemNoInLoop = (DrawItem) localIterator.next();
            if (itemNoInLoop.getFileName().compareTo("about_item") == 0) {
                alreadyHasAbout = true;
                break;
            }
        }
        if (!alreadyHasAbout && aboutItemEnabled) {
            int aboutResId = getResources().getIdentifier("about_item", "drawable", getPackageName());
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap aboutBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), aboutResId, options), iconWidth, iconHeight);
            int aboutX = itemWidth * 7;
            int aboutY = itemHeight;
            DrawItem altItem = new DrawItem(this, aboutBitmap, aboutX, aboutY, 1, 1, "about_item");
            staticSprites.add(altItem);
            registerRect(aboutSlot, aboutX, aboutY, itemWidth, itemHeight, null);
        }

        // Column of the first icon is the item number modulo 8, so item 10 sits in column 2 at x =
        // 2 * itemWidth.
        int slotIndex = itemNo % 8;
        int xPos;
        if (slotIndex == 0) {
            xPos = 0;
        } else {
            xPos = Math.round(slotIndex * itemWidth);
        }
        // offsetY is in dp, so a second-row call passing itemHeight / density gets back itemHeight
        // pixels here.
        int yPos = offsetY > 0 ? Math.round(offsetY * density) : 0;
        // The first icon is inset by itemStartX in both directions; later icons are placed by
        // their loop position n.
        for (int n = 0; n < itemIconNum; n++) {
            if (n == 0) {
                xPos += itemStartX;
                yPos += itemStartX;
            } else {
                xPos = itemStartX + itemWidth * n;
            }
            String flagName = "I" + itemNo;

            int imgNo = Integer.parseInt(flagValues.get(flagName) == null ? "0" : (String) flagValues.get(flagName));
            if (imgNo <= 6) {
                imgNo = 1;
            } else if ((imgNo >= 7) && (imgNo <= 9)) {
                imgNo -= 5;
            } else if (imgNo >= 10) {
                imgNo -= 9;
            }

            String fileNameBase = new StringBuilder(String.valueOf(itemIconPrefix)).append(itemNo).append("_").append(imgNo).toString();
            String fileName = new StringBuilder(String.valueOf(itemIconPrefix)).append(itemNo).append("_").append(imgNo).toString();

            int resId = getResources().getIdentifier(fileName, "drawable", getPackageName());
            Bitmap bitmap;
            // An item with no drawable for its stage, or a call made before the icon size is
            // known, gets no icon and no hotspot, but the item number still advances.
            if (resId == 0)
            {
                bitmap = null;
            }
            else
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = android.a.a.a.a(this);
                options.inPurgeable = true;
                bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
            }

            if ((bitmap != null) && (iconWidth != 0) && (iconHeight != 0)) {
                Bitmap scaled = scaleBitmap(bitmap, iconWidth, iconHeight);
                ItemIcon itemIcon = new ItemIcon(this, scaled, xPos, yPos, fileNameBase);

                if (itemIconsById.containsKey(itemNo)) {
                    itemIconsById.remove(Integer.valueOf(itemNo));
                }
                itemIconsById.put(itemNo, itemIcon);

                // The hotspot covers the item's column and row cell, not just the icon, and items
                // 8 and above use the second row.
                int registerSlot = itemNo % 8;
                registerRect(itemNo + itemHotspotMin, registerSlot == 0 ? 0 : Math.round(registerSlot * itemWidth),
                        itemNo >= 8 ? itemHeight : 0, itemWidth, itemHeight, null);
                itemNo++;
            } else {
                itemNo++;
            }
        }
    }

    /**
     * PS command: draws a cropped part of an image. In mode 0, x = ratioW * 2 * posX and y = 2 *
     * posY * ratioH + bar height, so posX 10 with ratio 2.25 gives x 45. A positive positionScale
     * multiplies both coordinates. Section 1 measures y from the screen top, without the bar and
     * the position scale. The parameters width and height give the crop's left and top, and drawX
     * and drawY give its size, all in dp.
     */
    private void drawImageTrimmed(int drawLevel, int drawType, int posX, int posY, int width, int height, int drawX, int drawY, int alingNo, int section)
    {
        float bx;
        float by;
        if (positionScaleMode == layoutNone) {
            float baseX = designWidth / scaleBase * posX;
            bx = ratioW * baseX;
            by = designWidth / scaleBase * posY * ratioH + barHeight * ratioH;
        } else {
            float baseX = posX * positionScale * (designWidth / scaleBase);
            bx = ratioW * baseX;
            by = posY * positionScale * (designWidth / scaleBase) * ratioH + barHeight * ratioH;
        }
        if (section == 1) {
            by = designWidth / scaleBase * posY * ratioH;
        }
        String currentPrefix = "";

        boolean isStatic = false;

        Bitmap bitmap;
        String fileName;

        // The image is resolved the same way as in addImageSprite: explicit name first, then
        // imageSpecs, then imageSpecsAlt.
        if (imageNameOverrides.get(drawType) != null)
        {
            fileName = (String) imageNameOverrides.get(drawType);
            bitmap = loadDrawable(fileName);
        }
        else
        {
            int imageSlot = 0;
            if (imageSpecs.get(drawType) != null) {
                String[] specEntry = (String[]) imageSpecs.get(drawType);
                currentPrefix = specEntry[0];
                imageSlot = Integer.parseInt(specEntry[1]);
            }
            else if (imageSpecsAlt.get(drawType) != null) {
                String[] specEntry = (String[]) imageSpecsAlt.get(drawType);
                currentPrefix = specEntry[0];
                imageSlot = Integer.parseInt(specEntry[1]);
                isStatic = true;
            }
            fileName = new StringBuilder()
                    .append(currentPrefix).append("_").append(imageSlot).toString();
            bitmap = loadNumberedBitmap(new StringBuilder()
                            .append(currentPrefix).append("_").toString(),
                    imageSlot);
        }

        // Crop rectangle in pixels of the decoded bitmap: with density 2, a crop left of 10
        // becomes 20. A rectangle that reaches outside the bitmap makes createBitmap throw.
        int trimmedLeft = Math.round(width * density);
        int trimmedTop = Math.round(height * density);
        int trimmedWidth = Math.round(drawX * density);
        int trimmedHeight = Math.round(drawY * density);
        float displayRatioW = ratioW;
        float displayRatioH = ratioH;
        float displayDensity = getResources().getDisplayMetrics().density;
        int newWidth = Math.round(bitmap.getWidth());
        int newHeight = Math.round(bitmap.getHeight());
        Bitmap scaledAll = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        Matrix displayMatrix = new Matrix();
        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // Images wider than 480 pixels, or any positive forcedScale, get a uniform scale applied
        // together with the crop. The scale is forcedScale, or else the smaller of screen width
        // and screen height divided by the bitmap's width and height.
        if ((newWidth > designWidth) || (forcedScale > 0.0F)) {
            float layoutScale;
            if (forcedScale > 0.0F) {
                layoutScale = forcedScale;
            } else {
                float wRatio = (float) screenWidth / newWidth;
                float hRatio = (float) screenHeight / newHeight;
                layoutScale = Math.min(wRatio, hRatio);
            }
            displayMatrix.postScale(layoutScale, layoutScale);
        }

        Bitmap scaledFill = Bitmap.createBitmap(scaledAll, trimmedLeft, trimmedTop, trimmedWidth, trimmedHeight, displayMatrix, true);
        scaledAll.recycle();
        bitmap.recycle();

        DrawItem altItem = new DrawItem(this, scaledFill, bx, by, alingNo, drawLevel, fileName);
        // Unlike addImageSprite, a static image here replaces the static sprite at the same draw
        // level.
        if (isStatic) {
            removeStaticSprites(drawLevel);
            staticSprites.add(altItem);
        }
        else {
            removeAreaSprites(drawLevel);
            areaSprites.add(altItem);
            imagesDirty = true;
        }
    }

    /**
     * Queues text for message number messageNo at script coordinates. The scale is screen width /
     * 240, and y is raised by half the font size so the text centres on posY. On a 1080-pixel
     * screen with status bar 50 and font 32, posY 20 gives 90 + 270 + 50 - 16 = 394. An existing
     * entry with the same number is replaced.
     */
    private void drawMessage(int messageNo, int posX, int posY, int width, int height, int type, String message)
    {

        float density = (float) ((WindowManager) getSystemService("window")).getDefaultDisplay().getWidth() / scaleBase;
        int barTop = Math.round(barHeight * ratioH);
        int scaledX = Math.round(posX * density);
        int scaledY = Math.round(density * posY + (barTop + statusBarHeight) - Math.round(fontSize / 2));

        MessageEntry newEntry = new MessageEntry(this, messageNo, scaledX, scaledY, width, height, type, message);

        for (Iterator i = messagesShown.iterator(); i.hasNext();)
        {
            MessageEntry existingEntry = (MessageEntry) i.next();
            if (existingEntry.getNo() == messageNo)
            {
                i.remove();
            }
        }
        messagesShown.add(newEntry);
    }

    /**
     * Stores a rectangle under hotspotNo in registerRects as {x, width, y, height, label, current
     * scriptRow}, replacing any earlier one with that number. Coordinates are pixels as given.
     * onAreaTouch later uses the recorded row for popup and scene lookups.
     */
    private void registerRect(int hotspotNo, int posX, int posY, int width, int height, String message)
    {
        String keyName = Integer.toString(hotspotNo);
        String[] rectData = {
                Integer.toString(posX),
                Integer.toString(width),
                Integer.toString(posY + 0),
                Integer.toString(height),
                message,
                Integer.toString(scriptRow)
        };
        registerRects.put(keyName, rectData);
    }

    /**
     * C command: remembers the prefix for file number prefixNo. It reads the asset
     * "<prefix>_index", split on the system line separator, as the explicit names that PL and PG
     * rows select by index. If the asset cannot be read, earlier names for that number stay in
     * place.
     */
    private void setImagePrefix(int prefixNo, String prefix)
    {
        imagePrefixes.put(prefixNo, prefix);
        Context context = getApplicationContext();

        String fileName = new StringBuilder(String.valueOf(prefix)).append("_index").toString();
        byte[] data = AssetReader.read(context, fileName, "drawable");
        String fileContent = null;
        if (data != null) {
            fileContent = new String(data).trim();
        }
        String[] rawNames = null;
        if (fileContent != null) {
            rawNames = fileContent.split(System.getProperty("line.separator"));
        }
        if (rawNames != null)
        {
            imageNames.put(prefixNo, rawNames);
        }
    }

    /**
     * Writes R88 straight into the saved preferences; commit writes synchronously. isNewGame reads
     * this value.
     */
    public static void saveMark(Context context, int i)
    {
        String mark = Integer.toString(i);
        SharedPreferences pref = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.putString("R88", mark);
        prefEdit.commit();
    }

    /**
     * DF command: shows a flag's value as text. Numbers of 500 and above show flag "F" + (number -
     * 500) and go to drawFlagEntriesHigh, so a "DF503,…" row shows F3. Lower numbers show the flag
     * named by message, so "DF12,…" shows F12. Any earlier entry with the same number is removed
     * first, and a missing flag shows as "".
     */
    private void drawFlag(String message, int hotspotNo, int posX, int posY, int width, int height, int type)
    {
        boolean isHighNo = false;
        if (hotspotNo >= 500) {
            isHighNo = true;
        }
        if (isHighNo)
        {
            for (Iterator entry = drawFlagEntriesHigh.iterator(); entry.hasNext();)
            {
                MessageEntry messageEntry = (MessageEntry) entry.next();
                if (hotspotNo == messageEntry.getNo()) {
                    entry.remove();
                }
            }
        }
        else {
            for (Iterator entry2 = drawFlagEntries.iterator(); entry2.hasNext();)
            {
                MessageEntry messageEntry = (MessageEntry) entry2.next();
                if (hotspotNo == messageEntry.getNo()) {
                    entry2.remove();
                }
            }
        }
        // Same screen mapping as drawMessage: screen width / 240 per unit, below the bar and
        // status bar, raised by half the font size.
        float density = (float) ((WindowManager) getSystemService("window")).getDefaultDisplay().getWidth() / scaleBase;
        int barTop = Math.round(barHeight * ratioH);
        int scaledX = Math.round(posX * density);
        int scaledY = Math.round(density * posY + (barTop + statusBarHeight) - Math.round(fontSize / 2));

        String flagValue;
        if (isHighNo) {
            String flagName = "F" + (hotspotNo - 500);
            flagValue = flagValues.get(flagName) == null ? "" : (String) flagValues.get(flagName);
        } else {
            flagValue = flagValues.get(message) == null ? "" : (String) flagValues.get(message);
        }
        MessageEntry newEntry = new MessageEntry(this, hotspotNo, scaledX, scaledY, width, height, type, flagValue);
        if (hotspotNo >= 500) {
            drawFlagEntriesHigh.add(newEntry);
        } else {
            drawFlagEntries.add(newEntry);
        }
    }

    /**
     * Acts on a label from a tapped rectangle or a jump. row is the script row tied to the tap,
     * and isActive says whether that row becomes previousRow for a 'g' label. Scene and tag labels
     * go through jumpTo or set scriptRow directly; the other letters act on the UI.
     */
    private void jumpToLabel(String label, int row, boolean isActive)
    {
        switch (label.charAt(0))
        {
        // Back button: acts only when the button is shown, taps are enabled, the option panel is
        // closed and no text field was open. hideInputs closes any open field as a side effect, so
        // a first tap only dismisses the keyboard and the next one goes back.
        case 'B':
            if ((backSceneNull) || (backScene == null) || (hotspotDisabled) || (optionOpen) || (hideInputs())) {
                break;
            }
            jumpTo(backScene);
            keyWaiting = false;
            break;
        case 'C':
            // Closes the popup opened in title mode. It clears the popup's draw levels 5 to 9 and
            // areas 18 to 25, leaves title mode by setting R4 to -1, restores the button labels
            // saved on entry, and returns to the row that opened the popup.
            if (isTitleMode())
            {
                removeAreaSprites(5);
                removeAreaSprites(6);
                removeAreaSprites(7);
                removeAreaSprites(8);
                removeAreaSprites(9);
                int[] areaIds = {18, 19, 20, 21, 22, 23, 24, 25};
                clearAreas(areaIds);
                removeCloseButton();
                setFlagValue("R4", "-1", 0);
                setFlagValue("R1", "0", 0);
                setFlagValue("R23", "0", 0);
                setFlagValue("R25", "0", 0);
                setInputText("");
                backScene = savedBackScene != null ? savedBackScene : backScene;
                leftScene = savedLeftScene != null ? savedLeftScene : leftScene;
                rightScene = savedRightScene != null ? savedRightScene : rightScene;
                currentLabel = "";
                exitLoop = true;
                resumeLoop = false;
                pendingRow = 0;
                if (previousRow > 0)
                {
                    // stepHero increments before reading, so returning to previousRow resumes
                    // after it. A "W," wait row is instead stepped back one so the wait runs
                    // again.
                    scriptRow = previousRow;

                    try
                    {
                        String logicWord = readScript(rowOffsets[scriptRow][0], rowOffsets[scriptRow][1]);
                        if ((logicWord.charAt(0) == 'W') && (logicWord.charAt(1) == ','))
                        {
                            scriptRow -= 1;
                        }
                        previousRow = 0;
                        // Makes the z-marker rows of the block being left current again.
                        savedRows = ((int[]) rowStack.clone());
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        e.printStackTrace();
                    }
                }
                // rowStack is emptied so a later return cannot restore rows from this block.
                for (int k = 0; k < 255; k++) {
                    rowStack[k] = 0;
                }
            }
            break;
        case 'L':
            if ((leftSceneNull) || (leftScene == null) || (hotspotDisabled) || (optionOpen)) {
                break;
            }
            hideInputs();
            jumpTo(leftScene);
            keyWaiting = false;
            break;
        case 'M':
        {
            // Sound toggle. The icon sits 99 by 39 design units in from the bottom right corner.
            // Its draw level swaps between 37 (image 104) and 36 (image 103) before the flag
            // flips.
            boolean soundOff = !soundEnabled;

            WindowManager windowManager = (WindowManager) getSystemService("window");
            Display display = windowManager.getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            int offsetLeft = screenWidth - Math.round(99.0F * ratioW);
            int offsetTop = screenHeight - Math.round(39.0F * ratioH) - statusBarHeight;
            if (soundEnabled)
            {
                addImageSprite(37, 104, offsetLeft, offsetTop);
                removeStaticSprites(36);
            }
            else
            {
                addImageSprite(36, 103, offsetLeft, offsetTop);
                removeStaticSprites(37);
            }
            soundEnabled = soundOff;
            break;
        }
        case 'N':
            sceneIndexForRow(row);
            jumpTo(label);
            break;
        case 'O':
            if (optionLayout == null)
            {
                optionLayout = new FrameLayout(this);
                optionLayout.setBackgroundColor(Color.argb(128, 255, 255, 255));
                // Option panel: built once as a half-transparent white layer covering the design
                // area, starting below the bar. On a 1080x1920 screen with status bar 50 its top
                // margin is 270 and its bottom margin is 1920 - 50 - 270 - 810 = 790. Later calls
                // only show it again.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                params.gravity = 48;
                float topMargin = ratioH * barHeight;
                int bottomMargin = (int) (((WindowManager) getSystemService("window")).getDefaultDisplay().getHeight() - statusBarHeight - topMargin - Math.round(designHeight * ratioH));
                params.topMargin = ((int) topMargin);
                params.bottomMargin = bottomMargin;
                optionLayout.setLayoutParams(params);
                rootLayout.addView(optionLayout);
            }
            if (optionView == null)
            {
                optionView = ((OptionView) getLayoutInflater().inflate(R.layout.option_view, null));
                optionView.setButtonListener(new OptionListener(this));
                optionLayout.addView(optionView);
            }
            optionOpen = true;
            optionView.setVisibility(0);
            optionLayout.setVisibility(0);
            break;
        case 'R':
            if ((rightSceneNull) || (rightScene == null) || (hotspotDisabled) || (optionOpen)) {
                break;
            }
            hideInputs();
            jumpTo(rightScene);
            keyWaiting = false;
            break;
        case 'S':
            // Save button: writes the flags, plays sound 7 and asks stepHero to finish the
            // activity.
            saveGame();
            playMusic(7);
            exitRequested = true;
            break;
        case 'g':
        {
            // A pending WK wait swallows the jump and sends execution back to the wait row
            // instead.
            if (!consumeWait()) {
                break;
            }
            backupScenes(label);

            // Re-entering the label that is already running keeps rowStack; a different label
            // starts from the saved z rows.
            if (!currentLabel.equals(label))
            {
                rowStack = ((int[]) savedRows.clone());
            }
            currentLabel = label;

            // previousRow is where '@' returns: the tapped rectangle's row when isActive is set,
            // otherwise the current row.
            previousRow = !isActive ? scriptRow : row;
            int labelIndex = Integer.parseInt(label.substring(1));
            scriptRow = tagRows[labelIndex];
            rowChanged = true;
            exitLoop = true;
            keyWaiting = false;
            break;
        }
        case 'z':
        {
            // Resumes after z marker n. No rowChanged is set, so stepHero steps past the marker
            // row itself.
            int zIndex = Integer.parseInt(label.substring(1));
            scriptRow = savedRows[zIndex];
            keyWaiting = false;
            break;
        }
        default:
            break;
        }
    }

    /**
     * Updates a flag by cmd: 0 assigns, 1 adds, 2 subtracts and 3 multiplies, using the integer
     * value of value and of the stored flag, where a missing flag reads 0. Arithmetic on F flags
     * wraps into 0 to 9: 7 plus 5 gives 0, 3 minus 5 gives 9, and a product of 10 or more or below
     * 0 gives 0. Other flags are unbounded, and non-numeric text throws NumberFormatException.
     */
    private void setFlagValue(String flagName, String value, int cmd) {
        int addend = 0;
        int valueInt = Integer.parseInt(value);
        int currentPrefix;
        if (flagValues.get(flagName) != null) {
            currentPrefix = Integer.parseInt((String) flagValues.get(flagName));
        } else {
            currentPrefix = 0;
        }
        switch (cmd)
        {
            case 0:
            {
                flagValues.put(flagName, Integer.toString(valueInt));
                if (flagName.charAt(0) == 'I')
                {
                    loadItemIcon(Integer.parseInt(flagName.substring(1)), valueInt);
                    if ((valueInt != 1 || popUpShown) && valueInt >= 10)
                    {
                        int r3Value = Integer.parseInt(flagValues.get("R3") == null ? "0" : (String) flagValues.get("R3"));
                        if (Integer.parseInt(flagName.substring(1)) == r3Value - 1) {
                            setFlagValue("R3", "0", 0);
                        }
                        removePendingItem(Integer.parseInt(flagName.substring(1)));
                        pendingItemNos.add(Integer.valueOf(Integer.parseInt(flagName.substring(1))));
                    }
                    if (valueInt < 10)
                    {
                        removePendingItem(Integer.parseInt(flagName.substring(1)));
                    }
                }
                break;
            }
            case 1:
            {
                if ((flagName.charAt(0) == 'F') && (currentPrefix + valueInt >= 10)) {
                    currentPrefix = 0;
                } else {
                    addend = valueInt;
                }
                flagValues.put(flagName, Integer.toString(currentPrefix + addend));

                break;
            }
            case 2:
            {
                if ((flagName.charAt(0) == 'F') && (currentPrefix - valueInt < 0)) {
                    currentPrefix = 9;
                    valueInt = 0;
                }
                flagValues.put(flagName, Integer.toString(currentPrefix - valueInt));

                break;
            }
            case 3:
            {
                int factor = currentPrefix;
                if (flagName.charAt(0) == 'F') {
                    if (currentPrefix * valueInt >= 10)
                    {
                        factor = 0;
                        valueInt = 0;
                    } else if (currentPrefix * valueInt < 0)
                    {
                        factor = 0;
                        valueInt = 0;
                    }
                }
                flagValues.put(flagName, Integer.toString(factor * valueInt));

                break;
            }
            default:
                break;
        }
    }

    static void loadItemIconFor(LittleHero hero, int itemNo, int flagValue) {
        hero.loadItemIcon(itemNo, flagValue);
    }

    /**
     * Adds a single-line text field for the answer number held in R19 onto the touch layer (view
     * id 222), replacing any field with the same view id. Its position uses screen width / 240 per
     * unit below the bar, raised by half the font size. A width of 0 makes it fontSize * limit
     * pixels wide, and a height of 0 makes it fontSize + 6 units high, so 38 * 4.5 = 171 px on a
     * 1080-pixel screen with font 32.
     */
    static void drawEditText(LittleHero hero, int no, int type, int posX, int posY, int limit, int red, int green, int blue,
            boolean reset, int width, int height, int inputType) {
        int screenWidth = ((WindowManager) hero.getSystemService("window")).getDefaultDisplay().getWidth();
        int fontSize = hero.fontSize;
        float scale = (float) screenWidth / hero.scaleBase;
        FrameLayout layout = (FrameLayout) hero.findViewById(222);
        int answerNo = Integer.parseInt(hero.flagValues.get("R19") == null ? "0" : (String) hero.flagValues.get("R19"));
        int viewId = hero.answerStore.getViewId(answerNo);
        EditText oldText = (EditText) hero.findViewById(viewId);
        if (oldText != null) {
            layout.removeView(oldText);
        }
        EditText text = new EditText(hero.getApplicationContext());
        text.setId(viewId);
        text.setSingleLine();
        text.setInputType(inputType == 1 ? 145 : inputType == 2 ? 2 : 1);
        text.setTextSize(1, fontSize);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        int left = Math.round(Math.round(posX * scale));
        int top = Math.round(Math.round(hero.barHeight * hero.ratioH) + Math.round(posY * scale) - fontSize / 2);
        int boxWidth;
        if (width == 0) {
            boxWidth = fontSize * limit;
        } else {
            boxWidth = Math.round(width * scale);
        }
        int boxHeight = Math.round((height == 0 ? fontSize + 6 : height) * scale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(boxWidth, boxHeight);
        params.gravity = 48;
        params.setMargins(left, top, 0, 0);
        text.setBackgroundColor(Color.TRANSPARENT);
        text.setTextColor(Color.rgb(red, green, blue));
        text.setPadding(1, 1, 1, 1);
        text.setLayoutParams(params);
        layout.addView(text);
        // Only fields created with reset get the focus listener.
        if (reset) {
            text.setOnFocusChangeListener(new EditTextFocusListener(hero));
        }
        // The new field takes focus and the soft keyboard is requested for it.
        text.requestFocus();
        ((InputMethodManager) hero.getSystemService("input_method")).showSoftInput(text, 0);
    }

    static void jumpToFor(LittleHero hero, String label) {
        hero.jumpTo(label);
    }

    static void jumpToLabelFor(LittleHero hero, String label, int row) {
        hero.jumpToLabel(label, row, true);
    }

    static void setFlagFor(LittleHero hero, String flagName, String value) {
        hero.setFlagValue(flagName, value, 0);
    }

    /**
     * Removes each listed area number from areaRects; numbers without an area are skipped.
     */
    private void clearAreas(int[] hotspotNos)
    {
        for (int j = 0; j < hotspotNos.length; j++) {
            if (areaRects.get(Integer.toString(hotspotNos[j])) != null)
            {
                String[] rectValues = (String[]) areaRects.get(Integer.toString(hotspotNos[j]));
                int sx = Integer.parseInt(rectValues[0]);
                int sy = Integer.parseInt(rectValues[2]) - 120;
                int sw = Integer.parseInt(rectValues[1]);
                int sh = Integer.parseInt(rectValues[3]);
                float density = (float) designWidth / scaleBase;

                int clearX = Math.round(sx / density);
                int clearY = Math.round(sy / density);
                int clearW = Math.round(sw / density);
                int clearH = Math.round(sh / density);

                areaRects.remove(Integer.toString(hotspotNos[j]));
            }
        }
    }

    /**
     * Starts waiting for a tap and sets the button targets from the arguments. A leading '1' sets
     * left, '2' right and '3' back, with the rest of the argument as the label, so
     * {"1N012","3g005"} gives left "N012" and back "g005". All three are cleared first, and in
     * title mode they stay null.
     */
    private void waitScene(String[] argParts)
    {
        keyWaiting = true;
        leftScene = null;
        rightScene = null;
        backScene = null;
        if ((!isTitleMode()) && (argParts != null) && (argParts.length != 0)) {
            for (int i = 0; i < argParts.length; i++)
            {
                String keyWord = argParts[i];
                String sceneName = keyWord.substring(1);
                switch (keyWord.charAt(0))
                {
                case '1':
                    leftScene = sceneName;
                    break;
                case '2':
                    rightScene = sceneName;
                    break;
                case '3':
                    backScene = sceneName;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Returns false only when a saved preference R88 holds a number above 1; an empty store gives
     * true. Saved values are parsed as integers until such an R88 is found, so stored entries must
     * be numeric strings, which is how saveGame writes them.
     */
    public static boolean isNewGame(Context context)
    {
        boolean isAuto = true;
        SharedPreferences pref = context.getSharedPreferences(prefsName, 0);
        Map all = pref.getAll();
        for (Iterator i = all.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            int flagValue = Integer.parseInt(pref.getString(key, null));
            if ((key.compareTo("R88") == 0) && (flagValue > 1))
            {
                isAuto = false;
                break;
            }
        }
        return isAuto;
    }

    /**
     * Tests a flag by string equality, so "05" does not match "5". A missing flag is first stored
     * as -1 for R1 and R4 and as 0 otherwise, so comparing an unset R4 with -1 gives true.
     */
    private boolean compareFlag(String message, String messageAlt)
    {
        boolean isTrue = false;
        if ((message.equals("R1")) && (flagValues.get(message) == null)) {
            flagValues.put(message, Integer.toString(-1));
        }
        if ((message.equals("R4")) && (flagValues.get(message) == null)) {
            flagValues.put(message, Integer.toString(-1));
        }
        if (flagValues.get(message) == null) {
            flagValues.put(message, Integer.toString(0));
        }
        String flagStr = (String) flagValues.get(message);

        if (flagStr.equals(messageAlt))
        {
            isTrue = true;
        }
        else
        {
            isTrue = false;
        }
        return isTrue;
    }

    static int groupOf(LittleHero hero, int row) {
        return hero.groupForRow(row);
    }

    static String readScriptOf(LittleHero hero, int start, int length) {
        return hero.readScript(start, length);
    }

    public static void resetTopRowUnused() {
    }

    /**
     * HideKeyboardTask hides the keyboard later on the main thread, not during this call.
     */
    private void postHideKeyboard(int hotspotNo)
    {
        mainHandler.post(new HideKeyboardTask(this, hotspotNo));
    }

    /**
     * Rebuilds one item's sprite from its flag value. Old sprites for the item are removed first,
     * and a value of 0 or less leaves none. An icon whose cached stage image matches is reused;
     * otherwise addItemIcons builds it. Values of 10 or more also remove the item's hotspot, so a
     * used item stays visible but cannot be tapped.
     */
    private void loadItemIcon(int itemNo, int flagValue)
    {
        removeItemIcons(itemNo);
        if (flagValue > 0)
        {
            ItemIcon itemIcon = getItemIcon(itemNo);

            if (itemIcon == null)
            {
                String iptr = "I" + itemNo;

                Integer.parseInt(flagValues.get(iptr) == null ? "0" : (String) flagValues.get(iptr));

                int viewY;
                // Items 8 and up go on the second row. viewY is passed divided by density because
                // addItemIcons multiplies it back: 120 px at density 2 is passed as 60.
                if (itemNo >= 8) {
                    viewY = Math.round(itemHeight / density);
                } else {
                    viewY = 0;
                }

                addItemIcons(itemNo, 1, viewY, itemWidth, itemHeight, iconWidth, iconHeight);
                itemIcon = getItemIcon(itemNo);
            }

            if (itemIcon != null)
            {
                Bitmap bmp = itemIcon.getBitmap();
                int posX = itemIcon.getX();
                int posY = itemIcon.getY();
                int alingNo = itemIcon.getId();
                int drawLevel = itemIcon.getDrawLevel();
                String fileName = itemIcon.getFileName();

                DrawItem altItem = new DrawItem(this, bmp, posX, posY, alingNo, drawLevel, fileName);
                itemSprites.add(altItem);
            }
            if (flagValue >= 10)
            {
                registerRects.remove(Integer.toString(itemNo + itemHotspotMin));
            }
        }
    }

    private void restoreFlags(Context context) {
        SharedPreferences pref = context.getSharedPreferences(prefsName, 0);
        Map all = pref.getAll();
        for (Iterator i = all.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            String strValue = pref.getString(key, null);
            if ((key.compareTo("R38") != 0) && (key.compareTo("R22") != 0) && (key.compareTo("R39") != 0))
            {
                if (key.substring(0, 1).equals("I"))
                {
                    loadItemIcon(Integer.parseInt(key.substring(1)), Integer.parseInt(strValue));
                }
                setFlagValue(key, strValue, 0);
            }
        }
    }

    /**
     * DR command: same as drawFlag but for registers. Numbers of 500 and above show "R" + (number
     * - 500), so a "DR505,…" row shows R5.
     */
    private void drawRegister(String message, int hotspotNo, int posX, int posY, int width, int height, int type)
    {
        boolean isHighNo = false;
        if (hotspotNo >= 500) {
            isHighNo = true;
        }
        if (isHighNo)
        {
            for (Iterator entry = drawRegisterEntriesHigh.iterator(); entry.hasNext();)
            {
                MessageEntry messageEntry = (MessageEntry) entry.next();
                if (hotspotNo == messageEntry.getNo()) {
                    entry.remove();
                }
            }
        }
        else {
            for (Iterator entry2 = drawRegisterEntries.iterator(); entry2.hasNext();)
            {
                MessageEntry messageEntry = (MessageEntry) entry2.next();
                if (hotspotNo == messageEntry.getNo()) {
                    entry2.remove();
                }
            }
        }
        float density = (float) ((WindowManager) getSystemService("window")).getDefaultDisplay().getWidth() / scaleBase;
        int barTop = Math.round(barHeight * ratioH);
        int scaledX = Math.round(posX * density);
        int scaledY = Math.round(density * posY + (barTop + statusBarHeight) - Math.round(fontSize / 2));

        String flagValue;
        if (isHighNo) {
            String flagName = "R" + (hotspotNo - 500);
            flagValue = flagValues.get(flagName) == null ? "" : (String) flagValues.get(flagName);
        } else {
            flagValue = flagValues.get(message) == null ? "" : (String) flagValues.get(message);
        }
        MessageEntry newEntry = new MessageEntry(this, hotspotNo, scaledX, scaledY, width, height, type, flagValue);
        if (hotspotNo >= 500)
        {
            drawRegisterEntriesHigh.add(newEntry);
        }
        else
        {
            drawRegisterEntries.add(newEntry);
        }
    }

    static String[] splitArgsOf(String stringArgs) {
        return splitArgs(stringArgs);
    }

    /**
     * Restores the raw text of a trailing T command after splitArgs has cleaned the row. Commas in
     * the tail are counted from index 2 on. If there are any, the tail's comma parts overwrite the
     * last slots of messageArray, so {"R1=2","Ta1","c"} with "Ta 1,c" becomes {"R1=2","Ta 1","c"}.
     * Without commas the tail replaces the last element. The array needs at least as many slots as
     * the tail has parts.
     */
    private static String[] appendSplit(String[] messageArray, String message)
    {
        int commaCount = 0;
        int current_index = 1;
        while (current_index >= 0)
        {
            current_index++;
            current_index = message.indexOf(",", current_index);
            commaCount += current_index > 0 ? 1 : 0;
        }
        if (commaCount > 0)
        {
            String[] newMessageArray = message.split(",");
            int target = messageArray.length - newMessageArray.length;
            for (int i = 0; i < newMessageArray.length; i++)
            {
                messageArray[target] = newMessageArray[i];
                target++;
            }
            return messageArray;
        }
        messageArray[(messageArray.length - 1)] = message;
        return messageArray;
    }

    /**
     * Flag 2 clears only the displays numbered 500 and above; any other value clears both lists.
     */
    private void clearDrawEntries(int flag)
    {
        if (flag == 2) {
            drawFlagEntriesHigh.clear();
        } else {
            drawFlagEntriesHigh.clear();
            drawFlagEntries.clear();
        }
    }

    /**
     * Q command: stores a uniform random number from 0 to max - 1 in register R<regNo>, so "Q5,3"
     * sets R5 to 0, 1 or 2. A max of 0 or less makes Random.nextInt throw.
     */
    private void setRandomRegister(int regNo, int max)
    {
        int nextVal = new Random().nextInt(max);
        setFlagValue("R" + regNo, Integer.toString(nextVal), 0);
    }

    /**
     * Entering tag g148 or g149, in any letter case, saves the current button targets so label 'C'
     * can restore them when that popup closes. Any other tag drops the saved targets.
     */
    private void backupScenes(String label)
    {
        if (!label.equalsIgnoreCase("g148") && !label.equalsIgnoreCase("g149"))
        {
            savedBackScene = null;
            savedLeftScene = null;
            savedRightScene = null;
        }
        else
        {
            savedBackScene = backScene;
            savedLeftScene = leftScene;
            savedRightScene = rightScene;
        }
    }

    static void clearResumeLoop(LittleHero hero) {
        hero.resumeLoop = false;
    }

    /**
     * Loads a drawable by explicit name. The name is trimmed so spaces or a carriage return left
     * over from the index file do not break the lookup.
     */
    private Bitmap loadDrawable(String fileName)
    {
        fileName = fileName.trim();
        int tipsId = getResources().getIdentifier(fileName, "drawable", getPackageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = android.a.a.a.a(this);
        options.inPurgeable = true;
        return BitmapFactory.decodeResource(getResources(), tipsId, options);
    }

    private void clearRegisterEntries(int flag)
    {
        if (flag == 2) {
            drawRegisterEntriesHigh.clear();
        } else {
            drawRegisterEntriesHigh.clear();
            drawRegisterEntries.clear();
        }
    }

    static void clearPendingRow(LittleHero hero) {
        hero.pendingRow = 0;
    }

    /**
     * Finds the scene number whose rows contain row, or 0 if none. Scenes are walked in row order
     * through sceneStartRows. Each runs from its head row to the next scene's head row inclusive,
     * so a row equal to a later head counts in the earlier scene; the last scene ends before the
     * first tag row. With scenes 1 and 2 at rows 10 and 40 and the first tag at row 100, row 25 is
     * in scene 1, row 60 in scene 2, and row 120 in none.
     */
    private int sceneIndexForRow(int row)
    {
        int sceneStartRow;
        int j = 0;
        while (true)
        {
            if (j >= sceneStartRows.length) {
                sceneStartRow = 0;
                break;
            }
            sceneStartRow = sceneStartRows[j];
            int sceneEndRow = j + 1 < sceneRows.length ? sceneStartRows[(j + 1)] : sceneStartRows[j];
            // Zero entries belong to scene numbers without a head row and are skipped.
            if (sceneStartRow > 0)
            {
                if (sceneStartRow == sceneEndRow)
                {
                    sceneEndRow = 0;
                    // a scene without a following scene ends just before the first tag row
                    for (int m = 0; m < sortedStartRows.length; m++) {
                        if (sortedStartRows[m] > 0)
                        {
                            sceneEndRow = sortedStartRows[m] - 1;
                            break;
                        }
                    }
                }
                if ((row >= sceneStartRow) && (row <= sceneEndRow)) {
                    break;
                }
            }
            j++;
        }
        // Maps the head row back to its scene number. If two numbers share a row, the higher one
        // wins.
        if (sceneStartRow > 0) {
            int result = 0;
            for (int m = 0; m < sceneRows.length; m++) {
                if ((sceneRows[m] > 0) && (sceneStartRow == sceneRows[m])) {
                    result = m;
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Returns the text from the first ",T" onward without the comma, or "" if there is none, so
     * "ifR1=2,Tabc" gives "Tabc". Callers use it to keep a trailing T command's text unchanged.
     */
    private static String tailAfterT(String stringArgs)
    {
        return stringArgs.contains(",T") ? stringArgs.substring(stringArgs.indexOf(",T") + 1, stringArgs.length()) : "";
    }

    /**
     * Finds the tag number whose block contains row, or 0. A block runs from its tag row up to,
     * but not including, the next tag row in sortedStartRows, and the last tag extends to the end
     * of the script. With tags at rows 100 and 150, row 120 belongs to the first and row 400 to
     * the second.
     */
    private int groupForRow(int row)
    {
        int groupStartRow;
        int j = 0;
        while (true)
        {
            if (j >= sortedStartRows.length) {
                groupStartRow = 0;
                break;
            }
            groupStartRow = sortedStartRows[j];
            int groupEndRow = j + 1 < tagRows.length ? sortedStartRows[(j + 1)] : sortedStartRows[j];

            if ((groupStartRow > 0) && (((row >= groupStartRow) && (row < groupEndRow)) || ((groupStartRow == groupEndRow) && (row >= groupStartRow)))) {
                break;
            }
            j++;
        }
        if (groupStartRow > 0) {
            int result = 0;
            for (int k = 0; k < tagRows.length; k++) {
                if ((tagRows[k] > 0) && (groupStartRow == tagRows[k])) {
                    result = k;
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Cleans and splits a command's argument text. One leading comma is dropped, and text left
     * empty gives null. Text with fewer than seven comma parts is cut at the first '/', which
     * drops a trailing comment. Whitespace is removed unless a letter, '.', ':' or '"' follows,
     * tabs are removed, and the rest is split on commas. So ",3, 4 /x" gives {"3","4"}.
     */
    private static String[] splitArgs(String stringArgs)
    {
        String[] stringArgParts = null;
        // The seven-part test looks at the text before the leading comma is removed, so that comma
        // adds one part.
        boolean result = stringArgs.split(",").length >= 7;
        if ((stringArgs != null) && (!stringArgs.equals("")))
        {
            if (stringArgs.substring(0, 1).equals(","))
            {
                stringArgs = stringArgs.substring(1);
                if (stringArgs.length() == 0) {
                    return stringArgParts;
                }
            }
            if (!result) {
                stringArgs = stringArgs.split("/")[0];
            }
            stringArgs = stringArgs.replaceAll("\\s(?![a-zA-Z.:\"]+)", "");
            stringArgs = stringArgs.replaceAll("\t", "");

            stringArgParts = stringArgs.split(",");
        }
        return stringArgParts;
    }

    static void refreshLog() {
    }

    /**
     * Runs script rows until the script waits, leaves its loop or ends one pass. A jump has
     * already set scriptRow to its head row; otherwise the row after the last one runs.
     */
    static void stepHero(LittleHero hero)
    {
        hero.exitLoop = false;
        hero.endRequested = false;
        while (!hero.keyWaiting && !hero.exitLoop && !hero.endRequested)
        {
            // After a jump the head row itself runs first, and searchSeen records the z markers
            // below it. N and g rows set exitLoop in analyze, so a pass that starts on a jump
            // target runs only that head row, and the next pass continues below it. A jump inside
            // a pass also sets exitLoop, so its target runs at the start of the next pass.
            if (hero.rowChanged)
            {
                hero.rowChanged = false;
                hero.searchSeen(hero.scriptRow);
            }
            else
            {
                hero.scriptRow++;
            }
            hero.analyze(hero.readScript(hero.rowOffsets[hero.scriptRow][0], hero.rowOffsets[hero.scriptRow][1]));
        }
        // In title mode the close button is drawn after every pass; drawCloseButton adds it only
        // once.
        if (hero.isTitleMode()) {
            hero.drawCloseButton();
        }
        if (hero.exitRequested) {
            hero.finish();
        }
    }

    /**
     * SoundPlayer plays sound i only while the sound toggle is on.
     */
    private void playMusic(int i)
    {
        if (soundEnabled) {
            SoundPlayer.play(getApplicationContext(), i);
        }
    }

    /**
     * Jumps to a scene (N), a tag block (g) or a z marker. Each kind first calls consumeWait, so a
     * pending WK wait turns the jump into a return to the wait row. Scene jumps also handle scenes
     * 0, 50 and 70 and clear the scene layers.
     */
    private void jumpTo(String label)
    {
        switch (label.charAt(0))
        {
        case 'N':
        {
            if (!consumeWait()) {
                return;
            }
            int currentScene = sceneIndexForRow(scriptRow);

            // Scene number from the label, so "N050" gives 50.
            int kKey = Integer.parseInt(label.substring(1));


            int r38ValueInt = Integer.parseInt(flagValues.get("R38") == null ? "0" : (String) flagValues.get("R38"));
            // Scene 0: if the saved preferences hold R24 = 1, that value is put back into the
            // flags.
            if (kKey == 0)
            {
                String str_r24_value = getApplicationContext().getSharedPreferences(prefsName, 0).getString("R24", null);
                int r24_value;
                if (str_r24_value == null) {
                    r24_value = 0;
                } else {
                    r24_value = Integer.parseInt(str_r24_value);
                }
                if (r24_value == 1) {
                    setFlagValue("R24", "1", 0);
                }
            }
            // Entering scene 50 from another scene: when R38 is 5, the saved flags are reloaded
            // and R38 is set to 5 again. Then R4 becomes -1 and R3, R1, R23 and R25 become 0.
            if ((currentScene != kKey) && (kKey == 50)) {
                if (r38ValueInt == 5)
                {
                    restoreFlags(getApplicationContext());
                    setFlagValue("R38", "5", 0);
                }
                setFlagValue("R4", "-1", 0);
                setFlagValue("R3", "0", 0);
                setFlagValue("R1", "0", 0);
                setFlagValue("R23", "0", 0);
                setFlagValue("R25", "0", 0);
            }
            // Leaving scene 50 adds the option and save buttons at the bottom corners as slots 49
            // and 50, with labels "O" and "S". With optionTop 0 they sit just above the ad view,
            // using its top at this moment.
            if ((currentScene != kKey) && (currentScene == 50)) {
                Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
                display.getWidth();
                display.getHeight();
                String fileName = "btn_option_01";
                int resourceId = getResources().getIdentifier(fileName, "drawable", getPackageName());
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

                int j = optionTop;
                if (optionTop == 0) {
                    j = adView.getTop() - bitmap.getHeight();
                }
                DrawItem drawItem = new DrawItem(this, bitmap, 0.0F, j, 1, 49, fileName);
                staticSprites.add(drawItem);

                registerRect(optionSlot, 0, j, bitmap.getWidth(), bitmap.getHeight(), "O");

                display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
                int screenWidth = display.getWidth();
                display.getHeight();
                fileName = "btn_save_01";
                resourceId = getResources().getIdentifier(fileName, "drawable", getPackageName());
                options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

                int i = Math.round(screenWidth - bitmap.getWidth());
                j = optionTop;
                if (optionTop == 0) {
                    j = adView.getTop() - bitmap.getHeight();
                }
                drawItem = new DrawItem(this, bitmap, i, j, 1, 50, fileName);
                staticSprites.add(drawItem);
                registerRect(saveSlot, i, j, bitmap.getWidth(), bitmap.getHeight(), "S");
            }
            // Entering scene 70 removes both buttons and their slots and clears the button targets
            // and R3. It saves first when isNewGame is true.
            if ((currentScene != kKey) && (kKey == 70))
            {
                leftScene = null;
                rightScene = null;
                backScene = null;
                setFlagValue("R3", "0", 0);
                if (isNewGame(getApplicationContext())) {
                    saveGame();
                }
                removeStaticSprites(49);
                registerRects.remove(Integer.toString(optionSlot));

                removeStaticSprites(50);
                registerRects.remove(Integer.toString(saveSlot));
            }

            // Scenes 0, 50 and 70 are the special ones; plainScene marks every other scene.
            if ((kKey != 0) && (kKey != 50) && (kKey != 70)) {
                plainScene = true;
            } else {
                plainScene = false;
            }
            // The head row is set together with rowChanged, so stepHero neither skips it nor
            // increments past it.
            scriptRow = sceneRows[Integer.parseInt(label.substring(1))];
            rowChanged = true;
            exitLoop = true;
            keyWaiting = false;

            // Scene-level areas, images, texts, displays, input text and R1 are cleared; static
            // sprites and registered buttons stay.
            resetLayers();
            break;
        }
        // Tag jump. Unlike a 'g' label from a tap, previousRow is always the current row, rowStack
        // is always restored from savedRows, and keyWaiting is left as it is.
        case 'g':
        {
            if (!consumeWait()) {
                return;
            }
            backupScenes(label);
            currentLabel = label;
            previousRow = scriptRow;
            rowStack = ((int[]) savedRows.clone());
            int labelIdx = Integer.parseInt(label.substring(1));
            scriptRow = tagRows[labelIdx];
            rowChanged = true;
            exitLoop = true;
            break;
        }
        // z jump: continues at the row after marker n. savedRows holds the rows found by the last
        // searchSeen scan.
        case 'z':
        {
            if (!consumeWait()) {
                return;
            }
            int nKey = Integer.parseInt(label.substring(1));
            scriptRow = savedRows[nKey];
            break;
        }
        default:
            break;
        }
    }

    private ItemIcon getItemIcon(int itemNo) {
        String ipp = "I" + itemNo;

        int imgNo = Integer.parseInt(flagValues.get(ipp) == null ? "0" : (String) flagValues.get(ipp));
        if (imgNo <= 6) {
            imgNo = 1;
        } else if ((imgNo >= 7) && (imgNo <= 9)) {
            imgNo -= 5;
        } else if (imgNo >= 10) {
            imgNo -= 9;
        }
        String fileName = new StringBuilder(String.valueOf(itemIconPrefix)).append(itemNo).append("_").append(imgNo).toString();


        ItemIcon itemIcon;
        if ((itemIconsById.containsKey(itemNo)) && (fileName.equals(((ItemIcon) itemIconsById.get(itemNo)).getFileName())))
        {
            itemIcon = (ItemIcon) itemIconsById.get(itemNo);
        }
        else
        {
            itemIcon = null;
        }
        return itemIcon;
    }

    static void logFinish() {
    }

    /**
     * Checks static sprites only, by exact file name.
     */
    private boolean hasSprite(String fileName)
    {
        for (Iterator localIterator = staticSprites.iterator(); localIterator.hasNext(); ) {
            DrawItem localDrawItem = (DrawItem) localIterator.next();
            if (localDrawItem.getFileName().compareTo(fileName) == 0) {
                return true;
            }
        }
        return false;
    }

    private void removeCloseButton()
    {
        removeStaticSprites(104);
        registerRects.remove(Integer.toString(closeSlot));
    }

    /**
     * Removes each scene sprite at drawLevel, setting imagesDirty whenever one is removed.
     */
    private void removeAreaSprites(int drawLevel)
    {
        Iterator localIterator = areaSprites.iterator();
        while (localIterator.hasNext())
        {
            DrawItem localDrawItem = (DrawItem) localIterator.next();
            if (localDrawItem.getDrawLevel() == drawLevel)
            {
                imagesDirty = true;
                localIterator.remove();
            }
        }
    }

    /**
     * Clears the input box and puts the trimmed text in when it is not empty. Clearing resets
     * inputLength to 0, while setting text leaves inputLength as it was.
     */
    private void setInputText(String text)
    {
        String str = text.trim();
        inputBox.clear();
        if (str.length() <= 0)
        {
            inputLength = 0;
        }
        else {
            inputBox.setText(str);
        }
    }

    /**
     * Marks a save with R24 = 1 and with R88: 2 if the store already holds R88 above 1, otherwise
     * 1. It then replaces the whole preference store with the current flags, leaving out R38, R22
     * and R39. The clear and the puts are applied together in one synchronous commit.
     */
    private void saveGame()
    {
        setFlagValue("R24", "1", 0);
        if (!isNewGame(getApplicationContext())) {
            setFlagValue("R88", "2", 0);
        } else {
            setFlagValue("R88", "1", 0);
        }
        SharedPreferences pref = getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.clear();

        for (Iterator i = flagValues.keySet().iterator(); i.hasNext();)
        {
            String fKey = (String) i.next();
            if ((fKey.compareTo("R38") != 0) && (fKey.compareTo("R22") != 0) && (fKey.compareTo("R39") != 0))
            {
                prefEdit.putString(fKey, (String) flagValues.get(fKey));
            }
        }
        prefEdit.commit();
    }

    /**
     * Removes each static sprite at drawLevel, setting imagesDirty whenever one is removed.
     */
    private void removeStaticSprites(int drawLevel)
    {
        Iterator localIterator = staticSprites.iterator();
        while (localIterator.hasNext())
        {
            DrawItem localDrawItem = (DrawItem) localIterator.next();
            if (localDrawItem.getDrawLevel() == drawLevel)
            {
                imagesDirty = true;
                localIterator.remove();
            }
        }
    }

    /**
     * Matches "item_icon_<n>_" including the trailing underscore, so removing item 1 leaves the
     * sprites of item 12.
     */
    private void removeItemIcons(int itemNo)
    {
        Iterator localIterator = itemSprites.iterator();
        while (localIterator.hasNext())
        {
            DrawItem localDrawItem = (DrawItem) localIterator.next();
            if (localDrawItem.getFileName().startsWith(new StringBuilder(String.valueOf(itemIconPrefix)).append(itemNo).append("_").toString()))
            {
                localIterator.remove();
            }
        }
    }

    /**
     * Adds the overlay once, fading in over fadeMillis. The scale is screen width / 480 and the
     * top margin is a fixed 120 pixels. Later calls only set overlayShown again.
     */
    static void showOverlay(LittleHero hero) {
        if (hero.overlayView == null) {
            FrameLayout rootLayout = hero.rootLayout;
            float density = hero.getResources().getDisplayMetrics().density;
            Display display = ((WindowManager) hero.getSystemService("window")).getDefaultDisplay();
            int screenWidth = display.getWidth();
            display.getHeight();
            float scale = screenWidth / 480.0F;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            params.gravity = 49;
            params.setMargins(0, 120, 0, 0);
            hero.overlayView = new OverlayView(hero, scale, scale, density, params, hero.locale);
            hero.overlayView.setTapListener(new OverlayListener(hero));
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(hero.fadeMillis);
            hero.overlayView.startAnimation(animation);
            rootLayout.addView(hero.overlayView);
        }
        hero.overlayShown = true;
    }

    /**
     * Removes only the first matching entry; setFlagValue keeps each number in the list at most
     * once.
     */
    private void removePendingItem(int itemNo) {
        for (Iterator localIterator = pendingItemNos.iterator(); localIterator.hasNext(); ) {
            int k = ((Integer) localIterator.next()).intValue();
            if (itemNo == k) {
                localIterator.remove();
                break;
            }
        }
    }

    /**
     * Closes each answer field that still has a view: it is dropped from answerStore and its
     * keyboard is hidden, but the EditText stays in the layout. The loop iterates over a copy so
     * removal during it is allowed. Returns true if any field was closed.
     */
    final boolean hideInputs()
    {
        boolean result = false;
        int count = 0;
        Map answerMap = new HashMap(answerStore.getFieldMap());
        for (Iterator i = answerMap.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry localEntry = (Map.Entry) i.next();
            String key = ((String) localEntry.getKey()).toString();
            int hotspotNo = Integer.parseInt(key);
            EditText et = (EditText) findViewById(answerStore.getViewId(hotspotNo));
            if (et != null)
            {
                answerStore.remove(hotspotNo);
                InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                count++;
            }
        }
        if (count > 0) {
            result = true;
        }
        return result;
    }

    /**
     * WT command: ticks are twentieths of a second, so 30 gives 1500 ms. Both wait flags are set,
     * which stops stepHero and makes onAreaTouch ignore taps, and WaitTask is posted with that
     * delay.
     */
    private void scheduleWait(int ticks)
    {
        int i_delay = ticks * 1000 / 20;
        timedWait = true;
        keyWaiting = true;
        mainHandler.postDelayed(new WaitTask(this), i_delay);
    }

    static void markOverlayPending(LittleHero hero) {
        hero.overlayPending = true;
    }

    /**
     * Compares each answer field's text with answerStore, treating a field without a view as empty
     * text. If every field matches and there is at least one, the keyboards are hidden later and
     * the method returns false. Any mismatch, or no fields at all, returns true.
     */
    private boolean checkInputs()
    {
        boolean result = false;
        HashMap flag = new HashMap(answerStore.getFieldMap());
        int count = 0;
        for (Map.Entry entry : (Set<Map.Entry>) flag.entrySet())
        {
            int hotspotNo = Integer.parseInt(((String) entry.getKey()).toString());
            EditText input = (EditText) findViewById(answerStore.getViewId(hotspotNo));
            String text = input != null ? input.getText().toString() : "";
            if (!answerStore.matches(hotspotNo, text)) {
                count++;
            }
        }
        if ((count <= 0) && (flag.size() > 0)) {
            for (Map.Entry entry : (Set<Map.Entry>) flag.entrySet())
            {
                postHideKeyboard(Integer.parseInt(((String) entry.getKey()).toString()));
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * With no overlay present it only clears overlayShown.
     */
    final synchronized void removeOverlay()
    {
        if (overlayView != null)
        {
            overlayView.removeAllViews();
            rootLayout.removeView(overlayView);
            overlayView = null;
        }
        overlayShown = false;
    }

    static void closeOption(LittleHero hero) {
        hero.optionOpen = false;
    }

    /**
     * Clears everything tied to the current scene and sets R1 to -1; called at each scene jump and
     * at startup.
     */
    private void resetLayers() {
        areaRects.clear();
        imageSpecs.clear();
        imageNameOverrides.clear();
        areaSprites.clear();
        pendingAreas.clear();
        messagesShown.clear();
        clearDrawEntries(0);
        clearRegisterEntries(0);
        setInputText("");
        setFlagValue("R1", "-1", 0);
    }

    /**
     * Clears the layers that survive scene changes; GC rows and resetAll use it.
     */
    private void clearSprites()
    {
        registerRects.clear();
        staticSprites.clear();
        itemSprites.clear();
        hotspotStrings.clear();
        pendingItemNos.clear();
        Runtime.getRuntime().freeMemory();
    }

    /**
     * Full reset for a new game or an SS row: flags, persistent sprites, open answer fields and
     * stored answers.
     */
    private void resetAll()
    {
        flagValues.clear();
        clearSprites();
        hideInputs();
        answerStore.clear();
    }

    /**
     * WK20: waits for a tap. Outside scene 0, the next jump is turned back to this row by
     * consumeWait.
     */
    private void waitTitle()
    {
        keyWaiting = true;
        int i = sceneIndexForRow(scriptRow);
        if (i != 0)
        {
            waitPending = true;
            waitRow = scriptRow;
        }
    }

    private void markLoopStart()
    {
        loopStartRow = scriptRow;
    }

    /**
     * R4 of 0 or more means title mode; a missing R4 counts as -1.
     */
    private boolean isTitleMode()
    {
        return Integer.parseInt(flagValues.get("R4") == null ? "-1" : (String) flagValues.get("R4")) >= 0;
    }

    /**
     * Returns true if a jump may go ahead. With a pending wait it instead clears the wait, the
     * forced hit and the input text, puts scriptRow back on waitRow and returns false, so stepHero
     * continues after the wait row.
     */
    final boolean consumeWait()
    {
        boolean canExecute = false;
        if (waitPending)
        {
            keyWaiting = false;
            forceHit = false;
            waitPending = false;
            scriptRow = waitRow;
            setInputText("");
        }
        else
        {
            canExecute = true;
        }
        return canExecute;
    }

    /**
     * Shows or hides the left, right and back buttons to match their labels and records which
     * labels are null. A missing button sprite is loaded and scaled by the screen ratio. With
     * ratio 2.25 a 40x60 button becomes 90x135, and the left one sits at y 270 + 405 - 67 = 608.
     */
    public final void prepareButtons()
    {
        leftSceneNull = leftScene == null;
        rightSceneNull = rightScene == null;
        backSceneNull = backScene == null;
        if (!leftSceneNull)
        {
            if (!hasSprite("btn_left_01"))
            {
                int resourceId = getResources().getIdentifier("btn_left_01", "drawable", getPackageName());
                BitmapFactory.Options options = new BitmapFactory.Options();

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

                int width = Math.round(bitmap.getWidth() * ratioW);
                int height = Math.round(bitmap.getHeight() * ratioH);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmap.recycle();
                // Left and right buttons are centred vertically in the design area, which starts
                // below the bar.
                int offsetY = Math.round(barHeight * ratioH + designHeight * ratioH / 2.0F - height / 2);

                DrawItem drawItem = new DrawItem(this, scaled, 0.0F, offsetY, 1, 101, "btn_left_01");
                staticSprites.add(drawItem);
                registerRect(leftSlot, 0, offsetY, width, height, "L");
            }
        }
        else
        {
            removeStaticSprites(101);
        }
        if (!rightSceneNull)
        {
            if (!hasSprite("btn_right_01"))
            {
                int resourceId = getResources().getIdentifier("btn_right_01", "drawable", getPackageName());
                BitmapFactory.Options options = new BitmapFactory.Options();

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

                int width = Math.round(bitmap.getWidth() * ratioW);
                int height = Math.round(bitmap.getHeight() * ratioH);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmap.recycle();
                // The right button's right edge meets the design area's right edge, at 1080 px for
                // ratio 2.25.
                int offsetX = Math.round(designWidth * ratioW - width);
                int offsetY = Math.round(barHeight * ratioH + designHeight * ratioH / 2.0F - height / 2);

                DrawItem drawItem = new DrawItem(this, scaled, offsetX, offsetY, 1, 102, "btn_right_01");
                staticSprites.add(drawItem);
                registerRect(rightSlot, offsetX, offsetY, width, height, "R");
            }
        }
        else
        {
            removeStaticSprites(102);
        }
        if (!backSceneNull)
        {
            if (!hasSprite("btn_back_01"))
            {
                int resourceId = getResources().getIdentifier("btn_back_01", "drawable", getPackageName());
                BitmapFactory.Options options = new BitmapFactory.Options();

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

                int width = Math.round(bitmap.getWidth() * ratioW);
                int height = Math.round(bitmap.getHeight() * ratioH);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmap.recycle();
                // The back button is centred horizontally on the bottom edge of the design area: a
                // 90x135 button at ratio 2.25 goes to x 495, y 945.
                int offsetX = Math.round(designWidth * ratioW / 2.0F - width / 2);
                int offsetY = Math.round(barHeight * ratioH + (designHeight * ratioH - height));

                DrawItem drawItem = new DrawItem(this, scaled, offsetX, offsetY, 1, 103, "btn_back_01");
                staticSprites.add(drawItem);
                registerRect(backSlot, offsetX, offsetY, width, height, "B");
            }
        }
        else
        {
            removeStaticSprites(103);
        }
    }

    /**
     * Scans forward from the row after i and records z markers in savedRows. The scan stops at the
     * next '@', 'E' or 'N' row, or at a 'g' row unless a return row is pending; blank rows are
     * skipped.
     */
    public final void searchSeen(int i)
    {
        int keyStartRow = i + 1;
        boolean hasNext = true;
        do
        {
            String line = readScript(rowOffsets[keyStartRow][0], rowOffsets[keyStartRow][1]).trim();
            if (!line.equals(""))
            {
                switch (line.charAt(0))
                {
                case '@':
                case 'E':
                case 'N':
                    hasNext = false;
                    break;
                case 'g':
                    hasNext = previousRow > 0;
                    break;
                case 'z':
                {
                    String[] values = splitArgs(line.substring(1));
                    // A "z3" row stores its own row in savedRows[3].
                    savedRows[Integer.parseInt(values[0])] = keyStartRow;
                    break;
                }
                default:
                    break;
                }
            }
            keyStartRow++;
        } while (hasNext);
    }

    /**
     * Executes one row. A row is a chain of commands separated by commas. Each command reads its
     * arguments from the split text and sets nextIdx to how many it used; the remaining parts are
     * joined back into the next command. nextIdx starts at 255, so a command that does not set it
     * ends the row. For example, "Q5,3,M2" runs Q with 5 and 3, then "M2" plays sound 2.
     */
    public final void analyze(String line) {
        line = line.trim();
        if (!line.equals(""))
        {
            String[] value = null;
            // set once an "if" row has been evaluated; enables the chained F/I/R conditions
            boolean forceProcess = false;
            do
            {
                int nextIdx = 255;
                switch (line.charAt(0))
                {
                case '@':
                {
                    // '@' ends a block. In title mode, unless R23 is 1, it waits for a tap and
                    // remembers the loop start as the resume row.
                    boolean whileFlagOne = (flagValues.get("R23") != null) && (((String) flagValues.get("R23")).equals("1"));
                    if (isTitleMode() && !whileFlagOne)
                    {
                        keyWaiting = true;
                        resumeLoop = true;
                        pendingRow = loopStartRow;
                        setFlagValue("R25", "0", 0);
                        break;
                    }
                    // Otherwise the pass ends. If a tag block is returning, execution goes back to
                    // previousRow, with a "W," row stepped back so its wait runs again.
                    exitLoop = true;
                    if (previousRow > 0)
                    {
                        scriptRow = previousRow;
                        String logicWord = readScript(rowOffsets[scriptRow][0], rowOffsets[scriptRow][1]);
                        if ((logicWord.charAt(0) == 'W') && (logicWord.charAt(1) == ',')) {
                            scriptRow -= 1;
                        }
                        previousRow = 0;
                        savedRows = ((int[]) rowStack.clone());
                        currentLabel = "";
                    }
                    break;
                }
                case 'A':
                {
                    // AC clears the listed areas, stopping at the first non-number, and hands the
                    // rest of the row on. AC with no arguments clears all areas.
                    if (line.substring(1, 2).equals("C"))
                    {
                        value = splitArgs(line.substring(2));
                        if (value == null)
                        {
                            areaRects.clear();
                            pendingAreas.clear();
                            break;
                        }
                        int r = 0;
                        for (int p = 0; p < value.length; p++) {
                            try {
                                Integer.parseInt(value[p]);
                                r++;
                            } catch (Exception e) {
                                break;
                            }
                        }
                        int[] clears = new int[r];
                        for (int p = 0; p < r; p++) {
                            clears[p] = Integer.parseInt(value[p]);
                        }
                        clearAreas(clears);
                        nextIdx = r;
                        break;
                    }
                    // AG registers a rectangle directly in pixels, with its label, as a
                    // button-type hotspot.
                    if (line.substring(1, 2).equals("G"))
                    {
                        value = splitArgs(line.substring(2));
                        registerRect(Integer.parseInt(value[0]), Integer.parseInt(value[1]), Integer.parseInt(value[2]),
                                Integer.parseInt(value[3]), Integer.parseInt(value[4]), value[5]);
                        break;
                    }
                    // ASC sets the multiplier for the coordinates of later A rows.
                    if (line.substring(1, 3).equals("SC"))
                    {
                        value = splitArgs(line.substring(3));
                        areaScale = Float.parseFloat(value[0]);
                        break;
                    }
                    // Plain A takes number, x, y, width and height in 240-wide units plus an
                    // optional label (default "0"), and stores them in pixels below the bar. On a
                    // 1080-pixel screen the factor is 4.5, so A3,10,20,30,40 gives x 45, y 270 +
                    // 90 = 360, width 135 and height 180. areaScale is applied first and
                    // truncates.
                    value = splitArgs(line.substring(1));

                    int areaNo = Integer.parseInt(value[0]);
                    int areaX = Integer.parseInt(value[1]);
                    int areaY = Integer.parseInt(value[2]);
                    int areaWidth = Integer.parseInt(value[3]);
                    int areaHeight = Integer.parseInt(value[4]);
                    if (areaScale > 0.0F)
                    {
                        areaX = (int) (areaX * areaScale);
                        areaY = (int) (areaY * areaScale);
                        areaWidth = (int) (areaWidth * areaScale);
                        areaHeight = (int) (areaHeight * areaScale);
                    }
                    String keyString;
                    if (value.length == 5)
                    {
                        keyString = Integer.toString(0);
                    }
                    else
                    {
                        keyString = value[5];
                    }
                    float upper_height = (float) ((WindowManager) getSystemService("window")).getDefaultDisplay().getWidth() / scaleBase;
                    int scaledX = Math.round(areaX * upper_height);
                    int scaledY = Math.round(areaY * upper_height);
                    int scaledWidth = Math.round(areaWidth * upper_height);
                    int scaledHeight = Math.round(upper_height * areaHeight);
                    int int_bar_height = Math.round(barHeight * ratioH);
                    String keyName = Integer.toString(areaNo);
                    String[] rectValues = new String[] {
                            Integer.toString(scaledX),
                            Integer.toString(scaledWidth),
                            Integer.toString(int_bar_height + scaledY),
                            Integer.toString(scaledHeight),
                            keyString,
                            Integer.toString(scriptRow) };
                    areaRects.put(keyName, rectValues);
                    break;
                }
                // C takes a file number and a prefix for later PL and PG rows.
                case 'C':
                    value = splitArgs(line.substring(1));
                    setImagePrefix(Integer.parseInt(value[0]), value[1]);
                    nextIdx = 2;
                    break;
                case 'D':
                {
                    // DFC clears flag displays, with argument 2 clearing only the high numbers; DF
                    // shows a flag.
                    if (line.substring(1, 2).equals("F"))
                    {
                        if (line.substring(2, 3).equals("C"))
                        {
                            value = splitArgs(line.substring(3));
                            int clearFlag = 0;
                            if (value != null) {
                                clearFlag = Integer.parseInt(value[0]);
                            }
                            clearDrawEntries(clearFlag);
                            nextIdx = 1;
                            break;
                        }
                        value = splitArgs(line.substring(1));
                        int p0 = Integer.parseInt(value[0].substring(1));
                        int p1 = Integer.parseInt(value[1]);
                        int p2 = Integer.parseInt(value[2]);
                        int p3 = Integer.parseInt(value[3]);
                        int p4 = Integer.parseInt(value[4]);
                        int p5 = Integer.parseInt(value[5]);
                        drawFlag(value[0], p0, p1, p2, p3, p4, p5);
                        nextIdx = 6;
                        break;
                    }
                    // DRC and DR do the same for register displays.
                    if (line.substring(1, 2).equals("R"))
                    {
                        if (line.substring(2, 3).equals("C"))
                        {
                            value = splitArgs(line.substring(3));
                            int clearFlag = 0;
                            if (value != null) {
                                clearFlag = Integer.parseInt(value[0]);
                            }
                            clearRegisterEntries(clearFlag);
                            nextIdx = 1;
                            break;
                        }
                        value = splitArgs(line.substring(1));
                        int reg_no = Integer.parseInt(value[0].substring(1));
                        int x = Integer.parseInt(value[1]);
                        int y = Integer.parseInt(value[2]);
                        int width = Integer.parseInt(value[3]);
                        int height = Integer.parseInt(value[4]);
                        int type = Integer.parseInt(value[5]);
                        drawRegister(value[0], reg_no, x, y, width, height, type);
                        nextIdx = 6;
                        break;
                    }
                    // DI posts one of four image insertion tasks, chosen by the letter after DI
                    // (A, N, J or none); the task runs later on the main thread.
                    if (line.substring(1, 2).equals("I"))
                    {
                        if (line.substring(2, 3).equals("C"))
                        {
                            value = splitArgs(line.substring(3));
                            nextIdx = 0;
                            break;
                        }
                        String variant = line.substring(2, 3);
                        boolean isAnim = variant.equals("A");
                        boolean isNumber = variant.equals("N");
                        boolean isJapanese = variant.equals("J");
                        if (isAnim || isNumber || isJapanese) {
                            value = splitArgs(line.substring(3));
                        } else {
                            value = splitArgs(line.substring(2));
                        }
                        int imageId = Integer.parseInt(value[0]);
                        int x = Integer.parseInt(value[1]);
                        int y = Integer.parseInt(value[2]);
                        int width = Integer.parseInt(value[3]);
                        int height = Integer.parseInt(value[4]);
                        int drawLevel = Integer.parseInt(value[5]);
                        int width_row = Integer.parseInt(value[6]);
                        int height_row = Integer.parseInt(value[7]);
                        boolean isNotAnimation = value[8].equals("1");
                        int loop_start = 0;
                        int loop_end = 0;
                        if (value.length > 9)
                        {
                            loop_start = Integer.parseInt(value[9]);
                            loop_end = Integer.parseInt(value[10]);
                            nextIdx = 9;
                        }
                        else
                        {
                            nextIdx = 11;
                        }
                        String args = imageId + "," + x + "," + y + "," + width + "," + height + "," + drawLevel + "," + width_row + "," + height_row + "," + isNotAnimation + "," + loop_start + "," + loop_end;
                        if (isAnim) {
                            mainHandler.post(new DynamicInsertAnimTask(this, imageId, x, y, width, height, drawLevel, width_row, height_row, isNotAnimation, loop_start, loop_end));
                        } else if (isNumber) {
                            mainHandler.post(new DynamicInsertNumberTask(this, imageId, x, y, width, height, drawLevel, width_row, height_row, isNotAnimation, loop_start, loop_end));
                        } else if (isJapanese) {
                            mainHandler.post(new DynamicInsertJapaneseTask(this, imageId, x, y, width, height, drawLevel, width_row, height_row, isNotAnimation, loop_start, loop_end));
                        } else {
                            mainHandler.post(new DynamicInsertTask(this, imageId, x, y, width, height, drawLevel, width_row, height_row, isNotAnimation, loop_start, loop_end));
                        }
                        break;
                    }
                    // DMC clears all messages. DM takes number, x, y, width, height and type,
                    // followed by the message text.
                    if (line.substring(1, 2).equals("M"))
                    {
                        if (line.substring(2, 3).equals("C"))
                        {
                            messagesShown.clear();
                            try {
                                value = splitArgs(line.substring(3));
                                nextIdx = 0;
                            } catch (Exception e) {
                            }
                            break;
                        }
                        // String.split drops a trailing empty part, so a final comma is added back
                        // to the text.
                        boolean endsWithComma = line.charAt(line.length() - 1) == ',';
                        value = splitArgs(line.substring(2));
                        int messageNo = Integer.parseInt(value[0]);
                        int posX = Integer.parseInt(value[1]);
                        int posY = Integer.parseInt(value[2]);
                        int width = Integer.parseInt(value[3]);
                        int height = Integer.parseInt(value[4]);
                        int type = Integer.parseInt(value[5]);

                        // the message text is taken from the raw row because it may contain commas
                        String[] resultArgs = new String[value.length - 6];
                        System.arraycopy(line.split(","), 6, resultArgs, 0, value.length - 6);
                        String argsString = joinWith(resultArgs, ",");

                        String message = new StringBuilder(String.valueOf(argsString)).append(endsWithComma ? "," : "").toString();

                        drawMessage(messageNo, posX, posY, width, height, type, message);
                        nextIdx = 7;
                        break;
                    }
                    // DN and DNC only parse their arguments here and then hand on the rest of the
                    // row.
                    if (line.substring(1, 2).equals("N"))
                    {
                        if (line.substring(2, 3).equals("C"))
                        {
                            value = splitArgs(line.substring(3));
                            value[0].equals("0");
                            nextIdx = 1;
                            break;
                        }
                        value = splitArgs(line.substring(2));
                        Integer.parseInt(value[0]);
                        Integer.parseInt(value[1]);
                        Integer.parseInt(value[2]);
                        Integer.parseInt(value[3]);
                        Integer.parseInt(value[4]);
                        Integer.parseInt(value[5]);
                        nextIdx = 6;
                    }
                    break;
                }
                case 'E':
                    break;
                // A condition that follows an if command in the same row. It is evaluated only
                // after an if; when true it continues the row and when false it ends it, so
                // conditions chain as AND.
                case 'F':
                case 'I':
                case 'R':
                    if (forceProcess)
                    {
                        String tailAfterT = tailAfterT(line);
                        value = splitArgs(line);
                        String[] assignValue = value[0].split("=");
                        String flagName = assignValue[0];
                        String flagValue = assignValue[1];
                        if (compareFlag(flagName, flagValue))
                        {
                            nextIdx = 1;
                            if (tailAfterT != "")
                            {
                                value = appendSplit(value, tailAfterT);
                            }
                        }
                    }
                    break;
                // GC clears all sprites, areas and registered buttons.
                case 'G':
                    if (line.substring(1, 2).equals("C"))
                    {
                        areaSprites.clear();
                        clearSprites();
                        try {
                            value = splitArgs(line.substring(2));
                            nextIdx = 0;
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 'H':
                {
                    // HM stores one rectangle as the pixel string "x,y,width,height,p7,p4,p5,p6",
                    // replacing earlier ones.
                    if (line.substring(1, 2).equals("M"))
                    {
                        value = splitArgs(line.substring(2));
                        int x = Integer.parseInt(value[0]);
                        int y = Integer.parseInt(value[1]);
                        int width = Integer.parseInt(value[2]);
                        int height = Integer.parseInt(value[3]);
                        int p4 = Integer.parseInt(value[4]);
                        int p5 = Integer.parseInt(value[5]);
                        int p6 = Integer.parseInt(value[6]);
                        int p7 = Integer.parseInt(value[7]);
                        hotspotStrings.clear();
                        float upper_height = (float) ((WindowManager) getSystemService("window")).getDefaultDisplay().getWidth() / scaleBase;
                        int barTop = Math.round(barHeight * ratioH);
                        int scaledWidth = Math.round(width * upper_height);
                        int scaledHeight = Math.round(height * upper_height);
                        int scaledX = Math.round(x * upper_height);
                        int scaledY = Math.round(upper_height * y + barTop);
                        String hotS = new StringBuilder(String.valueOf(scaledX)).append(",").append(scaledY).append(",")
                                .append(scaledWidth).append(",").append(scaledHeight).append(",").append(p7).append(",")
                                .append(p4).append(",").append(p5).append(",").append(p6).toString();
                        hotspotStrings.add(hotS);
                        nextIdx = 8;
                        break;
                    }
                    // HTP posts TitleTask to the main handler.
                    if (line.substring(1, 2).equals("T") && line.substring(2, 3).equals("P"))
                    {
                        mainHandler.post(new TitleTask(this));
                    }
                    break;
                }
                case 'J':
                {
                    // J jumps. The label is cut to its letter and first run of digits, so "g005x"
                    // becomes "g005".
                    value = splitArgs(line.substring(1));
                    String logicWord1 = value[0];

                    Matcher m = Pattern.compile("[N|z|g](\\d+).*").matcher(logicWord1);
                    if (m.find()) {
                        logicWord1 = new StringBuilder(String.valueOf(logicWord1.substring(0, 1))).append(m.group(1)).toString();
                    }
                    jumpTo(logicWord1);
                    break;
                }
                // L closes a loop. In title mode it waits like '@'. Otherwise, if the scene has no
                // WL end row, the pass ends and the next one starts after the loop start row.
                case 'L':
                {
                    if (isTitleMode())
                    {
                        keyWaiting = true;
                        resumeLoop = true;
                        pendingRow = loopStartRow;
                        setFlagValue("R25", "0", 0);
                        break;
                    }
                    int current_scene_no = sceneIndexForRow(scriptRow);
                    if (loopEndRows[current_scene_no] == 0)
                    {
                        scriptRow = loopStartRow;
                        endRequested = true;
                    }
                    break;
                }
                case 'M':
                    // MC fills slotNumbers, ML and MS only parse their arguments, and plain M
                    // plays the numbered sound.
                    if (line.substring(1, 2).equals("C"))
                    {
                        value = splitArgs(line.substring(2));
                        for (int i = 0; i < value.length; i++)
                        {
                            slotNumbers[i] = Integer.parseInt(value[i].substring(1));
                        }
                        break;
                    }
                    if (line.substring(1, 2).equals("L"))
                    {
                        value = splitArgs(line.substring(2));
                        value[0].equals("0");
                        Integer.parseInt(value[1]);
                        Integer.parseInt(value[2]);
                        nextIdx = 3;
                        break;
                    }
                    if (line.substring(1, 2).equals("S"))
                    {
                        value = splitArgs(line.substring(2));
                        Integer.parseInt(value[0]);
                        nextIdx = 1;
                        break;
                    }
                    value = splitArgs(line.substring(1));
                    playMusic(Integer.parseInt(value[0]));
                    nextIdx = 1;
                    break;
                // An N head row ends the pass, so a scene's head row runs on its own.
                case 'N':
                    exitLoop = true;
                    break;
                case 'P':
                {
                    // PB draws image drawType at level drawLevel with alignment alingNo. In mode 0
                    // the image goes to the top-left of the design area below the bar, whatever
                    // drawX and drawY say. With a positionScale they are used as in
                    // drawImageTrimmed.
                    if (line.substring(1, 2).equals("B"))
                    {
                        value = splitArgs(line.substring(2));
                        int drawLevel = Integer.parseInt(value[0]);
                        int drawType = Integer.parseInt(value[1]);
                        int drawX = Integer.parseInt(value[2]);
                        int drawY = Integer.parseInt(value[3]);
                        int alingNo = Integer.parseInt(value[4]);
                        float bx;
                        float by;
                        if (positionScaleMode == layoutNone) {
                            float baseX = designWidth / scaleBase * 0;
                            bx = ratioW * baseX;
                            float baseY = designWidth / scaleBase * 0 * ratioH;
                            by = barHeight * ratioH + baseY;
                        }
                        else {
                            float baseX = drawX * positionScale * (designWidth / scaleBase);
                            bx = ratioW * baseX;
                            float baseY = drawY * positionScale * (designWidth / scaleBase) * ratioH;
                            by = barHeight * ratioH + baseY;
                        }

                        boolean isStatic;
                        int imageSlot;
                        String fileName;
                        Bitmap bitmap;
                        String currentPrefix;
                        if (imageNameOverrides.get(drawType) != null)
                        {
                            fileName = (String) imageNameOverrides.get(drawType);
                            bitmap = loadDrawable(fileName);
                            isStatic = false;
                            imageSlot = 0;
                            currentPrefix = "";
                        }
                        else
                        {
                            if (imageSpecs.get(drawType) != null) {
                                String[] specEntry = (String[]) imageSpecs.get(drawType);
                                currentPrefix = specEntry[0];
                                imageSlot = Integer.parseInt(specEntry[1]);
                                isStatic = false;
                            }
                            else if (imageSpecsAlt.get(drawType) != null) {
                                String[] specEntry = (String[]) imageSpecsAlt.get(drawType);
                                currentPrefix = specEntry[0];
                                imageSlot = Integer.parseInt(specEntry[1]);
                                isStatic = true;
                            }
                            else {
                                currentPrefix = "";
                                isStatic = false;
                                imageSlot = 0;
                            }
                            fileName = new StringBuilder(String.valueOf(currentPrefix)).append("_").append(imageSlot).toString();
                            bitmap = loadNumberedBitmap(new StringBuilder(String.valueOf(currentPrefix)).append("_").toString(),
                                    imageSlot);
                        }

                        Bitmap scaled = scaleToScreen(bitmap);
                        bitmap.recycle();
                        DrawItem drawItem = new DrawItem(this, scaled, bx, by, alingNo, drawLevel, fileName);
                        // Images from imageSpecsAlt are added as static sprites; all others
                        // replace the scene sprite at their draw level.
                        if (isStatic) {
                            staticSprites.add(drawItem);
                        }
                        else {
                            removeAreaSprites(drawLevel);
                            areaSprites.add(drawItem);
                            imagesDirty = true;
                        }
                        nextIdx = 5;
                        break;
                    }
                    if (line.substring(1, 2).equals("C"))
                    {
                        value = splitArgs(line.substring(2));
                        removeAreaSprites(Integer.parseInt(value[0]));
                        nextIdx = 1;
                        break;
                    }
                    if (line.substring(1, 2).equals("D"))
                    {
                        value = splitArgs(line.substring(2));
                        Integer.parseInt(value[0]);
                        Integer.parseInt(value[1]);
                        nextIdx = 2;
                        break;
                    }
                    if (line.substring(1, 2).equals("I"))
                    {
                        value = splitArgs(line.substring(2));
                        int iconNo = Integer.parseInt(value[0]);
                        Integer.parseInt(value[1]);
                        int p2 = Integer.parseInt(value[2]);
                        Integer.parseInt(value[3]);
                        int p4 = Integer.parseInt(value[4]);
                        int p5 = Integer.parseInt(value[5]);
                        int p6 = Integer.parseInt(value[6]);
                        int p7 = Integer.parseInt(value[7]);
                        int p8 = Integer.parseInt(value[8]);
                        Integer.parseInt(value[9]);
                        Integer.parseInt(value[10]);
                        Integer.parseInt(value[11]);
                        addItemIcons(iconNo, p2, p4, p5, p6, p7, p8);
                        nextIdx = 12;
                        for (Iterator key2 = flagValues.keySet().iterator(); key2.hasNext();)
                        {
                            String keyOne = (String) key2.next();
                            String itemStatus = (String) flagValues.get(keyOne);
                            if (keyOne.substring(0, 1).equals("I"))
                            {
                                loadItemIcon(Integer.parseInt(keyOne.substring(1)), Integer.parseInt(itemStatus));
                            }
                        }
                        break;
                    }
                    // PL gives image number imageNo the 1-based entry index of file fileNo. It
                    // works like loadImageGlobal does for PG, but writes to the scene-level
                    // imageSpecs.
                    if (line.substring(1, 2).equals("L"))
                    {
                        value = splitArgs(line.substring(2));
                        int fileNo = Integer.parseInt(value[0]);
                        int index = Integer.parseInt(value[1]);
                        int imageNo = Integer.parseInt(value[2]);

                        String prefix = "";
                        if (imagePrefixes.get(fileNo) != null) {
                            prefix = (String) imagePrefixes.get(fileNo);
                        }
                        imageSpecs.put(imageNo, new String[] { prefix, Integer.toString(index - 1) });
                        if (imageNames.get(fileNo) != null)
                        {
                            String[] names = (String[]) imageNames.get(fileNo);
                            if (names.length > index - 1)
                            {
                                String name = names[(index - 1)];
                                if (name != null) {
                                    imageNameOverrides.put(imageNo, name);
                                }
                            }
                        }
                        nextIdx = 3;
                        break;
                    }
                    if (line.substring(1, 2).equals("G"))
                    {
                        value = splitArgs(line.substring(2));
                        loadImageGlobal(Integer.parseInt(value[0]), Integer.parseInt(value[1]), Integer.parseInt(value[2]));
                        nextIdx = 3;
                        break;
                    }
                    // PSC sets positionScale. PS draws a cropped image, and an optional tenth
                    // argument selects section 1.
                    if (line.substring(1, 2).equals("S"))
                    {
                        if (line.substring(2, 3).equals("C"))
                        {
                            value = splitArgs(line.substring(3));
                            positionScale = Float.parseFloat(value[0]);
                            if (positionScale > 0.0F) {
                                positionScaleMode = 1;
                            } else {
                                positionScaleMode = 0;
                            }
                            break;
                        }
                        value = splitArgs(line.substring(2));
                        int drawLevel = Integer.parseInt(value[0]);
                        int drawType = Integer.parseInt(value[1]);
                        int drawX = Integer.parseInt(value[2]);
                        int drawY = Integer.parseInt(value[3]);
                        int uIndex = Integer.parseInt(value[4]);
                        int vIndex = Integer.parseInt(value[5]);
                        int srcWidth = Integer.parseInt(value[6]);
                        int srcHeight = Integer.parseInt(value[7]);
                        int alingNo2 = Integer.parseInt(value[8]);
                        int isItem = 0;
                        try
                        {
                            isItem = Integer.parseInt(value[9]);
                        }
                        catch (Exception e) {}
                        drawImageTrimmed(drawLevel, drawType, drawX, drawY, uIndex, vIndex, srcWidth, srcHeight, alingNo2, isItem);
                        nextIdx = 9;
                        break;
                    }
                    // PWD stores the expected answer for a field, taking the rest of the row as
                    // its text and passing 1 as the third value in title mode. PWC hides a field's
                    // keyboard. PWN runs the next command only when the answers do not all match,
                    // and skips it otherwise.
                    if (line.substring(1, 2).equals("W"))
                    {
                        if (line.substring(2, 3).equals("D"))
                        {
                            // substring(4) skips the comma that follows the three command letters.
                            value = splitArgs(line.substring(4));
                            int answerId = Integer.parseInt(value[0]);
                            String answer = joinFrom(value, 1);
                            int numberFlag = 0;
                            if (isTitleMode()) {
                                numberFlag = 1;
                            }
                            answerStore.put(answerId, answer, numberFlag);
                            nextIdx = value.length;
                            break;
                        }
                        if (line.substring(2, 3).equals("C"))
                        {
                            value = splitArgs(line.substring(4));
                            postHideKeyboard(Integer.parseInt(value[0]));
                            nextIdx = 1;
                            break;
                        }
                        if (line.substring(2, 3).equals("N"))
                        {
                            value = splitArgs(line.substring(4));
                            if (checkInputs()) {
                                nextIdx = 0;
                                break;
                            }
                            nextIdx = 1;
                        }
                    }
                    break;
                }
                // Q sets a random register value and takes two arguments.
                case 'Q':
                    value = splitArgs(line.substring(1));
                    setRandomRegister(Integer.parseInt(value[0]), Integer.parseInt(value[1]));
                    nextIdx = 2;
                    break;
                case 'S':
                {
                    // SC sets forcedScale. SS resets the whole game state and continues with the
                    // rest of the row. Plain S changes a flag: "SR1=+2" adds 2 to R1, "SF3=-1"
                    // subtracts, "SR2=*3" multiplies, and any other first character assigns.
                    String tailAfterT = tailAfterT(line);
                    if (line.substring(1, 2).equals("C"))
                    {
                        value = splitArgs(line.substring(2));
                        forcedScale = Float.parseFloat(value[0]);
                        break;
                    }
                    if (line.substring(1, 2).equals("S")) {
                        resetAll();
                        try
                        {
                            value = splitArgs(line.substring(2));
                            nextIdx = 0;
                            if (tailAfterT != "")
                            {
                                value = appendSplit(value, tailAfterT);
                            }
                        }
                        catch (Exception e) {}
                        break;
                    }
                    value = splitArgs(line.substring(1));
                    if (tailAfterT != "")
                    {
                        value = appendSplit(value, tailAfterT);
                    }
                    String[] flagArray = value[0].split("=");
                    String flagName = flagArray[0];

                    int sign;
                    switch (flagArray[1].charAt(0))
                    {
                    case '*':
                        sign = 3;
                        break;
                    case '+':
                        sign = 1;
                        break;
                    case '-':
                        sign = 2;
                        break;
                    default:
                        sign = 0;
                        break;
                    }
                    setFlagValue(flagName, sign > 0 ? flagArray[1].substring(1) : flagArray[1], sign);
                    nextIdx = 1;
                    break;
                }
                // T sets the input box text to the rest of the row.
                case 'T':
                    setInputText(line.substring(1));
                    break;
                case 'W':
                {
                    // WK14 waits for any tap, which onAreaTouch treats as a hit, and makes the
                    // next jump return here. WK20 waits through waitTitle.
                    if ((line.length() >= 2) && (line.substring(1, 2).equals("K")))
                    {
                        value = splitArgs(line.substring(2));
                        if (value[0].equals("14"))
                        {
                            keyWaiting = true;
                            endRequested = true;
                            forceHit = true;
                            waitPending = true;
                            waitRow = scriptRow;
                            break;
                        }
                        if (value[0].equals("20"))
                        {
                            waitTitle();
                        }
                        break;
                    }
                    // WL with arguments marks the scene's loop end and sets the button targets
                    // without waiting. WL on its own marks the loop start.
                    if ((line.length() >= 2) && (line.substring(1, 2).equals("L")))
                    {
                        String whileArgs = line.substring(2).trim();
                        if (whileArgs.length() > 0)
                        {
                            int current_scene_no = sceneIndexForRow(scriptRow);
                            if (current_scene_no > 0) {
                                loopEndRows[current_scene_no] = scriptRow;
                            }
                            waitScene(splitArgs(whileArgs.substring(1)));
                            keyWaiting = false;
                            break;
                        }
                        markLoopStart();
                        boolean whileFlagOne = (flagValues.get("R23") != null) && (((String) flagValues.get("R23")).equals("1"));
                        // In title mode, unless R23 is 1, R25 is set to 10.
                        if (isTitleMode() && !whileFlagOne)
                        {
                            setFlagValue("R25", "10", 0);
                        }
                        break;
                    }
                    // WT waits a number of ticks.
                    if ((line.length() >= 2) && (line.substring(1, 2).equals("T")))
                    {
                        value = splitArgs(line.substring(2));
                        scheduleWait(Integer.parseInt(value[0]));
                        nextIdx = 1;
                        break;
                    }
                    // Plain W waits for a tap, with button targets taken from its arguments.
                    value = splitArgs(line.substring(1));
                    waitScene(value);
                    break;
                }
                // A tag head row ends the pass, just like an N row.
                case 'g':
                    exitLoop = true;
                    break;
                case 'i':
                {
                    String tailAfterT = tailAfterT(line);
                    if (line.substring(1, 2).equals("f"))
                    {
                        if (line.substring(2, 3).equals("n"))
                        {
                            value = splitArgs(line.substring(3));
                            String[] assignValue = value[0].split("=");
                            String flagName = assignValue[0];
                            String flagValue = assignValue[1];

                            if ((flagName.equals("R1")) && (flagValues.get(flagName) == null)) {
                                flagValues.put(flagName, Integer.toString(-1));
                            }
                            if ((flagName.equals("R4")) && (flagValues.get(flagName) == null)) {
                                flagValues.put(flagName, Integer.toString(-1));
                            }
                            if (flagValues.get(flagName) == null) {
                                flagValues.put(flagName, Integer.toString(0));
                            }
                            String flagStr = (String) flagValues.get(flagName);
                            boolean isTrue;
                            if (!flagStr.equals(flagValue))
                            {
                                isTrue = true;
                            }
                            else
                            {
                                isTrue = false;
                            }
                            if (isTrue)
                            {
                                nextIdx = 1;
                                if (tailAfterT != "")
                                {
                                    value = appendSplit(value, tailAfterT);
                                }
                            }
                            forceProcess = true;
                            break;
                        }
                        value = splitArgs(line.substring(2));
                        String[] assignValue = value[0].split("=");
                        if (compareFlag(assignValue[0], assignValue[1]))
                        {
                            nextIdx = 1;
                            if (tailAfterT != "")
                            {
                                value = appendSplit(value, tailAfterT);
                            }
                        }
                        forceProcess = true;
                    }
                    break;
                }
                case 'z':
                    break;
                default:
                    break;
                }
                // The arguments not yet used become the next command; null ends the row.
                line = joinFrom(value, nextIdx);
            } while (line != null);
        }
    }

    /**
     * Handles a finger lift while the script waits for a tap, and resumes the script from whatever
     * was hit. Returns true only when a tap during a wait hits nothing; every other tap returns
     * false.
     */
    public final boolean onAreaTouch(MotionEvent me)
    {
        boolean hasFlag;
        if (me.getAction() == MotionEvent.ACTION_UP)
        {
            float touchX = me.getX();
            // The status bar height is taken off the raw y, to match the stored rectangles, which
            // do not include it.
            float touchY = me.getY() - statusBarHeight;

            float scaleW = ratioW;
            float scaleH = ratioH;

            HashMap areaRectsAll = new HashMap();
            if ((keyWaiting) && (!hotspotDisabled) && (!optionOpen) && (!timedWait))
            {
                int bgmNo = Integer.parseInt(flagValues.get("R39") == null ? "0" : (String) flagValues.get("R39"));

                String kastr;
                if (flagValues.get("R23") == null) {
                    kastr = "0";
                } else {
                    kastr = (String) flagValues.get("R23");
                }
                boolean isTitleMode = isTitleMode();

                ArrayList keys = new ArrayList();
                ArrayList keysOne = new ArrayList();
                ArrayList keysTwo = new ArrayList();
                ArrayList keysThree = new ArrayList();

                // All rectangles go into one lookup map. An area and a button with the same number
                // would share one entry, and the button would win.
                areaRectsAll.putAll(areaRects);
                areaRectsAll.putAll(registerRects);

                // Scene areas, apart from the left, right, back and close slot numbers, are tried
                // after the buttons, in number order.
                for (Iterator iterator = areaRects.keySet().iterator(); iterator.hasNext();)
                {
                    String key = (String) iterator.next();
                    if (Integer.parseInt(key) != closeSlot)
                    {
                        if ((Integer.parseInt(key) == closeSlot) && (Integer.parseInt(key) >= itemPopupMin) && (Integer.parseInt(key) <= itemPopupMax))
                        {
                            keysTwo.add(Integer.valueOf(Integer.parseInt(key)));
                        }
                        else if ((Integer.parseInt(key) != leftSlot) && (Integer.parseInt(key) != rightSlot) && (Integer.parseInt(key) != backSlot))
                        {
                            keysThree.add(Integer.valueOf(Integer.parseInt(key)));
                        }
                    }
                }
                Collections.sort(keysTwo);
                Collections.sort(keysThree);

                // Buttons and item hotspots are tried first, in number order. The close button
                // counts only in title mode. The left, right and back buttons count only while
                // their labels were set at the last prepareButtons and R39 is not 1.
                for (Iterator iterator = registerRects.keySet().iterator(); iterator.hasNext();)
                {
                    String key = (String) iterator.next();
                    if ((Integer.parseInt(key) == closeSlot && !isTitleMode)
                            || (Integer.parseInt(key) == backSlot && (backSceneNull || bgmNo == 1))
                            || (Integer.parseInt(key) == leftSlot && (leftSceneNull || bgmNo == 1))
                            || (Integer.parseInt(key) == rightSlot && (rightSceneNull || bgmNo == 1))) {
                        continue;
                    }
                    keysOne.add(Integer.valueOf(Integer.parseInt(key)));
                }
                Collections.sort(keysOne);
                keys.addAll(keysOne);
                keys.addAll(keysTwo);
                keys.addAll(keysThree);

                Iterator iterator = keys.iterator();
                int rectRow = 0;
                int row = 0;
                String hotLabel = "0";
                int minValue;
                boolean isBreak;
                // The first rectangle that contains the tap wins.
                while (true)
                {
                    if (!iterator.hasNext()) {
                        minValue = 0;
                        isBreak = false;
                        break;
                    }
                    String key = ((Integer) iterator.next()).toString();
                    String[] rectValues = (String[]) areaRectsAll.get(key);
                    float x = Float.parseFloat(rectValues[0]);
                    float y = Float.parseFloat(rectValues[2]);
                    float width = Float.parseFloat(rectValues[1]);
                    float height = Float.parseFloat(rectValues[3]);
                    if (rectValues[4] == null) {
                        hotLabel = "0";
                    } else {
                        hotLabel = rectValues[4];
                    }
                    rectRow = Integer.parseInt(rectValues[5]);

                    int keyNo = Integer.parseInt(key);
                    // For scene areas the row recorded with the rectangle is used; for buttons,
                    // items and popup areas the row before the current one is used.
                    if (keyNo != leftSlot && keyNo != rightSlot && keyNo != backSlot && keyNo != closeSlot && (keyNo < itemHotspotMin || keyNo > itemHotspotMax)
                            && keyNo != aboutSlot && (keyNo < itemPopupMin || keyNo > itemPopupMax)) {
                        row = Integer.parseInt(rectValues[5]);
                    } else {
                        row = scriptRow - 1;
                    }
                    float x2 = x + width;
                    float y2 = y + height;
                    // In title mode only popup areas 18 to 25, the close button, item hotspots and
                    // the about button respond, and a hit counts only when R23 is 0 or less.
                    if (isTitleMode)
                    {
                        if ((touchX >= x) && (touchX <= x2) && (touchY >= y) && (touchY <= y2) && (((keyNo >= itemPopupMin) && (keyNo <= itemPopupMax)) || (keyNo == closeSlot) || ((keyNo >= itemHotspotMin) && (keyNo <= itemHotspotMax)) || (keyNo == aboutSlot)))
                        {
                            // While text is being entered, a tap whose input length differs from
                            // the last one is otherwise ignored. It only records the new length,
                            // or clears the box if the text got shorter.
                            if (inputBox.getCurrentText() != null)
                            {
                                int len = inputBox.getCurrentText().length();
                                if (inputLength != len)
                                {
                                    if (inputLength > len)
                                    {
                                        setInputText("");
                                        return false;
                                    }
                                    inputLength = len;
                                    return false;
                                }
                                setInputText("");
                            }
                            minValue = keyNo;
                            isBreak = Integer.parseInt(kastr) <= 0;
                            break;
                        }
                    }
                    else if ((touchX >= x) && (touchX <= x2) && (touchY >= y) && (touchY <= y2))
                    {
                        minValue = keyNo;
                        isBreak = true;
                        break;
                    }
                }
                // After WK14 any tap counts, and it carries no label.
                if (forceHit)
                {
                    isBreak = true;
                    hotLabel = "0";
                }
                if (isBreak)
                {
                    if ((inputBox.getCurrentText() != null) && (hotLabel.charAt(0) != 'L') && (hotLabel.charAt(0) != 'R') && (hotLabel.charAt(0) != 'B')) {
                        int len = inputBox.getCurrentText().length();
                        if (inputLength != len)
                        {
                            if (inputLength > len)
                            {
                                setInputText("");
                                return false;
                            }
                            inputLength = len;
                            return false;
                        }
                        setInputText("");
                    }
                    forceHit = false;
                    // A labelled rectangle passes its label to jumpToLabel with a leading 'J'
                    // removed, so "JN012" jumps to scene 12. Buttons, items and the close, option
                    // and save slots make the tap's row the return row.
                    if (!hotLabel.equals("0"))
                    {
                        switch (hotLabel.charAt(0))
                        {
                            case 'J':
                                hotLabel = hotLabel.substring(1);
                                break;
                            default:
                                break;
                        }
                        jumpToLabel(hotLabel, row,
                                minValue >= itemHotspotMin && minValue <= itemHotspotMax || minValue == aboutSlot || minValue == leftSlot || minValue == rightSlot
                                || minValue == backSlot || minValue == closeSlot || minValue == optionSlot || minValue == saveSlot);
                    }
                    else if ((minValue >= itemHotspotMin) && (minValue <= itemHotspotMax))
                    {
                        // An unlabelled item hotspot selects the item when its stage is 1 to 9,
                        // storing the item number plus 1 in R3, so item 0 gives R3 = 1.
                        int itemNo_tmp = minValue - itemHotspotMin;
                        String itemFlag;
                        if ((String) flagValues.get("I" + itemNo_tmp) == null) {
                            itemFlag = "0";
                        } else {
                            itemFlag = (String) flagValues.get("I" + itemNo_tmp);
                        }
                        if ((Integer.parseInt(itemFlag) > 0) && (Integer.parseInt(itemFlag) < 10)) {
                            setFlagValue("R3", Integer.toString(itemNo_tmp + 1), 0);
                        }
                    }
                    else if ((minValue >= itemPopupMin) && (minValue <= itemPopupMax))
                    {
                        // A popup area resumes in the tag block that defined it, with R1 set to
                        // the area number. For g149, execution goes back to pendingRow instead of
                        // jumping. Areas outside any tag block keep the wait going.
                        int itemGroupNo = groupForRow(rectRow);
                        if (itemGroupNo > 0)
                        {
                            setFlagValue("R1", Integer.toString(minValue), 0);
                            String itemGroup = "g" + itemGroupNo;
                            if (itemGroup.equalsIgnoreCase("g149"))
                            {
                                scriptRow = pendingRow;
                                exitLoop = true;
                                resumeLoop = false;
                                pendingRow = 0;
                            }
                            else
                            {
                                jumpToLabel(itemGroup, row, true);
                            }
                            keyWaiting = false;
                        }
                        else
                        {
                            keyWaiting = true;
                        }
                    }
                    else
                    {
                        // Other plain areas set R1 to the area number and resume the scene that
                        // defined them. If the scene has a WL end row, scriptRow becomes loop_end
                        // - 1 so stepHero runs that row next; otherwise the scene restarts through
                        // an N label. In scene 0 the wait just ends.
                        if ((((minValue >= 0) && (minValue < itemPopupMin)) || ((minValue > itemPopupMax) && (minValue < itemHotspotMin))) && (minValue != closeSlot))
                        {
                            int scene_no = sceneIndexForRow(rectRow);
                            if (loopEndRows[scene_no] > 0)
                            {
                                int loop_end = loopEndRows[scene_no];
                                setFlagValue("R1", Integer.toString(minValue), 0);
                                scriptRow = loop_end - 1;
                            }
                            else
                            {
                                if (scene_no <= 0)
                                {
                                    keyWaiting = false;
                                    return false;
                                }
                                setFlagValue("R1", Integer.toString(minValue), 0);
                                jumpToLabel("N" + scene_no, row, false);
                            }
                        }
                        keyWaiting = false;
                    }
                    return false;
                }
                // No hit: in title mode with a popup shown and R23 above 0, the popup is closed.
                // Otherwise the input length is tracked, and the box is cleared when the text did
                // not grow.
                if ((isTitleMode) && (popUpShown))
                {
                    if (Integer.parseInt(kastr) > 0) {
                        jumpToLabel("C", scriptRow - 1, true);
                    }
                }
                else if (inputBox.getCurrentText() != null)
                {
                    int len = inputBox.getCurrentText().length();
                    if (inputLength >= len)
                    {
                        setInputText("");
                    }
                    else
                    {
                        inputLength = len;
                    }
                }
                return true;
            }
            hasFlag = false;
        }
        else
        {
            hasFlag = false;
        }
        return hasFlag;
    }

    /**
     * Adds the close button once, with its right edge at design x 218 and its top at y 17 in
     * 240-wide units. With ratio 2.25 its right edge is at 981 px and its top at 346 px. It
     * registers slot 104 with label "C".
     */
    public final void drawCloseButton()
    {
        if (!hasSprite("comm_0"))
        {
            String fileName = "comm_0";
            int resourceId = getResources().getIdentifier(fileName, "drawable", getPackageName());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = android.a.a.a.a(this);
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

            int width = Math.round(bitmap.getWidth() * ratioW);
            int height = Math.round(bitmap.getHeight() * ratioH);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            int offsetX = (int) (designWidth / scaleBase * 218 * ratioW) - width;
            int offsetY = (int) (designWidth / scaleBase * 17 * ratioH + ratioH * barHeight);

            DrawItem drawItem = new DrawItem(this, scaled, offsetX, offsetY, 1, 104, fileName);
            staticSprites.add(drawItem);
            registerRect(closeSlot, offsetX, offsetY, width, height, "C");
        }
    }

    /**
     * Marks the ad as shown and loads it with the shared request.
     */
    public final void loadAd()
    {
        adShown = true;
        adView.loadAd(adRequest);
    }

    /**
     * Saves the game in progress before resetting, then starts at scene 0. At launch nothing is
     * running yet, and the empty flags would overwrite the saved game.
     */
    public final void startNewGame()
    {
        leftScene = null;
        rightScene = null;
        backScene = null;
        // A wait left pending by the old game would swallow the jump to scene 0.
        waitPending = false;
        // Any wait that the old game left pending is already cleared above, so the jump below
        // cannot be dropped.
        if (running && isNewGame(getApplicationContext())) {
            saveGame();
        }
        // Flags, persistent sprites and answers are cleared before the jump, so scene 0 starts
        // from an empty state.
        resetAll();
        mainHandler.post(new StartTask(this));
        hotspotDisabled = false;
        optionOpen = false;
        // N000 is scene 0. jumpTo puts back a saved R24 there and clears the scene layers.
        jumpTo("N000");
    }

    /**
     * Reads the script asset "dg" or "dg_<locale>" and indexes it. Rows end only at CR LF (bytes
     * 13 and 10); blank lines and leading tabs are skipped and get no row number, and a row
     * starting with 'E' (69) ends the script. Rows starting with 'N' (78) record their scene
     * number, and rows starting with 'g' (103) their tag number. It must run before any row is
     * read or jumped to.
     */
    public final void loadScript()
    {
        String dg = new StringBuilder(String.valueOf("dg")).append(locale.length() > 0 ? "_" + locale : "").toString();
        scriptBytes = AssetReader.read(getApplicationContext(), dg);
        int scriptLength = scriptBytes.length;
        // skip a UTF-8 byte order mark
        int scriptIndex = (scriptBytes[0] & 0xFF) == 239 && (scriptBytes[1] & 0xFF) == 187 && (scriptBytes[2] & 0xFF) == 191 ? 3 : 0;

        boolean isGotoRow = false;
        boolean isRowStart = true;
        int rowNo = 0;
        boolean isTagRow = false;
        while (scriptIndex < scriptLength)
        {
            if (isRowStart)
            {
                if (scriptBytes[scriptIndex] == 13 && scriptBytes[scriptIndex + 1] == 10)
                {
                    scriptIndex += 2;
                    continue;
                }
                // A tab at the start of a row falls through to the increment below with isRowStart
                // still set, so leading tabs are skipped.
                if (scriptBytes[scriptIndex] != 9)
                {
                    if (scriptBytes[scriptIndex] != 69)
                    {
                        rowOffsets[rowNo][0] = scriptIndex;
                        if (scriptBytes[scriptIndex] == 78)
                        {
                            isGotoRow = true;
                        }
                        else if (scriptBytes[scriptIndex] == 103)
                        {
                            isTagRow = true;
                        }
                        isRowStart = false;
                        continue;
                    }
                    break;
                }
            }
            else if ((scriptBytes[scriptIndex] == 13) && (scriptBytes[(scriptIndex + 1)] == 10))
            {
                rowOffsets[rowNo][1] = (scriptIndex - rowOffsets[rowNo][0]);

                if (isGotoRow)
                {
                    // Scene number from up to three characters after 'N': "N012" gives 12, stored
                    // as sceneRows[12] = this row.
                    String logicWord = readScript(rowOffsets[rowNo][0] + 1, rowOffsets[rowNo][1] - 1);
                    int iValue = Integer.parseInt(logicWord.substring(0, logicWord.length() < 3 ? logicWord.length() : 3));
                    sceneRows[iValue] = rowNo;
                    isGotoRow = false;
                }
                else if (isTagRow)
                {
                    // Tag number from the leading digits of up to three characters after 'g':
                    // "g5a" gives 5.
                    String logicWord = readScript(rowOffsets[rowNo][0] + 1, rowOffsets[rowNo][1] - 1);
                    String tagWord = logicWord.substring(0, logicWord.length() < 3 ? logicWord.length() : 3);
                    Matcher m = Pattern.compile("^(\\d+).*").matcher(tagWord);
                    if (m.find()) {
                        tagWord = m.group(1);
                    }
                    int iValue = Integer.parseInt(tagWord);
                    tagRows[iValue] = rowNo;
                    isTagRow = false;
                }
                rowNo++;
                scriptIndex += 2;
                isRowStart = true;
                continue;
            }
            scriptIndex++;
        }
        // A last row with no closing CR LF still gets its length.
        if (!isRowStart) {
            rowOffsets[rowNo][1] = (scriptIndex - rowOffsets[rowNo][0]);
        }
        // Sorted copies for the range lookups in sceneIndexForRow and groupForRow.
        sortedStartRows = (int[]) tagRows.clone();
        Arrays.sort(sortedStartRows);
        sceneStartRows = (int[]) sceneRows.clone();
        Arrays.sort(sceneStartRows);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ArrayList localeNames = localeList();
        String deviceLocale = Locale.getDefault().toString();
        // Picks the first script language whose code matches the first three characters of the
        // device locale, so "en_US" matches "en" through "en_".
        for (Iterator i = localeNames.iterator(); i.hasNext();)
        {
            String localeStr = (String) i.next();
            try
            {
                if ((deviceLocale.length() > 3) &&
                        (deviceLocale.substring(0, 3).compareTo(localeStr + "_") == 0))
                {
                    locale = localeStr;
                    break;
                }
            }
            catch (StringIndexOutOfBoundsException e) {}catch (IllegalArgumentException e) {}
        }

        // Must be set before any preference access, because every save and load goes through this
        // name.
        prefsName = getPackageName();
        setVolumeControlStream(streamType);
        SoundPlayer2.createPool();
        SoundPlayer2.load(getApplicationContext());
        SoundPlayer2.updateVolume();

        clearSprites();
        resetLayers();
        density = getResources().getDisplayMetrics().density;

        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();

        int sw = display.getWidth();
        int sh = display.getHeight();
        // One ratio for both axes, taken from the width: 1080 px gives 2.25, and the 480x360
        // design area becomes 1080x810 pixels.
        ratioW = (float) sw / designWidth;
        ratioH = ratioW;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService("window");
        wm.getDefaultDisplay().getMetrics(dm);
        int dpi = dm.densityDpi;
        // First guess of status bar height and font size by density bucket. onWindowFocusChanged
        // later replaces the status bar height with a measured value.
        switch (dpi)
        {
            case 120:
                statusBarHeight = 19;
                fontSize = 12;
                break;
            case 160:
                statusBarHeight = 25;
                fontSize = 16;
                break;
            case 240:
                statusBarHeight = 38;
                fontSize = 24;
                break;
            case 320:
                statusBarHeight = 50;
                fontSize = 32;
                break;
            default:
                statusBarHeight = 25;
                fontSize = 16;
                break;
        }
        // One device model, as matched by DeviceUtil, gets fixed values instead.
        fontSize = DeviceUtil.isModel("Kindle Fire") ? 32 : fontSize;
        statusBarHeight = DeviceUtil.isModel("Kindle Fire") ? 40 : statusBarHeight;

        // The root layout stacks the game view, a transparent touch layer with id 222 that holds
        // the text fields, a vertical layout with id 223, and the ad view.
        rootLayout = new FrameLayout(getApplicationContext());

        rootLayout.setId(111);

        gameView = new GameView(this, getApplicationContext());

        FrameLayout touchLayout = new FrameLayout(getApplicationContext());
        touchLayout.setId(222);
        touchLayout.setBackgroundColor(Color.argb(0, 255, 0, 0));

        rootLayout.addView(gameView);
        rootLayout.addView(touchLayout);

        setContentView(rootLayout);
        setRequestedOrientation(1);

        LinearLayout overlayLayout = new LinearLayout(getApplicationContext());

        overlayLayout.setOrientation(1);
        overlayLayout.setId(223);
        rootLayout.addView(overlayLayout);

        AdSize adSize;
        // The model matched above gets a larger ad size and other devices the standard banner;
        // adSize's height later sets adHeight.
        if (DeviceUtil.isModel("Kindle Fire"))
        {
            adSize = new AdSize(600, 90);
            adView = new AdView(this, adSize, adUnitId);
        }
        else
        {
            adSize = new AdSize(320, 50);
            adView = new AdView(this, AdSize.BANNER, adUnitId);
        }
        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
        adRequest.addTestDevice("TEST_DEVICE_ID");

        // On screens at least optionMinHeight pixels tall, the ad goes below the design area: one
        // status bar, bar, design area, three font heights and one option button height down. On a
        // 1080x1920 screen at 320 dpi that is 50 + 270 + 810 + 96 = 1226 plus the button height,
        // and optionTop becomes 1226, where jumpTo puts the option and save buttons.
        if (sh >= optionMinHeight)
        {
            int resourceId = getResources().getIdentifier("btn_option_01", "drawable", getPackageName());
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

            int offsetY = Math.round(statusBarHeight + Math.round(barHeight * ratioH) + Math.round(designHeight * ratioH)
                    + Math.round(fontSize * 3) + bitmap.getHeight());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            optionTop = offsetY - bitmap.getHeight();
            params.gravity = 49;
            params.setMargins(0, offsetY, 0, 0);

            adView.setLayoutParams(params);
        }
        else
        {
            // Shorter screens put the ad at the bottom and leave optionTop at 0, so the buttons
            // are placed relative to the ad view's top later.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            params.gravity = 81;
            params.setMargins(0, 0, 0, 0);

            adView.setLayoutParams(params);
            optionTop = 0;
        }
        rootLayout.addView(adView);
        adHeight = Math.round(adSize.getHeight() * density);

        // The gesture detector and the touch handler each get their own TouchHandler; onTouchEvent
        // passes events to the detector that touchHandler holds.
        gestureDetector = new GestureDetector(getApplicationContext(), new TouchHandler(this));

        touchHandler = new TouchHandler(this, getApplicationContext(), gestureDetector);

        isPartnerBuild = getPackageName().indexOf("com.example.partner") != -1;
        Window window = getWindow();
        Application app = getApplication();
        // Partner builds, recognized from the package name just above, send sound to
        // streamTypeAlt.
        if (isPartnerBuild) {
            SoundPlayer.setStreamType(app, streamTypeAlt);
        }
        mainHandler.post(new InitTask(this, app, window));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // adHeight is set in onCreate only after the ad view exists, so a positive value means
        // there is an ad to destroy.
        if (adHeight > 0) {
            adView.destroy();
        }

        Thread.interrupted();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves when the app goes to the background, unless the script sits in scene 0 or 50
        // outside any tag block, or isNewGame is false. The option panel is closed as well.
        int scene_no = sceneIndexForRow(scriptRow);
        int itemGroupNo = groupForRow(scriptRow);

        boolean is_auto = isNewGame(getApplicationContext());
        if (((itemGroupNo == 0) && ((scene_no == 0) || (scene_no == 50))) || (!is_auto)) {
        } else {
            saveGame();
        }
        if (optionView != null) {
            optionView.close();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch on the activity goes to the gesture detector held by touchHandler.
        return touchHandler.getDetector().onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Replaces the density-based status bar guess with the top of the visible display frame
        // whenever window focus changes.
        Rect localRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        statusBarHeight = localRect.top;
    }
}
