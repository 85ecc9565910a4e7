/*
 * Checks Utils.updateAttachments against entries seeded in the database, and
 * Utils.convertTextToSearchHtml against exact HTML.
 */
package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertEquals;

import android.text.Html;

import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.utils.Utils;

import org.junit.Test;

/** Rules that the rename and search jobs rest on, where a fault would not show on screen. */
public class UtilsTest extends AppTestBase {

	@Test
	public void renamingFolderRewritesOnlyPathsUnderIt() throws Exception {
		DBAdapter.addLogger("Bob");
		DBAdapter.addLogger("Bobby");
		final long bob = seedEntry("Bob", "2024-03-05 14:30:00", "Exercise", "Run", "a", 0, "route");
		// Bobby's path begins with the text /MyLogs/Bob, so a plain string-prefix match would
		// rewrite it too.
		final long bobby = seedEntry("Bobby", "2024-03-05 14:30:00", "Exercise", "Run", "b", 0, "route");
		final String bobbyBefore = storedAttachments(bobby);

		Utils.updateAttachments("/MyLogs/Bob", "/MyLogs/Robert");

		// The seeded time 2024-03-05 14:30:00 shows in the path as 2024-03-05_14-30-00.
		assertEquals("/MyLogs/Robert/Exercise/Run/2024-03-05_14-30-00/route.txt|route|txt", storedAttachments(bob));
		assertEquals(bobbyBefore, storedAttachments(bobby));
	}

	@Test
	public void searchHtmlMarksEveryMatchAndKeepsTextLiteral() {
		// The upper-case query matches both Run and run, and each highlight keeps the text's own
		// case; the tag is escaped and the newline becomes a br tag.
		final String html = Utils.convertTextToSearchHtml("Run <b>fast</b>\nrun a+b", "RUN");
		assertEquals("<font color=\"#FF0000\"><b>Run</b></font> &lt;b&gt;fast&lt;/b&gt;<br/>"
				+ "<font color=\"#FF0000\"><b>run</b></font> a+b", html);
		assertEquals("Run <b>fast</b>\nrun a+b", Html.fromHtml(html).toString());
	}
}
