package com.renvetro.kmc.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.itemadapter.PlaylistsAddAdapter;
import com.renvetro.kmc.queries.VideoQueryUtils;

import java.util.List;

/**
 * Utility class of dialog.
 */
public class DialogUtils {
    /**
     * 
     * Creates a disappearable dialog.
     * 
     * @param context Context instance
     * @param titleId title ID
     * @param messageId message ID
     * @param isWeb flag to auto-link web URLs in the message
     * @param key key in SharedPreferences
     * @param listener listener to be invoked when OK button is clicked
     * @return AlertDialog instance
     */
    public static AlertDialog createDisappearableDialog(final Context context, int titleId,
            int messageId, boolean isWeb, final int key, DialogInterface.OnClickListener listener) {
        // if context is null, throw IllegalArgumentException
        if (context == null) {
            // A null context throws here, while the other factory methods in this class return
            // null instead.
            throw new IllegalArgumentException();
        }

        // Retrieves the check status.
        boolean status = PreferenceUtilities.getCheckedStatus(context, key);

        // Once the user has ticked the box for this key, no dialog is built and null comes back.
        // Callers must accept null both for that case and for any inflation failure.
        if (!status) {
            // inflate view
            LayoutInflater inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return null;
            }
            View view = inflater.inflate(R.layout.disappearable_dialog, null);
            if (view == null) {
                return null;
            }

            TextView message = (TextView)view.findViewById(R.id.dialog_message);
            CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
            // Both views come from disappearable_dialog. The check box state is stored on every
            // toggle, not on OK, so it persists even when the dialog is dismissed by touching
            // outside.
            if ((message == null) || (checkBox == null)) {
                return null;
            }

            // Only web URLs are linked. The mask must be set before setText, because linkifying
            // happens when the text is assigned.
            if (isWeb) {
                // set auto-linking of the string to message
                message.setAutoLinkMask(Linkify.WEB_URLS);
            }

            //  set message
            message.setText(messageId);

            // set OnCheckedChangeListener
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // called when the check status changes
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // record checked status
                    PreferenceUtilities.setCheckedStatus(context, key, isChecked);
                }
            });

            // creates AlertDialog.Builder
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleId);
            builder.setView(view);
            // OK only forwards to the caller's listener. There is no cancel button, and touching
            // outside dismisses the dialog without calling it.
            builder.setPositiveButton(R.string.OK, listener);

            // creates AlertDialog
            AlertDialog alertDialog = builder.create();
            if (alertDialog == null) {
                return null;
            }

            // Sets setCanceledOnTouchOutside to true.
            alertDialog.setCanceledOnTouchOutside(true);

            return alertDialog;
        } else {
            return null;
        }
    }

    /**
     * Creates a dialog to show the DAP output caution.
     * 
     * @param context Context instance
     * @param titleId title ID (not used)
     * @param messageId message ID
     * @param listener listener to be invoked when OK button is clicked
     * @return AlertDialog instance
     */
    public static AlertDialog createDapDialog(Context context, int titleId, int messageId,
            DialogInterface.OnClickListener listener) {
        // inflate view
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The inflater service and this layout must be present, because neither is checked.
        // titleId is ignored, so the dialog has no title.
        View dialogView = inflater.inflate(R.layout.dialog_dap_output_caution, null);

        // set message to TextView
        TextView caution = (TextView)dialogView.findViewById(R.id.dialog_dap_caution_message);
        // If the message view is missing, the layout's own text stays in place.
        if (caution != null) {
            caution.setText(messageId);
        }

        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(context);

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.OK, listener);
        // The dialog is not cancelable, so back and outside touches cannot close it and it closes
        // only through OK.
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * Creates a video dialog to select a category of an item.
     * 
     * @param context Context instance
     * @param itemId ID of the item
     * @return AlertDialog instance
     */
    public static AlertDialog createVideoCategorySelectionDialog(final Context context,
            final long itemId) {
        // inflate view
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }
        View dialogView = inflater.inflate(R.layout.video_dialog_category_selection, null);
        if (dialogView == null) {
            return null;
        }

        // Every child of category_group is cast to RadioButton by the OK handler and the helpers,
        // so the group must hold nothing else.
        final RadioGroup radio = (RadioGroup)dialogView.findViewById(R.id.category_group);
        if (radio == null) {
            return null;
        }

        // adds the categories set by the user
        addUserSetCategoriesToTheGroup(context, radio);

        // checks the current category of the item
        final String setted = VideoQueryUtils.getCategory(context, itemId);
        // A null current category leaves the group's initial check state untouched.
        if (setted != null) {
            updateCategoryRadioButton(context, radio, setted);
        }

        // creates AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.video_dialog_title_category_select);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            // called when OK button is clicked
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setted is captured when the dialog is built, so comparisons below use the
                // category as it was then.
                int checkedId = radio.getCheckedRadioButtonId();
                // category_other and category_delete are fixed buttons with their own follow-up
                // dialogs. Any other id means a category button whose label is the category name.
                if (checkedId == R.id.category_other) {
                    // lets the user input a new category
                    AlertDialog input = createInputCategoryDialog(context, itemId, setted);
                    if (input != null) {
                        input.show();
                    }
                } else if (checkedId == R.id.category_delete) {
                    // confirms clearing the category
                    AlertDialog confirm = createVideoConfirmDialog(context,
                            R.string.video_dialog_confirm_clear_category,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Passing null clears the item's category.
                                    boolean result =
                                            VideoQueryUtils.setCategory(context, itemId, null);
                                    Toast.makeText(context,
                                            result ? R.string.toast_category_cleared
                                                    : R.string.toast_clearing_category_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }, null);
                    if (confirm != null) {
                        confirm.show();
                    }
                } else {
                    // sets the category of the checked button
                    for (int i = 0; i < radio.getChildCount(); i++) {
                        RadioButton button = (RadioButton)radio.getChildAt(i);
                        // A null child ends the scan without writing anything or showing a toast.
                        if (button == null) {
                            return;
                        }
                        if (button.isChecked()) {
                            String category = (String)button.getText();
                            // Re-selecting the current category writes nothing and shows no toast.
                            if ((category != null) && !category.equals(setted)) {
                                boolean result =
                                        VideoQueryUtils.setCategory(context, itemId, category);
                                Toast.makeText(context,
                                        result ? R.string.toast_category_changed
                                                : R.string.toast_category_changed_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                            // Only the first checked button counts, since a radio group holds at
                            // most one checked button.
                            return;
                        }
                    }
                }
            }
        });

        // creates AlertDialog
        AlertDialog alertDialog = builder.create();
        if (alertDialog == null) {
            return null;
        }

        // Sets setCanceledOnTouchOutside to true.
        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;
    }

    /**
     * Adds radio buttons for the categories set by the user, skipping the default categories.
     */
    private static void addUserSetCategoriesToTheGroup(Context context, RadioGroup group) {
        if ((context == null) || (group == null)) {
            return;
        }

        Cursor cursor = null;
        try {
            cursor = VideoQueryUtils.getCategoriesCursor(context);
            // An empty or missing cursor adds no buttons. The finally block still closes any
            // cursor that was returned.
            if ((cursor == null) || !cursor.moveToFirst()) {
                return;
            }

            int index = 0;
            // Titles equal to these three localized names are skipped, because the group already
            // opens with buttons for them.
            String[] defaultCategories = {
                    ResUtils.getString(context, R.string.category_music),
                    ResUtils.getString(context, R.string.category_movie),
                    ResUtils.getString(context, R.string.category_drama)
            };
            do {
                String title = CursorHelper.getString(cursor, "category");
                if (title != null) {
                    boolean isSkip = false;
                    for (String defaultCategory : defaultCategories) {
                        if (title.equals(defaultCategory)) {
                            isSkip = true;
                            break;
                        }
                    }
                    if (!isSkip) {
                        // User buttons are inserted at index + 3, right after the three default
                        // buttons, and keep cursor order. For example, the second user category
                        // lands at child 4.
                        RadioButton button = new RadioButton(context);
                        // The id is chosen per button, after the earlier ones were added, so each
                        // new button gets an id no current child holds.
                        button.setId(getValidId(group));
                        button.setText(title);
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        // inserts after the default category buttons
                        group.addView(button, index + 3, params);
                        index++;
                    }
                }
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an ID not yet used by the children of the group.
     */
    private static int getValidId(RadioGroup group) {
        // Ids are probed upward from video_user_category_id. With base holding and base+1 free,
        // base+1 is returned. With no children the loop is skipped and base + 1 comes back. If all
        // count probes are taken, base + count + 1 is returned, which no child can hold.
        int count = group.getChildCount();
        int validId = R.id.video_user_category_id;
        for (int i = 0; i < count; i++) {
            boolean matched = false;
            for (int j = 0; j < count; j++) {
                RadioButton child = (RadioButton)group.getChildAt(j);
                if (child.getId() == validId) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return validId;
            }
            validId++;
        }
        validId++;
        return validId;
    }

    /**
     * Checks the radio button whose label equals the category.
     */
    private static void updateCategoryRadioButton(Context context, RadioGroup group,
            String category) {
        if ((context == null) || (group == null) || (category == null)) {
            return;
        }
        // The first exact, case-sensitive label match is checked. When no label matches, no button
        // is checked.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton child = (RadioButton)group.getChildAt(i);
            String label = (String)child.getText();
            if ((label != null) && label.equals(category)) {
                child.setChecked(true);
                return;
            }
        }
    }

    /**
     * Creates a video dialog to input a category name and sets it to an item
     * 
     * @param context Context instance
     * @param itemId ID of the item
     * @param setted current category name
     * @return AlertDialog instance
     */
    public static AlertDialog createInputCategoryDialog(final Context context, final long itemId,
            String setted) {
        // inflate view
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }
        View dialogView = inflater.inflate(R.layout.video_dialog_category_input, null);
        if (dialogView == null) {
            return null;
        }

        final EditText edit = (EditText)dialogView.findViewById(R.id.category_input_box);
        if (edit == null) {
            return null;
        }

        // The current category is pre-filled and fully selected, so typing replaces it.
        if (setted != null) {
            // sets input category name default text, and select it
            edit.setText(setted);
            edit.setSelection(0, setted.length());
        }

        // creates AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.video_dialog_title_input_category);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            // called when OK button is clicked
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // gets characters
                Editable characters = edit.getText();
                if (characters != null) {
                    String category = characters.toString();

                    // if input string is empty, does not set the category
                    if (!TextUtils.isEmpty(category)) {
                        // Unlike the selection dialog, this writes even when the name equals the
                        // current category.
                        boolean result = VideoQueryUtils.setCategory(context, itemId, category);
                        Toast.makeText(context,
                                result ? R.string.toast_category_new_added
                                        : R.string.toast_category_new_added_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // creates AlertDialog
        AlertDialog alertDialog = builder.create();
        if (alertDialog == null) {
            return null;
        }

        // sets OnShowListener
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // called when the dialog is shown
            @Override
            public void onShow(DialogInterface dialog) {
                // request SOFT_INPUT
                InputMethodManager imm =
                        (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is requested in onShow because the edit box has to be attached to a
                // shown window before showSoftInput can target it.
                imm.showSoftInput(edit, 0);
            }
        });

        return alertDialog;
    }

    // called back when a new category is set
    public static interface InputVideoCategoryListener {
        public void onInputCategoryName(String inputCategoryName);
    }

    /**
     * Creates a video dialog to input a category name
     * 
     * @param context Context instance
     * @param inputCategory default category name
     * @param listener listener to receive the input category name
     * @return AlertDialog instance
     */
    public static AlertDialog createInputCategoryDialog(final Context context, String inputCategory,
            final InputVideoCategoryListener listener) {
        // inflate view
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }
        View dialogView = inflater.inflate(R.layout.video_dialog_category_input, null);
        if (dialogView == null) {
            return null;
        }

        final EditText edit = (EditText)dialogView.findViewById(R.id.category_input_box);
        if (edit == null) {
            return null;
        }

        // The default name is pre-filled and fully selected, so typing replaces it.
        if (inputCategory != null) {
            // sets input category name default text, and select it
            edit.setText(inputCategory);
            edit.setSelection(0, inputCategory.length());
        }

        // creates AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.video_dialog_title_input_category);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            // called when OK button is clicked
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null listener, OK only dismisses. Only non-empty text reaches the
                // listener, and whitespace-only text is passed on unchanged.
                if (listener != null) {
                    // gets characters
                    Editable characters = edit.getText();
                    if (characters != null) {
                        // converts Editable to string type
                        String category = characters.toString();

                        // if input string is empty, does not notify
                        if (!TextUtils.isEmpty(category)) {
                            // callback onInputCategoryName()
                            listener.onInputCategoryName(category);
                        }
                    }
                }
            }
        });

        // creates AlertDialog
        AlertDialog alertDialog = builder.create();
        if (alertDialog == null) {
            return null;
        }

        // sets OnShowListener
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // called when the dialog is shown
            @Override
            public void onShow(DialogInterface dialog) {
                // request SOFT_INPUT
                InputMethodManager imm =
                        (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, 0);
            }
        });

        return alertDialog;
    }

    /**
     * Creates a video dialog to input a new playlist name
     * 
     * @param context Context instance
     * @param defaultText default playlist name
     * @param listener listener to receive a created playlist name
     * @return AlertDialog instance
     */
    public static AlertDialog createInputVideoPlaylistNameDialog(final Context context,
            String defaultText, final InputVideoPlaylistListener listener) {
        // inflate view
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }
        View dialogView = inflater.inflate(R.layout.video_dialog_new_playlist_input, null);
        if (dialogView == null) {
            return null;
        }

        final EditText edit = (EditText)dialogView.findViewById(R.id.new_playlist_input_box);
        if (edit == null) {
            return null;
        }

        if (defaultText != null) {
            // sets input playlist name default text, and select it
            edit.setText(defaultText);
            edit.setSelection(0, defaultText.length());
        }

        // creates AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title string is used as the dialog message, not as its title.
        builder.setMessage(R.string.dialog_add_to_new_playlist_title);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            // called when OK button is clicked
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null listener, OK only dismisses. Empty input creates nothing.
                if (listener != null) {
                    // gets characters
                    Editable characters = edit.getText();
                    if (characters != null) {
                        // converts Editable to string type
                        String newPlaylistName = characters.toString();

                        // if input string is empty, not create playlist
                        if ((newPlaylistName != null) && !newPlaylistName.equals("")) {
                            // callback onInputPlaylistName()
                            listener.onInputPlaylistName(newPlaylistName);
                        }
                    }
                }
            }
        });

        // creates AlertDialog
        AlertDialog alertDialog = builder.create();
        if (alertDialog == null) {
            return null;
        }

        // sets OnShowListener
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // called when the dialog is shown
            @Override
            public void onShow(DialogInterface dialog) {
                // request SOFT_INPUT
                InputMethodManager imm =
                        (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, 0);
            }
        });

        return alertDialog;
    }

    // called back when a new video playlist is created
    public static interface InputVideoPlaylistListener {
        public void onInputPlaylistName(String inputPlaylistName);
    }

    // called back when a playlist is selected
    public static interface OnSelectPlaylistListener {
        public void onNewPlaylistSelected();

        public void onExistingPlaylistSelected(long playlistId);
    }

    /**
     * Creates a dialog to select a playlist.
     * 
     * @param context Context instance
     * @param titleId title ID
     * @param playlistMap list of playlist names and IDs
     * @param listener OnSelectPlaylistListener instance
     * @return AlertDialog instance
     */
    public static AlertDialog createSelectPlaylistDialog(Context context, int titleId,
            List<Pair<String, Long>> playlistMap, final OnSelectPlaylistListener listener) {
        // checks parameters
        if ((context == null) || (playlistMap == null) || (listener == null)) {
            // All three arguments are required. If any is null, no dialog is built.
            return null;
        }

        // creates inflater instance
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }

        // inflate view
        View dialogView = inflater.inflate(R.layout.dialog_playlist_add, null);
        if (dialogView == null) {
            return null;
        }

        // creates AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setView(dialogView);
        // The empty handler is enough, because AlertDialog dismisses itself on a button click.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            // called when CANCEL button is clicked
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // does nothing
            }
        });

        // creates AlertDialog
        AlertDialog dialog = builder.create();
        if (dialog == null) {
            return null;
        }
        // Sets setCanceledOnTouchOutside to true.
        dialog.setCanceledOnTouchOutside(true);

        // The list is wired after create() because its click handlers need the built dialog to
        // dismiss it. A missing list view discards that dialog.
        ListView listView = (ListView)dialogView.findViewById(R.id.playlists_list);
        if (listView == null) {
            return null;
        }

        // This is a final copy so the anonymous handlers can capture the dialog.
        final AlertDialog dialog1 = dialog;
        // prepares adapter
        ListAdapter adapter =
                new PlaylistsAddAdapter(context, playlistMap, new View.OnClickListener() {
                    // called when a "Create new playlist..." is chosen
                    @Override
                    public void onClick(View v) {
                        // callback
                        listener.onNewPlaylistSelected();

                        // dismisses dialog
                        dialog1.dismiss();
                    }
                }, new View.OnClickListener() {
                    // called when a playlist is chosen
                    @Override
                    public void onClick(View view) {
                        // The adapter takes two handlers: the first for the "Create new
                        // playlist..." entry and this one for existing playlists. A null view only
                        // dismisses.
                        if (view == null) {
                            // dismisses dialog
                            dialog1.dismiss();
                        } else {
                            try {
                                // retrieves ID of playlist
                                Long playlistId = (Long)view.getTag();
                                // A missing tag or -1 gives no callback here, but the finally
                                // block still dismisses. The item-click path instead treats -1 as
                                // the new-playlist row.
                                if ((playlistId == null) || (playlistId.longValue() == -1)) {
                                    return;
                                }

                                // callback
                                listener.onExistingPlaylistSelected(playlistId);
                            } finally {
                                // dismisses dialog
                                dialog1.dismiss();
                            }
                        }
                    }
                });
        // sets adapter to list
        listView.setAdapter(adapter);

        // sets listener to list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // called when a playlist item is clicked
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // retrieves ID
                if (view == null) {
                    // dismisses dialog
                    dialog1.dismiss();
                } else {
                    try {
                        // Row tags must be Long playlist ids, with -1 marking the new-playlist
                        // row.
                        Long playlistId = (Long)view.getTag();
                        if (playlistId == null) {
                            // Returning still passes through finally, so an untagged row dismisses
                            // the dialog with no callback.
                            return;
                        }

                        // -1 marks the "Create new playlist..." row.
                        if (playlistId.longValue() == -1) {
                            // callback
                            listener.onNewPlaylistSelected();
                        } else {
                            // callback
                            listener.onExistingPlaylistSelected(playlistId);
                        }
                    } finally {
                        // dismisses dialog
                        dialog1.dismiss();
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Creates a video dialog to confirm.
     * 
     * @param context Context instance
     * @param messageResource resource ID of message
     * @param listener View.OnClickListener instance invoked when OK is clicked
     * @return AlertDialog instance
     */
    public static AlertDialog createVideoConfirmDialog(Context context, int messageResource,
            final View.OnClickListener listener) {
        // creates instance
        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageResource);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            // called when OK button is clicked
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // callbacks
                if (listener != null) {
                    // The View listener receives null because no view is involved, so listeners
                    // must not rely on the argument.
                    listener.onClick(null);
                }
            }
        });

        // creates AlertDialog
        AlertDialog dialog = builder.create();
        if (dialog == null) {
            return null;
        }

        // Sets setCanceledOnTouchOutside to true.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Creates a video dialog to confirm.
     * 
     * @param context Context instance
     * @param messageResource resource ID of message
     * @param onOkListener View.OnClickListener instance invoked when OK is clicked
     * @param onCanceLlistener View.OnClickListener instance invoked when Cancel is clicked
     * @return AlertDialog instance
     */
    public static AlertDialog createVideoConfirmDialog(Context context, int messageResource,
            final View.OnClickListener onOkListener, final View.OnClickListener onCanceLlistener) {
        // creates instance
        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageResource);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            // called when OK button is clicked
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // callbacks
                if (onOkListener != null) {
                    onOkListener.onClick(null);
                }
            }
        });
        // Back or an outside touch dismisses the dialog without calling either listener.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            // called when Cancel button is clicked
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // callbacks
                if (onCanceLlistener != null) {
                    onCanceLlistener.onClick(null);
                }
            }
        });

        // creates AlertDialog
        AlertDialog dialog = builder.create();
        if (dialog == null) {
            return null;
        }

        // Sets setCanceledOnTouchOutside to true.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
