package com.pribelio.schoolbus.teacher;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pribelio.schoolbus.AppTest;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.teacher.TeacherActivity;
import com.pribelio.schoolbus.fragments.teacher.ClassTeacherParentChat;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TeacherTest extends AppTest {

    private String teacher, anil, babu;

    private String parent(String email, String type, String name, String student, String className, String phone) {
        return addUser(email, "pass123", type, "SCH1", "name", name, "studentName", student, "className", className,
                "routeName", "Route7", "phoneNumber", phone, "lastTimeUsed", "20261201_080000", "paymentStatus", "Paid");
    }

    private TeacherActivity teacherHome(long appVersion) throws Exception {
        teacher = addUser("meena@school.in", "meena123", "Teacher", "SCH1", "name", "Meena", "className", "5A");
        anil = parent("anil@home.in", "Parent", "Anil", "Asha", "5A", "9000000001");
        babu = parent("babu@home.in", "Tracker", "Babu", "Bala", "5A", "9000000002");
        parent("chitra@home.in", "Parent", "Chitra", "Charu", "6B", "9000000003");
        db().child("SCH1/app_version").setValue(appVersion);
        return signIn("meena@school.in", "meena123");
    }

    /** A message from the parent, on both paths of the thread as the chat stores it. */
    private void thread(String parentId, String parentName, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("message", message);
        map.put("user", parentName);
        map.put("date_time", "2026-12-01 08:00:00 AM");
        String path = "SCH1/Teachers/" + teacher + "/messages/" + parentId + "/";
        db().child(path + "Meena_" + parentName).push().setValue(map);
        db().child(path + parentName + "_Meena").push().setValue(map);
    }

    private static RecyclerView list(TeacherActivity home, int navItem) {
        home.onNavigationItemSelected(new RoboMenuItem(navItem));
        idle();
        return home.findViewById(R.id.rcvManageSchools);
    }

    /** Taps a row of the list and picks an item of the menu it opens. */
    private static void choose(RecyclerView list, int row, int menuItem) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuItem));
        idle();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static String chatParentID(TeacherActivity home) {
        return home.getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE).getString("chatParentID", null);
    }

    @Test
    public void homeShowsTheTeacherAndPromptsForAnUpdateOnlyAbove49() throws Exception {
        TeacherActivity home = teacherHome(49L);
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Meena", ((TextView) header.findViewById(R.id.textTeacherName)).getText().toString());
        assertEquals("meena@school.in", ((TextView) header.findViewById(R.id.textTeacherEmail)).getText().toString());
        String update = home.getString(R.string.app_update_message);
        assertFalse(dialogShows(update));

        db().child("SCH1/app_version").setValue(50L);
        signIn("meena@school.in", "meena123");
        assertTrue(dialogShows(update));
    }

    @Test
    public void studentListShowsTheClassFiltersShowsAParentAndOpensAChat() throws Exception {
        TeacherActivity home = teacherHome(1L);
        RecyclerView students = list(home, R.id.nav_student_list);
        assertEquals(2, students.getAdapter().getItemCount());
        assertEquals("Students(2)", home.getSupportActionBar().getTitle());

        ((EditText) home.findViewById(R.id.txtFilterName)).setText("9000000002");
        students = home.findViewById(R.id.rcvManageSchools);
        assertEquals(1, students.getAdapter().getItemCount());
        choose(students, 0, R.id.view_item);
        assertTrue(dialogShows("Student  : Bala"));

        choose(students, 0, R.id.view_chat);
        assertEquals(babu, chatParentID(home));
        assertTrue(home.getFragmentManager().findFragmentById(R.id.main_frame_container_teacher) instanceof ClassTeacherParentChat);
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
        choose(home.findViewById(R.id.rcvManageSchools), 0, R.id.view_chat);
        assertEquals(anilSecond ? anil : babu, chatParentID(home));
    }

    @Test
    public void chatShowsTheThreadAndStoresASentMessageOnBothPaths() throws Exception {
        TeacherActivity home = teacherHome(1L);
        thread(anil, "Anil", "Hello madam");
        choose(list(home, R.id.nav_teacher_chat), 0, R.id.view_chat);
        View chat = home.findViewById(R.id.layout1);
        assertTrue(shows(chat, "Anil:-\nHello madam"));

        ((EditText) home.findViewById(R.id.messageArea)).setText("Homework is due");
        home.findViewById(R.id.sendButton).performClick();
        idle();
        assertTrue(shows(chat, "You:-\nHomework is due"));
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
