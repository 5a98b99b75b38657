/*
 * Shows stored messages from MessageDatabase in a swipe-to-delete list, with an empty-state panel
 * when there are none. loadMessages clears the shared messages list and refills it from a database
 * cursor. Because MessageListAdapter is built on that same list object, every reload is followed
 * by notifyDataSetChanged and an update to the visibility of noMessagePrompt. Swiping a row left
 * reveals one delete button, which asks for confirmation, deletes by the row's type and size, and
 * then reloads. onCreate must create messageStore before the first load, and onResume reloads so
 * that the list reflects changes made while the screen was away.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.MessageListAdapter;
import com.rallaria.linkbell.sdk.model.FileEntry;
import com.rallaria.linkbell.sdk.util.MessageDatabase;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends BaseActivity {

    private Toolbar toolbar;

    private SwipeMenuListView messageListView;

    private LinearLayout noMessagePrompt;

    /**
     * Created in onCreate, and every load and delete goes through it.
     */
    private MessageDatabase messageStore;

    private MessageListAdapter messageAdapter;
    /**
     * Shared by reference with messageAdapter, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<FileEntry> messages = new ArrayList<FileEntry>();

    /**
     * Converts density-independent pixels to pixels for the current screen and truncates the
     * result; for example, 90 dp at density 2.0 gives 180 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Reloads the rows, notifies the adapter, and shows the empty prompt only when the list ends
     * up with zero entries.
     */
    private void refreshList() {
        loadMessages();
        messageAdapter.notifyDataSetChanged();
        if (messages.size() > 0) {
            noMessagePrompt.setVisibility(View.GONE);
        } else {
            noMessagePrompt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * type and size identify the row to delete. They are final so that the OK listener can still
     * read them after this method has returned.
     */
    private void confirmDelete(final int type, final long size) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.message_list_delete_title);
        builder.setMessage(R.string.message_list_delete_message);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a non-negative type triggers a delete; otherwise OK just closes the
                        // dialog.
                        if (type >= 0) {
                            try {
                                // Deletion is keyed by type and size, not by list position. The
                                // list is then rebuilt from the database so that positions stay
                                // aligned with the store. Any exception is printed and the list is
                                // left as it was.
                                messageStore.delete(type, size);
                                loadMessages();
                                messageAdapter.notifyDataSetChanged();
                                if (messages.size() > 0) {
                                    noMessagePrompt.setVisibility(View.GONE);
                                } else {
                                    noMessagePrompt.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Clearing first ensures that a reload never keeps stale or duplicate rows.
     */
    private void loadMessages() {
        messages.clear();
        Cursor cursor = null;
        try {
            cursor = messageStore.queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reads columns 1 to 4 of each row as name, path, size and type, and never reads column 0.
        // The first row is read after moveToFirst and the rest through moveToNext until it returns
        // false, so the list keeps the cursor's order.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            FileEntry file = new FileEntry();
            file.name = cursor.getString(1);
            file.path = cursor.getString(2);
            file.size = cursor.getLong(3);
            file.type = cursor.getInt(4);
            messages.add(file);

            while (cursor.moveToNext()) {
                FileEntry fileEntry = new FileEntry();
                fileEntry.name = cursor.getString(1);
                fileEntry.path = cursor.getString(2);
                fileEntry.size = cursor.getLong(3);
                fileEntry.type = cursor.getInt(4);
                messages.add(fileEntry);
            }
        }

        // Releases the cursor once all rows have been copied into FileEntry objects.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Gives each row a single delete item, 90 dp wide on a red background.
     */
    private void setupSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        messageListView.setMenuCreator(creator);

        messageListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the item's position within the row's menu, and since only the delete
                // item is added, 0 is the one case.
                switch (index) {
                    case 0:
                        confirmDelete(messages.get(position).type, messages.get(position).size);
                        break;
                }
                // In SwipeMenuListView, returning false closes the opened menu after the click.
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        // The store must exist before loadMessages runs below.
        messageStore = new MessageDatabase(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        messageListView = (SwipeMenuListView) findViewById(R.id.lv_msg_list);
        noMessagePrompt = (LinearLayout) findViewById(R.id.layout_no_message_prompt);

        toolbar.setTitle(R.string.drawer_menu_name_message);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadMessages();
        // The adapter keeps the messages list itself, which loadMessages has just filled.
        messageAdapter = new MessageListAdapter(this, messages);
        messageListView.setAdapter(messageAdapter);
        messageListView.setVerticalScrollBarEnabled(false);
        // Menus open only when a row is swiped left.
        messageListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        setupSwipeMenu();

        if (messages.size() > 0) {
            noMessagePrompt.setVisibility(View.GONE);
        } else {
            noMessagePrompt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs every time the screen comes back, including right after onCreate. The list is
        // therefore read again each time and picks up messages stored while the screen was away.
        refreshList();
        super.onResume();
    }
}
