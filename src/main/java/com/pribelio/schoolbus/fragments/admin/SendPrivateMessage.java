/*
 * Reads the target phone number and the sendMemoSMS switch from SCHOOL_DATA once, when the view is
 * made. On Send it checks the switch and then the text before passing a memo built by
 * SelectMessageType.memo to SelectMessageType.sendCounted. That call gets the "memos" node and the
 * memo counter and limit keys. The Runnable handed over empties the text box when it runs, so the
 * next message starts blank.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;

import java.util.ArrayList;

/**
 * Admin screen, opened from ParentList, that sends a memo to one parent: its type is the phone
 * number ParentList stored as private_msg_number, which is how ParentMemoList finds a parent's
 * own memos. It is counted like any memo.
 */
public class SendPrivateMessage extends Fragment {

    private EditText txtMessage;
    /**
     * Both come from SCHOOL_DATA in onCreateView and stay fixed for the life of the view, so a
     * setting changed later is not seen until the view is built again.
     */
    private String phoneNumber, sendMemoEnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_private_message, container, false);
        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        phoneNumber = prefs.getString("private_msg_number", null);
        sendMemoEnable = prefs.getString("sendMemoSMS", null);

        ((TextView) rootView.findViewById(R.id.textRecipient)).setText(getString(R.string.private_message_to, phoneNumber));
        txtMessage = rootView.findViewById(R.id.txtMessage);
        rootView.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact value "No" blocks sending; a missing setting (null) lets the memo
                // through.
                if ("No".equals(sendMemoEnable)) {
                    SelectMessageType.showMessage(getActivity(), R.string.send_memo_disabled);
                    return;
                }
                // Trimmed first, so a message of only spaces counts as empty and shows the prompt
                // instead of being sent.
                String message = txtMessage.getText().toString().trim();
                if (message.length() == 0) {
                    Toast.makeText(getActivity(), R.string.enter_message, Toast.LENGTH_LONG).show();
                    return;
                }
                SelectMessageType.sendCounted(getActivity(), "memos", "currentMemoCount", "maxMemoMessages",
                        SelectMessageType.memo(message, phoneNumber, 1, new ArrayList<String>(), new ArrayList<String>()),
                        new Runnable() {
                            @Override
                            public void run() {
                                txtMessage.getText().clear();
                            }
                        });
            }
        });
        return rootView;
    }
}
