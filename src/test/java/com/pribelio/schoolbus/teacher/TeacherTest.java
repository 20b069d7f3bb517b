/*
 * Tests the teacher's home screen against a seeded school database. Each test calls teacherHome to
 * create one teacher in class 5A and three parent accounts, may then write chat threads with
 * thread, and signs in. It then drives the navigation drawer, the list rows and the chat screen.
 * list and chatParentID read back what the screen and the SCHOOL_DATA preferences hold after a
 * tap. The four key fields are filled by teacherHome, so thread and the key checks only work after
 * it has run.
 */
package com.pribelio.schoolbus.teacher;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pribelio.schoolbus.AppTest;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.teacher.TeacherActivity;
import com.pribelio.schoolbus.fragments.driver.AboutDriverFragment;
import com.pribelio.schoolbus.fragments.teacher.ClassTeacherParentChat;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TeacherTest extends AppTest {

    /**
     * Keys that addUser returned for the teacher and the three parents, used to build database
     * paths and to check which parent a tapped row opened.
     */
    private String teacher, anil, babu, chitra;

    /**
     * Adds a user of the given type to school SCH1 with a fixed route and a paid status; the
     * profile fields follow the school as alternating name and value pairs.
     */
    private String parent(String email, String type, String name, String student, String className, String phone) {
        return addUser(email, "pass123", type, "SCH1", "name", name, "studentName", student, "className", className,
                "routeName", "Route7", "phoneNumber", phone, "lastTimeUsed", "20261201_080000", "paymentStatus", "Paid");
    }

    /**
     * Seeds one Parent and one Tracker in 5A and one Parent in 6B. The teacher's 5A lists
     * therefore start with two students. A null appVersion is written as the school's version,
     * which the no-version test relies on.
     */
    private TeacherActivity teacherHome(Long appVersion) throws Exception {
        teacher = addUser("meena@school.in", "meena123", "Teacher", "SCH1", "name", "Meena", "className", "5A");
        anil = parent("anil@home.in", "Parent", "Anil", "Asha", "5A", "9000000001");
        babu = parent("babu@home.in", "Tracker", "Babu", "Bala", "5A", "9000000002");
        chitra = parent("chitra@home.in", "Parent", "Chitra", "Charu", "6B", "9000000003");
        db().child("SCH1/app_version").setValue(appVersion);
        return signIn("meena@school.in", "meena123");
    }

    /** A message from the parent, on both paths of the thread as the chat stores it. */
    private void thread(String parentId, String parentName, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("message", message);
        map.put("user", parentName);
        map.put("date_time", "2026-12-01 08:00:00 AM");
        // Each parent's messages sit under the teacher, keyed by the parent, in two child nodes
        // named teacher_parent and parent_teacher; push adds a new child, so repeated calls append
        // rather than overwrite.
        String path = "SCH1/Teachers/" + teacher + "/messages/" + parentId + "/";
        db().child(path + "Meena_" + parentName).push().setValue(map);
        db().child(path + parentName + "_Meena").push().setValue(map);
    }

    /**
     * Both the student list and the chat list use the same RecyclerView id, so one lookup serves
     * either drawer item.
     */
    private static RecyclerView list(TeacherActivity home, int navItem) {
        open(home, navItem);
        return home.findViewById(R.id.rcvManageSchools);
    }

    /**
     * Returns null until a chat row has been tapped and the app has stored the chosen parent's
     * key.
     */
    private static String chatParentID() {
        return prefs("SCHOOL_DATA").getString("chatParentID", null);
    }

    @Test
    public void homeShowsTheTeacherAndPromptsForAnUpdateOnlyAbove49() throws Exception {
        TeacherActivity home = teacherHome(49L);
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Meena", ((TextView) header.findViewById(R.id.textTeacherName)).getText().toString());
        assertEquals("meena@school.in", ((TextView) header.findViewById(R.id.textTeacherEmail)).getText().toString());
        String update = home.getString(R.string.app_update_message);
        assertFalse(dialogShows(update));

        // Version 49 gave no prompt, but raising the stored version to 50 and signing in again
        // does, so the prompt needs a version above 49.
        db().child("SCH1/app_version").setValue(50L);
        signIn("meena@school.in", "meena123");
        assertTrue(dialogShows(update));
    }

    @Test
    public void homeOpensWithoutAPromptWhenTheSchoolHasNoAppVersion() throws Exception {
        TeacherActivity home = teacherHome(null);
        assertFalse(dialogShows(home.getString(R.string.app_update_message)));
    }

    @Test
    public void leavingAListBeforeItsParentsLoadKeepsTheAppRunning() throws Exception {
        TeacherActivity home = teacherHome(1L);
        thread(anil, "Anil", "Hello madam");
        // Each list is opened before the database replies arrive and is left at once for the app
        // info screen. The test passes only if the late replies do not stop the app leaving that
        // screen in the container.
        for (int navItem : new int[]{R.id.nav_student_list, R.id.nav_teacher_chat}) {
            openBeforeReplies(home, navItem);
            open(home, R.id.nav_app_info);
        }
        assertTrue(home.getFragmentManager().findFragmentById(R.id.main_frame_container_teacher) instanceof AboutDriverFragment);
    }

    @Test
    public void studentListShowsTheClassFiltersShowsAParentAndOpensAChat() throws Exception {
        TeacherActivity home = teacherHome(1L);
        RecyclerView students = list(home, R.id.nav_student_list);
        // The Tracker counts as a student of 5A alongside the Parent, while the 6B parent is left
        // out, giving 2.
        assertEquals(2, students.getAdapter().getItemCount());
        assertEquals("Students(2)", home.getSupportActionBar().getTitle());

        ((EditText) home.findViewById(R.id.txtFilterName)).setText("9000000002");
        students = home.findViewById(R.id.rcvManageSchools);
        assertEquals(1, students.getAdapter().getItemCount());
        choose(row(students, 0), R.id.view_item);
        assertTrue(dialogShows("Student  : Bala"));

        choose(row(students, 0), R.id.view_chat);
        assertEquals(babu, chatParentID());
        assertTrue(home.getFragmentManager().findFragmentById(R.id.main_frame_container_teacher) instanceof ClassTeacherParentChat);
    }

    @Test
    public void backFromAChatAReloadedListOpensTheTappedRowsParent() throws Exception {
        TeacherActivity home = teacherHome(1L);
        thread(anil, "Anil", "Hello madam");
        thread(babu, "Babu", "Bala is ill");
        thread(chitra, "Chitra", "Charu joins 5A");
        for (int navItem : new int[]{R.id.nav_student_list, R.id.nav_teacher_chat}) {
            // The 6B parent is kept out of the first list, then moved into 5A before going back.
            // The reloaded list should grow to three rows, and a tap should still map each row to
            // its own parent. With keys a, b and c, row 2 must open c.
            db().child("Users/" + chitra + "/className").setValue("6B");
            choose(row(list(home, navItem), 0), R.id.view_chat);
            db().child("Users/" + chitra + "/className").setValue("5A");
            home.getFragmentManager().popBackStackImmediate();
            idle();
            RecyclerView rows = home.findViewById(R.id.rcvManageSchools);
            assertEquals(3, rows.getAdapter().getItemCount());
            // The rows follow the parents' keys, so the last row is the parent with the greatest key.
            choose(row(rows, 2), R.id.view_chat);
            assertEquals(Collections.max(Arrays.asList(anil, babu, chitra)), chatParentID());
        }
    }

    @Test
    public void chatListShowsTheParentsWithAThreadAndOpensTheFilteredOne() throws Exception {
        TeacherActivity home = teacherHome(1L);
        thread(anil, "Anil", "Hello madam");
        thread(babu, "Babu", "Bala is ill");
        RecyclerView chats = list(home, R.id.nav_teacher_chat);
        assertEquals(2, chats.getAdapter().getItemCount());
        assertEquals("Chat List(2)", home.getSupportActionBar().getTitle());

        // The rows follow the parents' keys: the filter keeps the second row alone.
        boolean anilSecond = anil.compareTo(babu) > 0;
        ((EditText) home.findViewById(R.id.txtFilterName)).setText(anilSecond ? "asha" : "bala");
        // The filter text is lower case while the student names are capitalised, so this passes
        // only if the filter ignores case; the one remaining row is then at index 0.
        choose(row(home.findViewById(R.id.rcvManageSchools), 0), R.id.view_chat);
        assertEquals(anilSecond ? anil : babu, chatParentID());
    }

    @Test
    public void chatListLeavesOutTheThreadOfARemovedParentAndOpensTheTappedRow() throws Exception {
        TeacherActivity home = teacherHome(1L);
        thread("0000000000000000000000000000", "Gopi", "Goodbye"); // its key comes first
        thread(anil, "Anil", "Hello madam");
        RecyclerView chats = list(home, R.id.nav_teacher_chat);
        // The thread whose parent key has no user record is not listed, so row 0 must open the
        // only real parent rather than the first thread found.
        assertEquals(1, chats.getAdapter().getItemCount());
        choose(row(chats, 0), R.id.view_chat);
        assertEquals(anil, chatParentID());
    }

    @Test
    public void chatShowsTheThreadAndStoresASentMessageOnBothPaths() throws Exception {
        TeacherActivity home = teacherHome(1L);
        thread(anil, "Anil", "Hello madam");
        choose(row(list(home, R.id.nav_teacher_chat), 0), R.id.view_chat);
        View chat = home.findViewById(R.id.layout1);
        // Incoming messages are shown as the sender's name, ":-", a line break and the text; the
        // teacher's own messages use "You" instead.
        assertTrue(shows(chat, "Anil:-\nHello madam"));

        ((EditText) home.findViewById(R.id.messageArea)).setText("Homework is due");
        home.findViewById(R.id.sendButton).performClick();
        idle();
        assertTrue(shows(chat, "You:-\nHomework is due"));
        // Both thread paths must now hold two messages, the seeded one and the sent one, and the
        // sent one must carry the teacher's name as its user.
        for (String path : new String[]{"Meena_Anil", "Anil_Meena"}) {
            Map<?, ?> messages = (Map<?, ?>) read("SCH1/Teachers/" + teacher + "/messages/" + anil + "/" + path);
            assertEquals(2, messages.size());
            boolean stored = false;
            for (Object message : messages.values()) {
                stored |= "Homework is due".equals(((Map<?, ?>) message).get("message"))
                        && "Meena".equals(((Map<?, ?>) message).get("user"));
            }
            assertTrue(stored);
        }
    }
}
