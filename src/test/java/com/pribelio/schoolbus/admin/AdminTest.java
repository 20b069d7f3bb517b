/*
 * Works the admin's home screen from end to end. Each test seeds school settings and users into
 * the database, signs in as the SCH1 admin, fills and presses the screens' views by id, and then
 * reads back database nodes and stored files to check what the screens wrote. Most helpers call
 * idle after acting, because writes and their callbacks only land once the main looper runs.
 * Parents must be added before admin, because addUser signs out afterwards and would drop the
 * admin's session.
 */
package com.pribelio.schoolbus.admin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.pribelio.schoolbus.AppTest;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminTest extends AppTest {

    /**
     * Set only by admin, and used by every helper that finds views, so each test calls admin
     * first.
     */
    private AdminActivity home;

    /** Signs in as the admin of SCH1 after writing the school's settings (memos on, voice as given). */
    private void admin(String userCount, String maxUsers, long maxMessages, String sendVoice) throws Exception {
        // Every other flag is No. Both counters start at zero and both maximums take maxMessages,
        // so with 1 the first memo passes and the second is refused.
        Map<String, Object> settings = new HashMap<>();
        for (String key : new String[]{"sendSMS", "textLocalAPIKey", "memoSenderName", "enforceRouteName",
                "enableLangTranslation", "sendTripReports"}) {
            settings.put(key, "No");
        }
        settings.put("sendMemoSMS", "Yes");
        settings.put("sendVoiceSMS", sendVoice);
        settings.put("currentMemoCount", 0L);
        settings.put("maxMemoMessages", maxMessages);
        settings.put("voiceMessageCount", 0L);
        settings.put("voiceMessageMax", maxMessages);
        settings.put("app_version", 1L);
        // updateChildren merges into SCH1, so Parents entries written by parent before this call
        // are kept.
        db().child("SCH1").updateChildren(settings);
        // The user counts go in as text, matching User's string fields, and the tests read them
        // back as strings such as "2".
        addUser("admin@school.in", "admin123", "Admin", "SCH1", "name", "Asha", "currentUserCount", userCount,
                "maxUserCount", maxUsers);
        // signIn opens whatever home the login screen starts; the assignment to an AdminActivity
        // field fails if the record's type leads anywhere else.
        home = signIn("admin@school.in", "admin123");
    }

    private static void parent(String name, String className, String phone) {
        String uid = addUser(name.toLowerCase() + "@home.in", "pass123", "Parent", "SCH1", "name", name,
                "studentName", name + " Jr", "className", className, "routeName", "Route7", "phoneNumber", phone,
                "address", "Main Road", "isLogin", "No", "lastTimeUsed", "None", "paymentStatus", "Paid");
        db().child("SCH1/Parents/" + uid + "/email").setValue(name.toLowerCase() + "@home.in");
    }

    /**
     * idle lets the writes and listeners that the click starts finish before the test reads
     * anything.
     */
    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void password(String password) {
        type(R.id.txtPassword, password);
        type(R.id.txtRetypePassword, password);
    }

    /** Opens a screen from the home's button; its reads have not returned yet. */
    private void openAtOnce(int button) {
        // executePendingTransactions shows the new screen at once, but without idle its database
        // replies stay queued, so the screen is tested before its data arrives.
        home.findViewById(button).performClick();
        home.getFragmentManager().executePendingTransactions();
    }

    /** Opens a screen from the home's button and leaves it for School Info before its reads return. */
    private void leaveAtOnce(int button) {
        openAtOnce(button);
        // The queued replies are only delivered by the idle below, after the screen has been
        // replaced; the tests then check that School Info still shows.
        openBeforeReplies(home, R.id.nav_school_info);
        idle();
    }

    private void writeInput(String... lines) throws Exception {
        FileWriter writer = new FileWriter(new File(home.getExternalFilesDir(null), "input.txt"));
        for (String line : lines) writer.write(line + "\n");
        writer.close();
    }

    /** Presses Attach and hands a new file of that name back as the picker would. */
    private void attach(String name) throws Exception {
        // A real file under the cache dir gives the picker result a file: URI whose bytes can be
        // uploaded and then found under the storage folder.
        File file = new File(home.getCacheDir(), name);
        FileWriter writer = new FileWriter(file);
        writer.write("contents of " + name);
        writer.close();
        attach(Uri.fromFile(file));
    }

    private void attach(Uri uri) {
        click(R.id.btnAttach);
        // The test fails unless Attach starts a GET_CONTENT request for a result. The URI then
        // comes back as RESULT_OK data, as a picker would return it.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private void select(int id, String recipient) {
        Spinner spinner = home.findViewById(id);
        // Compares every adapter item with equals. A name not in the spinner leaves the selection
        // as it was, and if an item repeats, the last match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (recipient.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static Map<?, ?> user(String email) {
        return (Map<?, ?>) read("Users/" + uid(email));
    }

    /**
     * Scans every Users record for the email and returns null if none matches. user then reads
     * Users/null, which holds nothing, and that null is what the refusal tests expect.
     */
    private static String uid(String email) {
        for (Map.Entry<?, ?> record : ((Map<?, ?>) read("Users")).entrySet()) {
            if (email.equals(((Map<?, ?>) record.getValue()).get("email"))) return (String) record.getKey();
        }
        return null;
    }

    private static List<Map<?, ?>> entries(String path) {
        // A missing node gives an empty list rather than null, so isEmpty and get(0) checks work
        // on it.
        Map<?, ?> node = (Map<?, ?>) read(path);
        List<Map<?, ?>> entries = new ArrayList<>();
        if (node != null) for (Object entry : node.values()) entries.add((Map<?, ?>) entry);
        return entries;
    }

    /**
     * Uploads land under the temporary folder that AppTest sets as the storage dir, at the same
     * path they have in the bucket.
     */
    private File stored(String path) {
        return new File(storage.getRoot(), path);
    }

    @Test
    public void schoolInfoShowsTheSchoolAndLeadsToAddUserAndAddClassTeacher() throws Exception {
        admin("0", "5", 20L, "Yes");
        assertEquals("SCH1 School", text(R.id.txtSchoolName));
        assertEquals("School code: SCH1", text(R.id.txtSchoolCode));
        // Both counters come from the settings that admin wrote: 0 sent of maxMessages, here 20.
        assertEquals("Memos sent: 0 of 20", text(R.id.txtMemoCount));
        assertEquals("Voice messages sent: 0 of 20", text(R.id.txtVoiceCount));
        assertTrue(text(R.id.txtSettings).contains("Send memos: Yes\nSend voice messages: Yes"));

        click(R.id.btnAddUser);
        assertEquals("Add User", home.getSupportActionBar().getTitle());
        // isShown proves that the Add User form replaced School Info, not only that the title
        // changed.
        assertTrue(home.findViewById(R.id.radioGroup).isShown());
        open(home, R.id.nav_school_info);
        click(R.id.btnAddClassTeacher);
        assertEquals("Add Class Teacher", home.getSupportActionBar().getTitle());
    }

    @Test
    public void addingADriverAndAParentStoresAndCountsThemAndLoadsTheNextLine() throws Exception {
        admin("0", "5", 20L, "Yes");
        // The first line fills the form as soon as it opens; the second is loaded once the first
        // person is saved.
        writeInput("Dinesh;-;-;-;Route7;KA01AB1234;9000000002;@bus.in",
                "Ravi;Ravi Jr;5A;Yes;Route7;Main Road;9000000001;@home.in");
        click(R.id.btnAddUser);
        assertEquals("Dinesh", text(R.id.txtName));
        assertEquals("", text(R.id.txtPassword));
        String adminId = uid("admin@school.in");
        // Opening the form does not change the count; only a saved user does.
        assertEquals("0", read("Users/" + adminId + "/currentUserCount"));
        // In this form radioButtonParent stores the type Driver and radioButtonChild stores the
        // type Parent, as the asserts below check.
        click(R.id.radioButtonParent);
        password("dinesh1");
        click(R.id.btnDone);
        String driver = uid("9000000002@bus.in");
        assertEquals("Driver", user("9000000002@bus.in").get("type"));
        // A new driver starts with updateLocation No under SCH1/Drivers.
        assertEquals("No", read("SCH1/Drivers/" + driver + "/updateLocation"));
        // Saving loads the next input line into the form.
        assertEquals("Ravi", text(R.id.txtName));
        assertEquals("1", read("Users/" + adminId + "/currentUserCount"));

        click(R.id.radioButtonChild);
        password("ravi123");
        click(R.id.btnDone);
        Map<?, ?> ravi = user("9000000001@home.in");
        assertEquals("Parent", ravi.get("type"));
        assertEquals("5A", ravi.get("className"));
        assertEquals("SCH1", ravi.get("schoolCode"));
        assertEquals("9000000001@home.in", read("SCH1/Parents/" + uid("9000000001@home.in") + "/email"));
        assertEquals("2", read("Users/" + adminId + "/currentUserCount"));
        // With no lines left, the form is emptied.
        assertEquals("", text(R.id.txtName));
    }

    @Test
    public void addUserRefusesToRegisterOnceTheCountHasReachedTheMaximum() throws Exception {
        // 2 of 2 users: the limit is already reached.
        admin("2", "2", 20L, "Yes");
        writeInput("Ravi;Ravi Jr;5A;Yes;Route7;Main Road;9000000001;@home.in");
        // Opened before the replies land, so the first Done runs before the admin's counts are
        // known; it must still register no one.
        openAtOnce(R.id.btnAddUser);
        password("ravi123");
        click(R.id.btnDone);
        assertNull(user("9000000001@home.in"));
        // Once the replies have landed, Done shows the limit dialog instead.
        click(R.id.btnDone);
        assertTrue(dialogShows("Exceeded your limit!!"));
        assertNull(user("9000000001@home.in"));
        // The count stays at 2, so a refused add never raises it.
        assertEquals("2", read("Users/" + uid("admin@school.in") + "/currentUserCount"));
    }

    @Test
    public void addingAClassTeacherStoresTheTeacher() throws Exception {
        admin("0", "5", 20L, "Yes");
        writeInput("Meena;-;5A;Yes;Route7;Main Road;9000000005;@school.in");
        click(R.id.btnAddUser);
        // Opening Add User first checks that opening it neither registers the line's person nor
        // changes the count.
        open(home, R.id.nav_school_info);
        click(R.id.btnAddClassTeacher);
        assertEquals("", text(R.id.txtPassword));
        String adminId = uid("admin@school.in");
        assertEquals("0", read("Users/" + adminId + "/currentUserCount"));
        password("meena12");
        click(R.id.btnDone);
        Map<?, ?> meena = user("9000000005@school.in");
        assertEquals("Teacher", meena.get("type"));
        assertEquals("5A", meena.get("className"));
        assertEquals("9000000005@school.in", read("SCH1/Teachers/" + uid("9000000005@school.in") + "/email"));
        assertEquals("1", read("Users/" + adminId + "/currentUserCount"));
    }

    @Test
    public void aShortInputLineFillsTheFieldsItHas() throws Exception {
        admin("0", "5", 20L, "Yes");
        // A line with only three fields fills those fields and leaves the rest empty, on both
        // forms.
        writeInput("Sita;Sita Jr;6B");
        click(R.id.btnAddUser);
        assertEquals("6B", text(R.id.txtClassName));
        assertEquals("", text(R.id.txtEmail));
        open(home, R.id.nav_school_info);
        click(R.id.btnAddClassTeacher);
        assertEquals("6B", text(R.id.txtClassName));
        assertEquals("", text(R.id.txtEmail));
    }

    @Test
    public void addClassTeacherAtTheLimitWarnsAsItOpensAndRegistersNoTeacher() throws Exception {
        admin("2", "2", 20L, "Yes");
        writeInput("Meena;-;5A;Yes;Route7;Main Road;9000000005;@school.in");
        // Opened before its replies. Here the limit dialog shows on the first Done, and the second
        // Done must register nothing either.
        openAtOnce(R.id.btnAddClassTeacher);
        password("meena12");
        click(R.id.btnDone);
        assertTrue(dialogShows("Exceeded your limit!!"));
        click(R.id.btnDone);
        assertNull(user("9000000005@school.in"));
        assertNull(read("SCH1/Teachers"));
        // Signing in with the teacher's credentials fails, so no auth account was made, not just
        // no record.
        Task<AuthResult> teacher = FirebaseAuth.getInstance().signInWithEmailAndPassword("9000000005@school.in", "meena12");
        idle();
        assertFalse(teacher.isSuccessful());
        open(home, R.id.nav_school_info);
        // Leaving before the replies land must not break School Info once they arrive.
        leaveAtOnce(R.id.btnAddClassTeacher);
        assertEquals("SCH1 School", text(R.id.txtSchoolName));
    }

    @Test
    public void aMemoToAClassWithAnAttachmentAndAVoiceMessageAreStoredAndCounted() throws Exception {
        // Two parents in 5A and one in 6B: a memo to 5A counts 2 recipients, and a voice message
        // to ALL counts 3.
        parent("Ravi", "5A", "9000000001");
        parent("Kiran", "5A", "9000000002");
        parent("Lata", "6B", "9000000003");
        admin("0", "5", 20L, "Yes");
        open(home, R.id.nav_schools);
        select(R.id.spinnerRecipient, "5A");
        type(R.id.txtMessage, "School closed on Friday");
        attach("notice.pdf");
        click(R.id.btnSend);

        Map<?, ?> memo = entries("SCH1/memos").get(0);
        assertEquals("School closed on Friday", memo.get("msg"));
        assertEquals("5A", memo.get("type"));
        assertEquals(2L, memo.get("sendCount"));
        assertEquals("Yes", memo.get("hasAttachment"));
        assertEquals("notice.pdf", memo.get("file1_name"));
        // A slot with no file picked holds the text None.
        assertEquals("None", memo.get("file2"));
        // With enableLangTranslation set to No, msgHindi equals the typed message.
        assertEquals("School closed on Friday", memo.get("msgHindi"));
        assertTrue(stored("attachments/SCH1/notice.pdf").isFile());
        assertEquals(1L, read("SCH1/currentMemoCount"));

        click(R.id.radioVoiceMessage);
        select(R.id.spinnerRecipient, "ALL");
        attach("hello.mp3");
        click(R.id.btnSend);
        Map<?, ?> voice = entries("SCH1/voiceMessage").get(0);
        String name = (String) voice.get("file1_name");
        // Voice files are stored under their picked name with an eight-digit and a six-digit stamp
        // in front, each followed by an underscore.
        assertTrue(name, name.matches("\\d{8}_\\d{6}_hello\\.mp3"));
        assertEquals("ALL", voice.get("type"));
        assertEquals(3L, voice.get("sendCount"));
        assertTrue(stored("voiceMessage/SCH1/" + name).isFile());
        // The counters count sends, not recipients: 1 after one voice message to 3 parents.
        assertEquals(1L, read("SCH1/voiceMessageCount"));
    }

    @Test
    public void anEmptyMemoIsNotSentOnePastTheMaximumIsRefusedAndDisabledVoiceSaysSo() throws Exception {
        // One memo allowed and voice messages off.
        admin("0", "5", 1L, "No");
        open(home, R.id.nav_schools);
        click(R.id.btnSend);
        // An empty message shows a toast and writes no memo.
        assertEquals("Enter Message", ShadowToast.getTextOfLatestToast());
        assertTrue(entries("SCH1/memos").isEmpty());

        type(R.id.txtMessage, "First");
        click(R.id.btnSend);
        type(R.id.txtMessage, "Second");
        click(R.id.btnSend);
        // The second memo would be one past the maximum of 1, so the dialog shows, and only one
        // memo and a count of 1 remain.
        assertTrue(dialogShows("Exceeded your message limit!!"));
        assertEquals(1, entries("SCH1/memos").size());
        assertEquals(1L, read("SCH1/currentMemoCount"));

        click(R.id.radioVoiceMessage);
        click(R.id.btnSend);
        // With sendVoiceSMS set to No, pressing Send shows the disabled dialog.
        assertTrue(dialogShows(home.getString(R.string.send_voice_disabled)));
    }

    @Test
    public void memoListShowsTheMemosNewestFirst() throws Exception {
        admin("0", "5", 20L, "Yes");
        open(home, R.id.nav_schools);
        type(R.id.txtMessage, "Older memo");
        attach("notice.pdf");
        click(R.id.btnSend);
        type(R.id.txtMessage, "Newer memo");
        click(R.id.btnSend);

        // The memos were sent older first; the list must reverse that order.
        open(home, R.id.nav_memo_list);
        RecyclerView memos = home.findViewById(R.id.memo_list);
        assertEquals(2, memos.getAdapter().getItemCount());
        // No recipient was picked, so the spinner's default ALL is stored.
        assertEquals("Newer memo", rowText(memos, 0, R.id.memo_message_text));
        assertEquals("ALL", rowText(memos, 0, R.id.recipient));
        // Only the older memo has an attachment, and only in its first slot.
        assertFalse(row(memos, 0).findViewById(R.id.attachment1).isShown());
        assertEquals("Older memo", rowText(memos, 1, R.id.memo_message_text));
        assertTrue(row(memos, 1).findViewById(R.id.attachment1).isShown());
        assertFalse(row(memos, 1).findViewById(R.id.attachment2).isShown());
    }

    @Test
    public void voiceListShowsTheMessagesAndATapPlaysTheFile() throws Exception {
        admin("0", "5", 20L, "Yes");
        // Seeds the message straight into the database and its file into storage, without the send
        // screen.
        String name = "16122026_101500_hello.mp3";
        File file = stored("voiceMessage/SCH1/" + name);
        file.getParentFile().mkdirs();
        new FileWriter(file).append("audio").close();
        Map<String, Object> voice = new HashMap<>();
        voice.put("file1_name", name);
        voice.put("file1", Uri.fromFile(file).toString());
        voice.put("type", "5A");
        voice.put("sendCount", 2L);
        voice.put("time", "2026-12-16 10:15:00 AM");
        db().child("SCH1/voiceMessage").push().setValue(voice);
        // The listener keeps the shadow of the player that the screen creates, so its state can be
        // checked after the tap.
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        // The tap copies the file to BusGuru under Downloads with the same name and plays it from
        // there. The media info registered for that path lets the player prepare and start.
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BusGuru/" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        open(home, R.id.nav_voice_list);
        RecyclerView list = home.findViewById(R.id.memo_list);
        // The row's text view shows the date part of the time, day first, not a message.
        assertEquals("16/12/2026", rowText(list, 0, R.id.memo_message_text));
        assertEquals("5A", rowText(list, 0, R.id.recipient));
        // idle after the tap lets the download finish and the player start.
        row(list, 0).performClick();
        idle();
        assertTrue(download.isFile());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    @Test
    public void parentsOfAClassAreListedFilteredViewedAndSentAPrivateMessage() throws Exception {
        parent("Ravi", "5A", "9000000001");
        parent("Kiran", "6B", "9000000002");
        parent("Lata", "6B", "9000000003");
        admin("0", "5", 20L, "Yes");
        open(home, R.id.nav_parent_list);
        // Filtering by 6B leaves Kiran and Lata.
        select(R.id.spinner, "6B");
        click(R.id.button);
        RecyclerView parents = home.findViewById(R.id.rcvManageSchools);
        assertEquals(2, parents.getAdapter().getItemCount());
        assertEquals("Student List(2)", home.getSupportActionBar().getTitle());
        // Pressing the button also writes the shown parents to a CSV file, one line each: student,
        // parent, class, phone, isLogin and lastTimeUsed, split by semicolons.
        String csv = new String(Files.readAllBytes(new File(home.getExternalFilesDir(null), "parents_stats.csv").toPath()));
        assertTrue(csv, csv.contains("Lata Jr;Lata;6B;9000000003;No;None\n"));

        // Lower-case lata finds Lata, so the name filter ignores case.
        type(R.id.txtFilterName, "lata");
        assertEquals(1, parents.getAdapter().getItemCount());
        choose(row(parents, 0), R.id.view_item);
        assertTrue(dialogShows("Parent  : Lata"));

        choose(row(parents, 0), R.id.send_priv_message);
        // A private message goes to the parent's phone number, which is stored as the memo's type
        // with a sendCount of 1 and counted like any other memo.
        assertEquals("Private message to 9000000003", text(R.id.textRecipient));
        type(R.id.txtMessage, "Please meet the teacher");
        click(R.id.btnSend);
        Map<?, ?> memo = entries("SCH1/memos").get(0);
        assertEquals("Please meet the teacher", memo.get("msg"));
        assertEquals("9000000003", memo.get("type"));
        assertEquals(1L, memo.get("sendCount"));
        assertEquals(1L, read("SCH1/currentMemoCount"));

        open(home, R.id.nav_parent_list);
        // Leaves right after the filter button, before its replies land.
        leaveAtOnce(R.id.button);
        assertEquals("SCH1 School", text(R.id.txtSchoolName));
    }

    @Test
    public void aPostedEventShowsInTheEventList() throws Exception {
        admin("0", "5", 20L, "Yes");
        open(home, R.id.nav_posts);
        type(R.id.txtPostTitle, "Sports Day");
        type(R.id.txtPostDescription, "On the school ground");
        attach("schedule.pdf");
        // A picked document whose type the resolver does not know.
        Uri photo = Uri.parse("content://documents/photo/7");
        // The resolver gets bytes for the URI so the upload can read it. With no known name, the
        // last path segment, 7, is stored as file2_name.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(new byte[8]));
        attach(photo);
        click(R.id.btnPost);
        Map<?, ?> post = entries("SCH1/posts").get(0);
        assertEquals("Sports Day", post.get("postTitle"));
        assertEquals("On the school ground", post.get("postDescription"));
        assertEquals("schedule.pdf", post.get("file1_name"));
        // The second slot holds the picked document's name.
        assertEquals("7", post.get("file2_name"));
        // Three attachment slots; the one left unused holds None.
        assertEquals("None", post.get("file3_name"));
        assertTrue(stored("attachments/SCH1/schedule.pdf").isFile());

        // The event list shows an attachment view only for a filled slot.
        open(home, R.id.nav_posts_list);
        RecyclerView events = home.findViewById(R.id.memo_list);
        assertEquals("Sports Day", rowText(events, 0, R.id.post_title));
        assertEquals("On the school ground", rowText(events, 0, R.id.post_description));
        assertTrue(row(events, 0).findViewById(R.id.attachment1).isShown());
        assertTrue(row(events, 0).findViewById(R.id.attachment2).isShown());
        assertFalse(row(events, 0).findViewById(R.id.attachment3).isShown());
    }
}
