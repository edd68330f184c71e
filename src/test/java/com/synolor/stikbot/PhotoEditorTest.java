/*
 * Robolectric tests that drive the photo editor against a real MovieDatabase and real files on the
 * emulated external storage. Each test starts from the fixture made by takePhoto, may add
 * chroma-key, sticker or text rows, and calls open(). It then acts through clicks, synthetic touch
 * events, the child screens it starts and activity results. It checks the canvas's sticker list,
 * the pixels the canvas draws, the image view and the stored rows. The helpers share controller
 * and editor, so open() must come before finger, drawn, next or backToEditor, and the main looper
 * is idled after each step so posted work has run before anything is asserted.
 */
package com.synolor.stikbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synolor.stikbot.model.ChromaKeyConfig;
import com.synolor.stikbot.model.PhotoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The photo editor's jobs, from the gallery's Edit on a photo stored as the camera's photo mode stores it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class PhotoEditorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MovieDatabase db = new MovieDatabase(app);
    /**
     * Id of the movie row made in takePhoto; every intent extra and database call in the tests
     * keys on it.
     */
    private int movieId;
    private File photo;
    /**
     * Replaced by each open(); backToEditor pauses and resumes whichever controller was built
     * last.
     */
    private ActivityController<PhotoEditorActivity> controller;
    private PhotoEditorActivity editor;

    /** The camera's photo "Use": a 16:9 jpg and its thumbnail under stikbot/, a movie row, its image row, its photo_info. */
    @Before
    public void takePhoto() throws Exception {
        TestDevice.reset();
        File dir = new File(Environment.getExternalStorageDirectory(), "stikbot");
        dir.mkdirs();
        photo = new File(dir, "20240101_120000.jpg");
        // The photo is red on the right and green on columns 0 to 159, so (20, 90) is green and
        // (300, 90) red; the key and rotate tests rely on these two points.
        Bitmap picture = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Canvas left = new Canvas(picture);
        left.clipRect(0, 0, 160, 180);
        left.drawColor(Color.GREEN);
        write(picture, photo);
        // 267 by 150 keeps 16:9 at height 150 (320 * 150 / 180 = 266.7, rounded up).
        write(Bitmap.createScaledBitmap(picture, 267, 150, true), thumb());
        // The cast gives the int that the intents carry as movie_id and that next() compares
        // against.
        movieId = (int) db.insertMovieFile(app.getString(R.string.image_title) + "0042");
        db.insertImage(photo.getAbsolutePath(), 0, movieId);
        // Zero arguments here; the opening test deletes this row and inserts one with 180 so the
        // photo opens turned.
        db.insertPhotoInfo(movieId, 0, 0);
    }

    private File thumb() {
        // String.replace acts on every occurrence, so a directory name containing ".jpg" would be
        // changed as well as the file name.
        return new File(photo.getPath().replace(".jpg", "_thumb.jpg"));
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100 keeps the jpg error small enough for near()'s tolerance of 8 per channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    /** The intent MovieManagerSelected's Edit sends for a photo. */
    private void open() {
        Intent edit = new Intent(app, PhotoEditorActivity.class);
        edit.putExtra("movie_id", movieId);
        controller = Robolectric.buildActivity(PhotoEditorActivity.class, edit).setup();
        editor = controller.get();
        // Runs whatever setup() posted to the main looper, so views and the sticker list are
        // filled before the test reads them.
        idle();
    }

    private static void idle() {
        // Robolectric's main looper does not run posted work on its own; this drains it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the control that shows this word (the screens' buttons carry it as their description). */
    private static void tap(Activity screen, String word) {
        ArrayList<View> found = new ArrayList<>();
        // The match is a case-insensitive substring of the content description, and the first view
        // in tree order wins, so the word must be specific enough to reach the intended button; if
        // nothing matches, get(0) throws and the test fails.
        screen.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }

    /** Follows the editor to the screen it started, as the user does. */
    private <T extends Activity> T next(Class<T> screen) {
        // This removes the intent from Robolectric's queue, so each started screen can be followed
        // once, in the order it was started.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(movieId, intent.getIntExtra("movie_id", 0));
        // Built from the very intent the editor sent, so the child screen gets the same extras it
        // would on a device.
        T shown = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return shown;
    }

    private void backToEditor() {
        // Leaving and returning to a child screen is modelled as a pause and a resume; the tests
        // expect the editor to show the child's writes after this.
        controller.pause().resume();
        idle();
    }

    private static MotionEvent touch(int action, float... xy) {
        return touchFrom(0, action, xy);
    }

    /** Fingers whose ids count up from firstId (1: the second finger, left down after the first lifted). */
    private static MotionEvent touchFrom(int firstId, int action, float... xy) {
        // Coordinates come in x, y pairs; an odd last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = firstId + i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Times, meta state, button state, device, edge flags, source and flags are all zero and
        // both precisions are 1; the pointer index of a POINTER_DOWN or POINTER_UP is carried in
        // the action bits the callers OR in.
        return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void finger(int action, float... xy) {
        // Coordinates are in the canvas view's own space, since the event is dispatched to the
        // view directly.
        editor.canvas.dispatchTouchEvent(touch(action, xy));
    }

    private Bitmap drawn() {
        // With native graphics the draw produces real pixels; the tests expect the canvas to be
        // 640 by 360, with its centre at (320, 180).
        Bitmap shot = Bitmap.createBitmap(editor.canvas.getWidth(), editor.canvas.getHeight(), Bitmap.Config.ARGB_8888);
        editor.canvas.draw(new Canvas(shot));
        return shot;
    }

    /** A sticker picture's colour at column x of its middle row (the placeholders are 96 px, drawn at scale 0.5). */
    private int art(String name, int x) {
        Bitmap bitmap = BitmapFactory.decodeResource(app.getResources(),
                app.getResources().getIdentifier(name, "drawable", app.getPackageName()));
        // With 96 px art drawn at 0.5, a sticker centred at x = 100 covers screen x 76 to 124;
        // screen x 77 maps to art column (77 - 76) / 0.5 = 2, and column 48 is the art's middle.
        return bitmap.getPixel(x, bitmap.getHeight() / 2);
    }

    /** Colours equal but for the jpg's rounding. */
    private static void near(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 255, actual >> shift & 255, 8);
        }
    }

    @Test
    public void opensThePhotoKeyedTurnedAndWithItsStickersAndTexts() {
        ChromaKeyConfig key = new ChromaKeyConfig();
        key.itemId = movieId;
        // getGreenscreenInfo(movieId, 2) in the save test reads the key back by this same
        // mediaType.
        key.mediaType = 2;
        key.green = 1f;
        db.insertGreenscreenInfo(key);
        db.deletePhotoInfo(movieId);
        db.insertPhotoInfo(movieId, 180, 0);
        db.insertPhotoObject(movieId, 100, 100, "img_cap");
        // The returned text row id is what insertObjectSize attaches the 200 by 90 box to.
        int text = (int) db.insertTextObject(movieId, 200, 150, "Hello", "lobster", 30, "#8CC63F");
        db.insertObjectSize(200, 90, text);
        // The expected backdrop goes through the same cropTo16by9 step and is then scaled to the
        // photo's 320 by 180.
        Bitmap backdrop = PhotoEditorActivity.cropTo16by9(BitmapFactory.decodeResource(app.getResources(), R.drawable.default_backdrop));

        open();

        ImageView image = editor.findViewById(R.id.image1);
        Bitmap keyed = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The keyed bitmap keeps the photo's own width rather than the canvas's.
        assertEquals(320, keyed.getWidth());
        near(Color.RED, keyed.getPixel(300, 90));
        // With green keyed at full strength, the green left half shows the backdrop at the same
        // point while the red half at 300 is kept.
        near(Bitmap.createScaledBitmap(backdrop, 320, 180, true).getPixel(20, 90), keyed.getPixel(20, 90));
        assertEquals(180f, image.getRotation(), 0f);
        assertEquals(2, editor.canvas.stickers.size());
        assertEquals("img_cap", editor.canvas.stickers.get(0).bitmapId);
        assertEquals("Hello", editor.canvas.stickers.get(1).text);
        // Exact equality works here because the sticker is drawn straight from resources with no
        // jpg rounding; column 48 is the cap's centre, drawn at (100, 100).
        assertEquals(art("img_cap_o", 48), drawn().getPixel(100, 100));
    }

    @Test
    public void oneFingerSelectsAndDragsTwoFingersScaleAndTurnAndTheToolsActOnTheSelectedOne() {
        db.insertPhotoObject(movieId, 100, 100, "img_cap");
        db.insertPhotoObject(movieId, 250, 150, "img_crown");
        open();
        PhotoObject cap = editor.canvas.stickers.get(0);
        PhotoObject crown = editor.canvas.stickers.get(1);
        // Before any touch the cap is drawn with its "_o" art; screen x 77 is art column 2.
        assertEquals(art("img_cap_o", 2), drawn().getPixel(77, 100));

        finger(MotionEvent.ACTION_DOWN, 100, 100);
        // A finger down on a sticker selects it, and the selected sticker is drawn with its "_h"
        // art.
        assertEquals(art("img_cap_h", 2), drawn().getPixel(77, 100));
        for (int x = 110; x <= 150; x += 10) finger(MotionEvent.ACTION_MOVE, x, 100);
        assertTrue(cap.center.getX() > 120);
        // The drag moves only x, so y must stay exactly at 100.
        assertEquals(100f, cap.center.getY(), 0f);

        float x = cap.center.getX();
        // Index 1 in the action bits marks the second finger, 40 px to the right of the first, as
        // the one going down.
        finger(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 100, x + 40, 100);
        // The spacing grows from 40 to about 82 px (72 across, 40 down), about twice as wide and
        // turned by atan(40 / 72), about 0.51 rad, so the asserts that follow leave slack.
        for (int step = 1; step <= 4; step++) finger(MotionEvent.ACTION_MOVE, x, 100, x + 40 + step * 8, step * 10 + 100);
        finger(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 100, x + 72, 140);
        finger(MotionEvent.ACTION_UP, x, 100);
        assertTrue(cap.scale > 0.5f);
        assertTrue(cap.rotation > 0.3f);

        // Front moves the selected sticker to the end of the list, which is drawn last; back moves
        // it to index 0; trash removes only the selected one.
        editor.findViewById(R.id.bring_to_front).performClick();
        assertSame(cap, editor.canvas.stickers.get(1));
        editor.findViewById(R.id.bring_to_back).performClick();
        assertSame(cap, editor.canvas.stickers.get(0));
        editor.findViewById(R.id.trash_view).performClick();
        assertEquals(1, editor.canvas.stickers.size());
        assertSame(crown, editor.canvas.stickers.get(0));
    }

    @Test
    public void theFingerLeftDownWhenTheFirstLiftsDragsTheStickerUntilItLifts() {
        db.insertPhotoObject(movieId, 100, 100, "img_cap");
        open();
        PhotoObject cap = editor.canvas.stickers.get(0);
        finger(MotionEvent.ACTION_DOWN, 90, 100);
        finger(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 100, 100, 100);
        finger(MotionEvent.ACTION_POINTER_UP, 90, 100, 100, 100);
        // Finger 1's first event is a move, so of 110 to 130 only the two later steps of 10 count
        // and the cap at 100 ends at 120.
        for (int x = 110; x <= 130; x += 10) editor.canvas.dispatchTouchEvent(touchFrom(1, MotionEvent.ACTION_MOVE, x, 100));
        editor.canvas.dispatchTouchEvent(touchFrom(1, MotionEvent.ACTION_UP, 130, 100));
        // The first move sets the finger's last point, as for one finger from the start.
        assertEquals(120f, cap.center.getX(), 0f);
        editor.findViewById(R.id.trash_view).performClick();
        // The sticker dragged by the second finger is still the selected one, so trash removes it.
        assertEquals(0, editor.canvas.stickers.size());
    }

    @Test
    public void addClipartPutsTheTappedStickerAtTheCentreAndTheEditorShowsIt() {
        open();
        tap(editor, "Add sticker");
        PhotoEditorAddClipartActivity clipart = next(PhotoEditorAddClipartActivity.class);
        GridView grid = clipart.findViewById(R.id.grid_view);
        // The grid offers 185 stickers; position 7 is the crown.
        assertEquals(185, grid.getAdapter().getCount());
        grid.performItemClick(null, 7, 0);
        assertTrue(clipart.isFinishing());

        backToEditor();
        PhotoObject crown = editor.canvas.stickers.get(0);
        assertEquals("img_crown", crown.bitmapId);
        // A new sticker lands at the canvas centre of the 640 by 360 canvas.
        assertEquals(320f, crown.center.getX(), 0f);
        assertEquals(180f, crown.center.getY(), 0f);
        assertEquals(art("img_crown_o", 48), drawn().getPixel(320, 180));
    }

    @Test
    public void addTextStoresTextFontSizeAndColourAndTheEditorDrawsIt() {
        open();
        tap(editor, "Add text");
        PhotoEditorAddTextActivity oneLetter = next(PhotoEditorAddTextActivity.class);
        ((EditText) oneLetter.findViewById(R.id.editText1)).setText("H");
        tap(oneLetter, "Accept");
        // Accepting a single letter still closes the screen, yet the editor gains no sticker.
        assertTrue(oneLetter.isFinishing());
        backToEditor();
        assertEquals(0, editor.canvas.stickers.size());

        tap(editor, "Add text");
        PhotoEditorAddTextActivity add = next(PhotoEditorAddTextActivity.class);
        ((EditText) add.findViewById(R.id.editText1)).setText("Hello");
        assertEquals("Hello", ((TextView) add.findViewById(R.id.text_preview)).getText().toString());
        ListView fonts = add.findViewById(R.id.font_list);
        // Position 2 is the font read back later as "lobster".
        fonts.performItemClick(null, 2, 0);
        // The font list keeps its room at the largest size.
        ((SeekBar) add.findViewById(R.id.sk_size)).setProgress(100);
        // Layout runs on the looper, so the list's height is measured only after idling.
        idle();
        assertTrue(fonts.getHeight() > 0);
        ((SeekBar) add.findViewById(R.id.sk_size)).setProgress(60);
        assertEquals("60", ((TextView) add.findViewById(R.id.txtView_size)).getText().toString());
        add.findViewById(R.id.btn_red).performClick();
        // Colour buttons act as one choice: selecting green clears red, and green is stored as
        // #8CC63F.
        assertTrue(add.findViewById(R.id.btn_red).isSelected());
        add.findViewById(R.id.btn_green).performClick();
        assertFalse(add.findViewById(R.id.btn_red).isSelected());
        idle();
        tap(add, "Accept");
        assertTrue(add.isFinishing());

        backToEditor();
        PhotoObject text = editor.canvas.stickers.get(0);
        assertEquals("Hello", text.text);
        assertEquals("lobster", text.fontName);
        assertEquals(60, text.fontSize);
        assertEquals(Color.parseColor("#8CC63F"), text.textPaint.getColor());
        assertEquals(60f, text.textPaint.getTextSize(), 0f);
        Paint lobster = new Paint();
        lobster.setTypeface(Typeface.createFromAsset(app.getAssets(), "fonts/Lobster.otf"));
        lobster.setTextSize(60);
        // Equal widths with a Paint built on the Lobster asset show that typeface is the one
        // applied, not only its name.
        assertEquals(lobster.measureText("Hello"), text.textPaint.measureText("Hello"), 0f);
        assertEquals(1, text.textLayout.getLineCount());
        Bitmap shot = drawn();
        // Only pixels of exactly the text colour count, since anti-aliased edges blend with the
        // backdrop; more than 100 shows the text was drawn at all.
        int green = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int px = 0; px < shot.getWidth(); px++) {
                if (shot.getPixel(px, y) == Color.parseColor("#8CC63F")) green++;
            }
        }
        assertTrue(green > 100);
    }

    /** The picker's answer: an image whose provider has these columns and rows, as a documents or cloud one may. */
    private void pickBackdrop(String[] columns, Object[]... rows) {
        final MatrixCursor answer = new MatrixCursor(columns);
        for (Object[] row : rows) answer.addRow(row);
        // Every query on the "picked" authority returns this cursor, whatever projection or
        // selection the editor asks for.
        ShadowContentResolver.registerProviderInternal("picked", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return answer; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // Request code 2 is the one the editor handles as a picked backdrop; the call is made
        // directly instead of through a started picker.
        editor.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/image/1")));
    }

    @Test
    public void aPickedBackdropWithNoFilePathLeavesTheDefaultOne() {
        ChromaKeyConfig key = new ChromaKeyConfig();
        key.itemId = movieId;
        key.mediaType = 2;
        key.green = 1f;
        db.insertGreenscreenInfo(key);
        open();
        ImageView image = editor.findViewById(R.id.image1);
        Bitmap backdrop = PhotoEditorActivity.cropTo16by9(BitmapFactory.decodeResource(app.getResources(), R.drawable.default_backdrop));
        int expected = Bitmap.createScaledBitmap(backdrop, 320, 180, true).getPixel(20, 90);

        // A _data column with no rows, then a row with only a display name: neither yields a path,
        // and the backdrop must stay the default one.
        pickBackdrop(new String[]{"_data"});
        near(expected, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(20, 90));
        pickBackdrop(new String[]{"_display_name"}, new Object[]{"beach.jpg"});
        near(expected, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(20, 90));
    }

    @Test
    public void rotateTurnsThePhotoHalfARound() {
        open();
        ImageView image = editor.findViewById(R.id.image1);
        // Without a key row the photo is shown unkeyed, so its green half is still green.
        near(Color.GREEN, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(20, 90));
        tap(editor, "Rotate");
        assertEquals(180f, image.getRotation(), 0f);
        tap(editor, "Rotate");
        assertEquals(0f, image.getRotation(), 0f);
    }

    @Test
    public void backWritesTheThumbnailAndOkStoresEverythingForTheNextOpen() {
        ChromaKeyConfig key = new ChromaKeyConfig();
        key.itemId = movieId;
        key.mediaType = 2;
        key.green = 1f;
        db.insertGreenscreenInfo(key);
        db.insertPhotoObject(movieId, 100, 100, "img_cap");
        int hello = (int) db.insertTextObject(movieId, 200, 150, "Hello", "generous", 30, "#FF2C41");
        db.insertObjectSize(220, 95, hello);
        open();
        tap(editor, "Rotate");
        PhotoObject cap = editor.canvas.stickers.get(0);
        // The cap is changed in memory only, so whatever the reopened editor shows must have come
        // from the save.
        cap.center.set(140, 120);
        cap.scale = 0.8f;
        cap.rotation = 1.2f;

        tap(editor, "Back");
        Bitmap thumbnail = BitmapFactory.decodeFile(thumb().getPath());
        assertEquals(200, thumbnail.getWidth());
        // The thumbnail scales the 640 px canvas to 200 px, so (140, 120) lands at 140 * 200 / 640
        // = 43 and 120 * 200 / 640 = 37 after integer division; the cap's centre pixel is
        // unaffected by its turn.
        near(art("img_cap_o", 48), thumbnail.getPixel(140 * 200 / 640, 120 * 200 / 640));
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.noti_saved_picture), ((TextView) saved.findViewById(R.id.text)).getText().toString());
        // The saved notice is shown while the editor stays open; only its OK button closes the
        // editor.
        assertFalse(editor.isFinishing());
        saved.findViewById(R.id.btn_ok).performClick();
        assertTrue(editor.isFinishing());

        // A fresh activity on the same movie, so every value asserted below was read back from the
        // database.
        open();
        assertEquals(180f, ((ImageView) editor.findViewById(R.id.image1)).getRotation(), 0f);
        assertEquals(1f, db.getGreenscreenInfo(movieId, 2).green, 0f);
        PhotoObject back = editor.canvas.stickers.get(0);
        assertEquals(140f, back.center.getX(), 0f);
        assertEquals(120f, back.center.getY(), 0f);
        assertEquals(0.8f, back.scale, 1e-6f);
        assertEquals(1.2f, back.rotation, 1e-6f);
        PhotoObject text = editor.canvas.stickers.get(1);
        assertEquals("Hello", text.text);
        assertEquals(220f, text.width, 0f);
    }

    @Test
    public void helpShowsAndHidesEachScreensPanel() {
        open();
        tap(editor, "Add sticker");
        // The editor starts both child screens in turn, and each intent is followed in the order
        // it was queued.
        Activity clipart = next(PhotoEditorAddClipartActivity.class);
        tap(editor, "Add text");
        Activity text = next(PhotoEditorAddTextActivity.class);
        for (Activity screen : new Activity[]{editor, clipart, text}) {
            View panel = screen.findViewById(R.id.help_panel);
            tap(screen, "Help");
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.button_help).getVisibility());
            panel.performClick();
            assertEquals(View.INVISIBLE, panel.getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.button_help).getVisibility());
        }
    }

    @Test
    public void aTouchSelectsTheTopmostStickerUnderItAndNoneAwayFromThem() {
        db.insertPhotoObject(movieId, 100, 100, "img_cap");
        db.insertPhotoObject(movieId, 130, 100, "img_crown");
        open();
        PhotoObject cap = editor.canvas.stickers.get(0);
        // The cap covers x 76 to 124 and the crown 106 to 154, so x = 115 is on both, and the
        // crown, index 1 and drawn last, is the one selected.
        finger(MotionEvent.ACTION_DOWN, 115, 100);
        finger(MotionEvent.ACTION_UP, 115, 100);
        assertEquals(1, editor.canvas.selectedIndex);
        // Back moves the crown to index 0, so the cap is now on top and the same touch picks it.
        editor.findViewById(R.id.bring_to_back).performClick();
        finger(MotionEvent.ACTION_DOWN, 115, 100);
        finger(MotionEvent.ACTION_UP, 115, 100);
        assertSame(cap, editor.canvas.stickers.get(editor.canvas.selectedIndex));

        // A touch away from every sticker clears the selection, so trash removes nothing.
        finger(MotionEvent.ACTION_DOWN, 400, 250);
        finger(MotionEvent.ACTION_UP, 400, 250);
        editor.findViewById(R.id.trash_view).performClick();
        assertEquals(2, editor.canvas.stickers.size());
    }

    @Test
    public void theDrawingOrderAndTextSizesSurviveEachSave() {
        // The text is inserted before the cap; the tap and the back button then put the cap first
        // in the drawing order.
        int hello = (int) db.insertTextObject(movieId, 200, 150, "Hello", "generous", 30, "#FF2C41");
        db.insertObjectSize(220, 95, hello);
        db.insertPhotoObject(movieId, 100, 100, "img_cap");
        open();
        finger(MotionEvent.ACTION_DOWN, 100, 100);
        finger(MotionEvent.ACTION_UP, 100, 100);
        editor.findViewById(R.id.bring_to_back).performClick();
        // Each trip to a child screen and back saves and reloads without choosing anything, and
        // must neither reorder nor resize anything.
        tap(editor, "Add sticker");
        backToEditor();
        tap(editor, "Add text");
        backToEditor();

        // Repeated saves leave exactly two rows instead of duplicating them.
        assertEquals(2, db.getPhotoObjects(movieId).size());
        assertEquals("img_cap", editor.canvas.stickers.get(0).bitmapId);
        PhotoObject text = editor.canvas.stickers.get(1);
        assertEquals(220f, text.width, 0f);
        assertEquals(95f, text.height, 0f);
    }

    @Test
    public void theTrackerFollowsEachFingerByItsIdUntilItLifts() {
        MultiTouchTracker tracker = new MultiTouchTracker(2);
        tracker.updatePointers(touch(MotionEvent.ACTION_DOWN, 10, 10));
        tracker.updatePointers(touch(MotionEvent.ACTION_MOVE, 20, 10));
        tracker.updatePointers(touch(MotionEvent.ACTION_MOVE, 30, 10));
        assertEquals(1, tracker.countActivePointers());
        // Down at 10 and moves to 20 and 30: the move vector is the last step, 10.
        assertEquals(10f, tracker.getMoveVector(0).getX(), 0f);
        tracker.updatePointers(touch(MotionEvent.ACTION_MOVE, 130, 10));
        // After the jump to 130, the start point reads 30, the point of the event before.
        assertEquals(30f, tracker.getStartPoint(0).getX(), 0f);

        tracker.updatePointers(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 10, 30, 70));
        assertEquals(2, tracker.countActivePointers());
        // The second finger goes down 60 px below the first, at (30, 70).
        assertEquals(60f, tracker.getStartVector(0, 1).getY(), 0f);
        tracker.updatePointers(touch(MotionEvent.ACTION_MOVE, 30, 10, 40, 70));
        tracker.updatePointers(touch(MotionEvent.ACTION_MOVE, 30, 10, 50, 70));
        // Each event's step: the start points hold this event's fingers, the last points the one before.
        assertEquals(20f, tracker.getStartVector(0, 1).getX(), 0f);
        assertEquals(10f, tracker.getCurrentVector(0, 1).getX(), 0f);
        tracker.updatePointers(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 10, 50, 70));
        assertEquals(1, tracker.countActivePointers());
        // Lifting index 1 leaves finger 0 down and tracked.
        assertTrue(tracker.isPointerDown(0));
        tracker.updatePointers(touch(MotionEvent.ACTION_UP, 30, 10));
        assertEquals(0, tracker.countActivePointers());
    }
}
