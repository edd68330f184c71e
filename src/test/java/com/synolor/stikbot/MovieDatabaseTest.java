/*
 * Tests MovieDatabase's tables one by one, writing rows and then reading them back on the SQLite
 * database of a fresh Robolectric application. Each test stays within one area: frame rates, frame
 * images, sticker and text objects with their sizes, clip sounds, recently used sounds, and
 * green-screen settings. The tests also fix what the lookups return when a row is missing, such as
 * id 0, a default value or an empty path, which other code relies on in place of null.
 */
package com.synolor.stikbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ChromaKeyConfig;
import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.ObjectSize;
import com.synolor.stikbot.model.PhotoObject;
import com.synolor.stikbot.model.RecentSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MovieDatabaseTest {

    private final MovieDatabase db = new MovieDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void frameRateDefaultsTo12AndTheLastRowWins() {
        // With no row for the movie, the rate is the default 12.
        assertEquals(12, db.getFrameRate(7));
        db.insertFrameRate(7, 5);
        db.insertFrameRate(7, 24);
        db.insertFrameRate(8, 3);
        // Several rows for one movie: the last inserted wins; rows of other movies do not
        // interfere.
        assertEquals(24, db.getFrameRate(7));
        db.deleteFrameRates(7);
        // Deleting a movie's rates returns it to the default and leaves movie 8's rate untouched.
        assertEquals(12, db.getFrameRate(7));
        assertEquals(3, db.getFrameRate(8));
    }

    @Test
    public void imagesKeepTheFileNameOfTheirPathAndComeInNumberOrder() {
        int movie = (int) db.insertMovieFile("Movie 0001");
        db.insertImage("/sdcard/stikbot/frame_2.jpg", 2, movie);
        db.insertImage("/sdcard/stikbot/frame_1.jpg", 1, movie);
        // Stored under the next movie id, so it must not appear in this movie's list.
        db.insertImage("plain.jpg", 3, movie + 1);

        ArrayList<ClipItem> clips = db.getImages(movie);
        assertEquals(2, clips.size());
        // The lower number comes first although it was inserted second; the name is the path's
        // last part.
        assertEquals("frame_1.jpg", clips.get(0).name);
        assertEquals("/sdcard/stikbot/frame_1.jpg", clips.get(0).path);
        assertEquals(1, clips.get(0).number);
        assertEquals(movie, clips.get(0).movieId);
        assertEquals("/sdcard/stikbot/frame_1.jpg", db.getFirstImage(movie).path);
        // A path with no folder keeps the whole string as its name.
        assertEquals("plain.jpg", db.getFirstImage(movie + 1).name);

        db.deleteImagesByMovie(movie);
        assertEquals(0, db.getImages(movie).size());
        // With no images left, the first image is an empty object whose path is an empty string.
        assertEquals("", db.getFirstImage(movie).path);
    }

    @Test
    public void stickerAndTextObjectsRoundTripWithTheirSizes() {
        // A sticker for item 3 whose centre is at x = 100; it is loaded with scale 0.5 and its
        // width taken from its bitmap.
        db.insertPhotoObject(3, 100, 50, "img_cap");
        int textId = (int) db.insertTextObject(3, 20, 30, "Hi there", "lobster", 24, "#ff0000");
        db.insertObjectSize(300, 80, textId);
        // Two sizes for the same object: the lookup must return the later one, 320 x 90.
        db.insertObjectSize(320, 90, textId);

        ArrayList<PhotoObject> objects = db.getPhotoObjects(3);
        assertEquals(2, objects.size());
        PhotoObject sticker = objects.get(0);
        assertEquals("img_cap", sticker.bitmapId);
        assertEquals(0.5f, sticker.scale, 0f);
        assertEquals(100f, sticker.center.getX(), 0f);
        assertEquals(sticker.bitmap.getWidth(), sticker.width, 0f);
        PhotoObject text = objects.get(1);
        // A text object has an empty bitmap id and keeps its text, font, size and colour.
        assertEquals("", text.bitmapId);
        assertEquals("Hi there", text.text);
        assertEquals("lobster", text.fontName);
        assertEquals(24, text.fontSize);
        assertEquals("#ff0000", text.textColorId);
        assertEquals(30f, text.center.getY(), 0f);

        ObjectSize size = db.getPhotoObjectSize(textId);
        assertEquals(320, size.width);
        assertEquals(90, size.height);
        ObjectSize missing = db.getPhotoObjectSize(999);
        assertEquals(0, missing.id);
        // A missing size comes back with id 0 and a default width of 400.
        assertEquals(400, missing.width);

        // A saved object gets a new id: its size row follows it.
        text.rotation = 1.5f;
        text.center.set(40, 60);
        // Saving inserts a new row with a new id; the old row stays, so the list for item 3 grows
        // to three.
        int newId = (int) db.insertPhotoObject(text);
        // Moves the size row to the new id, so the saved object keeps its size.
        db.updatePhotoObjectId(size.id, newId);
        assertEquals(320, db.getPhotoObjectSize(newId).width);
        assertEquals(1.5f, db.getPhotoObjects(3).get(2).rotation, 0f);

        db.deletePhotoObjects(3);
        assertEquals(0, db.getPhotoObjects(3).size());
    }

    @Test
    public void soundsAreFoundAndUpdatedByMovieAndTick() {
        AudioItem empty = new AudioItem();
        empty.label = "empty";
        empty.movieId = 4;
        empty.startTick = 2;
        db.insertSound(empty);
        // No sound row at tick 3, so the lookup returns 0.
        assertEquals(0, db.findSoundIdByStartTick(4, 3));
        int id = db.findSoundIdByStartTick(4, 2);
        assertTrue(id > 0);
        assertEquals(id, db.findSoundId(4, id));
        // Looking up a sound id under another movie returns 0.
        assertEquals(0, db.findSoundId(5, id));

        AudioItem sound = new AudioItem();
        sound.label = "Boing";
        sound.filePath = "/sdcard/stikbot/boing.aac";
        sound.source = "12345";
        sound.type = 1;
        sound.volume = 50;
        sound.movieId = 4;
        sound.startTick = 2;
        // The update carries no id, so it finds the row by movie 4 and tick 2 and overwrites that
        // row's fields.
        db.updateSound(sound);

        AudioItem stored = db.getSoundsForMovie(4, 0).get(0);
        assertEquals("Boing", stored.label);
        assertEquals("12345", stored.source);
        assertEquals("/sdcard/stikbot/boing.aac", stored.filePath);
        assertEquals(1, stored.type);
        assertEquals(50, stored.volume);

        db.updateSoundStartTick(4, id, 6);
        // Changing the start tick moves the same row from tick 2 to tick 6.
        assertEquals(6, db.getSoundTicks(4).get(0).startTick);
        db.deleteSoundsByMovie(4);
        assertEquals(0, db.getSoundsForMovie(4, 0).size());
    }

    @Test
    public void recentSoundsAreKeyedByTitleAndNewestFirst() {
        assertFalse(db.hasRecentSound("Boing"));
        // The first argument is the title that hasRecentSound and the later update and delete
        // match on.
        db.insertSoundMostRecent("Boing", 0, "", "2131230720", 1.5f, 100, 1);
        db.insertSoundMostRecent("Recorded : 2026", 3, "/sdcard/stikbot/a.aac", "", 0f, 200, 2);
        assertTrue(db.hasRecentSound("Boing"));

        // Raising Boing's date to 300, above the other row's 200, puts it first in the
        // newest-first list.
        db.updateSoundMostRecentDate("Boing", 300);
        ArrayList<RecentSound> recent = db.getRecentSounds();
        assertEquals("Boing", recent.get(0).title);
        assertEquals(300, recent.get(0).dateInt);
        assertEquals(2, recent.get(1).soundType);
        assertEquals(3, recent.get(1).recordId);
        assertEquals("/sdcard/stikbot/a.aac", recent.get(1).soundDir);

        db.deleteRecentSound("Boing");
        // Deleting by title removes only that row.
        assertEquals(1, db.getRecentSounds().size());
    }

    @Test
    public void greenScreenRowsAreKeyedByItemAndMediaType() {
        ChromaKeyConfig config = new ChromaKeyConfig();
        config.itemId = 9;
        config.mediaType = 2;
        config.backdropPath = "/sdcard/backdrop.jpg";
        config.green = 1f;
        config.sensitivity = 40;
        db.insertGreenscreenInfo(config);

        ChromaKeyConfig stored = db.getGreenscreenInfo(9, 2);
        assertTrue(stored.id > 0);
        assertEquals("/sdcard/backdrop.jpg", stored.backdropPath);
        assertEquals(1f, stored.green, 0f);
        assertEquals(40, stored.sensitivity);
        // The same item under another media type has no row, so the lookup returns id 0.
        assertEquals(0, db.getGreenscreenInfo(9, 1).id);

        db.deleteGreenscreenInfo(9, 1);
        // Deleting media type 1 leaves the media type 2 row for the same item in place.
        assertEquals(stored.id, db.getGreenscreenInfo(9, 2).id);
        db.deleteGreenscreenInfo(9, 2);
        // Once deleted, the lookup returns an empty config whose backdrop path is an empty string.
        assertEquals("", db.getGreenscreenInfo(9, 2).backdropPath);
    }
}
