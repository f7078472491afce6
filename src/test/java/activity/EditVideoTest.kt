package activity

import android.content.Intent
import android.media.MediaMetadataRetriever
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import unnamed.Constants
import java.io.File

/** A recorded 10 s video is cut on the edit screen and the cut file goes on to "Post a moment". */
class EditVideoTest : AppTest() {

    @Test
    fun cutsTheVideoAndHandsItOn() {
        signIn("1002")
        val take = File(Constants.recordPath, "take.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { it.toByte() }) }
        ShadowMediaMetadataRetriever.addMetadata(take.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        app.startActivity(Intent(app, EditVideoActivity::class.java).putExtra("video_path", take.absolutePath).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(1500)
        val edit = stage.current as EditVideoActivity
        assertEquals(10, (stage.find("rvTimeline") as androidx.recyclerview.widget.RecyclerView).adapter!!.itemCount)
        stage.click("btDone")
        stage.idleFor(1500)
        assertTrue(edit.isFinishing || edit.isDestroyed)
        // the cut file (here: the stand-in's copy) is what goes on
        val cut = File(edit.videoPath!!)
        assertTrue(cut.absolutePath != take.absolutePath && cut.exists())
        assertArrayEquals(take.readBytes(), cut.readBytes())
        // "Post a moment" shows the cut video, and POST is on
        val post = stage.current as com.ralrofen.moment.new_moment.AddMomentActivity2
        assertEquals(cut.absolutePath, post.videoPath)
        assertTrue(stage.find("ivVideo")!!.isShown && stage.find("\"POST\"")!!.isEnabled)
    }

    @Test
    fun theRecordScreenOpens() {
        signIn("1002")
        app.startActivity(Intent(app, RecordActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        stage.idleFor(1000)
        assertTrue("${stage.current}", stage.current is RecordActivity)
    }
}
