/*
 * Checks under Robolectric that TimelineCache writes a user's first timeline page and its next
 * cursor to a file, reads it back with each post's likers and comments, leaves out a post without
 * an id, and returns nothing once cleared.
 */
package com.selsatec.chat.logic.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.MomentItem;

/** The timeline's local cache: the first timeline page is written and read back with its likes and comments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimelineCacheTest {

    @Test
    public void firstPageSurvivesARestartAndDropsPostsWithoutId() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        MomentItem post = new MomentItem();
        post.setPostId("1001");
        post.setAuthorUid("7");
        post.setContent("hello");
        post.setVideoUrl("https://s3.example/v.mp4");
        post.setLikers(new ArrayList<>(Arrays.asList(new MomentItem.MomentLiker("8", "Bob", null))));
        MomentItem.MomentComment reply = new MomentItem.MomentComment("Bob", "Ann", "hi");
        reply.commentId = "5000";
        post.setComments(new ArrayList<>(Arrays.asList(reply)));
        // Has content but no post id; the single item read back below shows it is left out.
        MomentItem noId = new MomentItem();
        noId.setContent("draft");

        // The uid "7" keys the cache, and so names the file checked next.
        TimelineCache.saveTimeline(context, "7", Arrays.asList(post, noId), 1001L);
        File file = new File(context.getFilesDir(), "moments_timeline_cache/timeline_first_7.json");
        // Polls up to 1000 times, 20 ms each (about 20 seconds), because the save may finish off
        // this thread; reading goes on even if the file never appears.
        for (int i = 0; i < 1000 && !file.isFile(); i++) Thread.sleep(20);

        TimelineCache.CachedTimeline cached = TimelineCache.loadTimeline(context, "7");
        assertEquals(Long.valueOf(1001L), cached.nextCursor);
        List<MomentItem> items = cached.items;
        assertEquals(1, items.size());
        MomentItem back = items.get(0);
        assertEquals("1001", back.getPostId());
        // The author uid set before saving reads back through getUserId.
        assertEquals("7", back.getUserId());
        // Only a video URL was set, and the post still reads back as a video.
        assertTrue(back.isVideo());
        assertEquals("Bob", back.getLikers().get(0).nickname);
        assertEquals("Ann", back.getComments().get(0).toName);
        assertEquals("5000", back.getComments().get(0).commentId);

        TimelineCache.clearTimelineCache(context, "7");
        // Once cleared, loading gives null, not an empty page.
        assertNull(TimelineCache.loadTimeline(context, "7"));
    }
}
