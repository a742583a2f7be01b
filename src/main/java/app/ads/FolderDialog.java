/*
 * Bottom sheets let the user pick a folder for a favorite or create a new one.
 * showSelectFolderDialog lists a favorites row plus every folder from FolderDao, each with its
 * description or its count from EnshrineFolderDao, and reports the choice to FolderSelectListener.
 * The create button switches to showCreateFolderDialog, whose cancel reopens the list and whose
 * confirm validates, inserts and reports through onFolderCreated. A folder's name is stored in the
 * PageResult url field and its description in the title field.
 */
package app.ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wbtrans.usapp.omni.R;

import app.history.EnshrineFolderDao;
import app.history.FolderDao;
import app.history.PageResult;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import DorveLix.ThemeColors;

import java.util.ArrayList;

public class FolderDialog {

    public final Context context;
    /**
     * The theme index is read once from the themes preferences at construction, so later changes
     * to that preference are not seen by this instance.
     */
    public final int theme;
    public final FolderDao repository;
    /**
     * Supplies the per-folder count that is shown when a folder has no description.
     */
    public final EnshrineFolderDao folderStats;
    /**
     * Optional, because every call site checks it for null, so the dialogs work without one.
     */
    public FolderSelectListener listener;

    /**
     * Builds both DAOs on one shared DatabasePathContext.
     */
    public FolderDialog(Context context) {
        this.context = context;
        DatabasePathContext databasePathContext =  new DatabasePathContext(context);
        this.repository = new FolderDao(databasePathContext);
        this.folderStats = new EnshrineFolderDao(databasePathContext);
        this.theme = XmlPreferences.open(context, "themes")
                .getInt("theme", 0);
    }

    /**
     * Uses DAOs supplied by the caller instead of building its own.
     */
    public FolderDialog(Context context, FolderDao repository, EnshrineFolderDao folderStats) {
        this.context = context;
        this.repository = repository;
        this.folderStats = folderStats;
        this.theme = XmlPreferences.open(context, "themes")
                .getInt("theme", 0);
    }

    public void setListener(FolderSelectListener listener) {
        this.listener = listener;
    }

    public void showSelectFolderDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_select_folder, null);
        bottomSheetDialog.setContentView(dialogView);
        // Clearing the design_bottom_sheet background lets the inflated layout's own background
        // show instead of the default sheet background.
        if (bottomSheetDialog.getWindow() != null) {
            View bottomSheet = bottomSheetDialog.getWindow()
                    .findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        LinearLayout folderListContainer = dialogView.findViewById(R.id.folder_list_container);
        View folderScrollView = dialogView.findViewById(R.id.folder_scroll_view);
        View btnCreateNewFolder = dialogView.findViewById(R.id.btn_create_new_folder);

        // Folders are queried on every show, so a folder created in the other sheet appears when
        // this one is reopened.
        ArrayList<PageResult> folders = repository.listFolders();
        int itemHeight = DensityUtil.dpToPx(context, 56);
        // The +1 counts the favorites row. Beyond four rows, the scroll view is fixed at four 56
        // dp rows. Example: 5 folders make 6 rows, so the height becomes 224 dp in pixels and the
        // rest scrolls.
        if (folders.size() + 1 > 4) {
            ViewGroup.LayoutParams params = folderScrollView.getLayoutParams();
            params.height = itemHeight * 4;
            folderScrollView.setLayoutParams(params);
        }

        // The first row uses id -1, which createItemView draws with the check icon and
        // onAddToFavoritesClicked reports as no folder.
        View itemAddToFavorites = createItemView("", "直接添加到收藏，不归入任何文件夹", -1, v -> onAddToFavoritesClicked(bottomSheetDialog, v));
        folderListContainer.addView(itemAddToFavorites);

        for (PageResult folder : folders) {
            // One count query runs per folder, and the count is shown only when the folder's
            // stored description is empty.
            int videoCount = folderStats.countByFolder(folder.getId());
            String description = folder.getTitle();
            if(TextUtils.isEmpty(description)) {
                description = videoCount + "";
            }
            // The row title is the folder's url field, which onCreateConfirmClicked fills with the
            // folder name.
            View itemView = createItemView(folder.getUrl(), description, folder.getId(), v -> onFolderItemClicked(folder, bottomSheetDialog, v));
            folderListContainer.addView(itemView);
        }

        btnCreateNewFolder.setOnClickListener(v -> onCreateNewFolderClicked(bottomSheetDialog, v));
        bottomSheetDialog.show();
    }

    public final void onAddToFavoritesClicked(BottomSheetDialog bottomSheetDialog, View view) {
        // The listener is called before the sheet is dismissed. The id -1 marks the favorites row,
        // not a database folder.
        if (listener != null) {
            listener.onFolderSelected(-1, "");
        }
        bottomSheetDialog.dismiss();
    }

    public final void onFolderItemClicked(PageResult item, BottomSheetDialog bottomSheetDialog, View view) {
        if (listener != null) {
            // Reports the folder's id and its name, which is read from the url field.
            listener.onFolderSelected(item.getId(), item.getUrl());
        }
        bottomSheetDialog.dismiss();
    }

    public final void onCreateNewFolderClicked(BottomSheetDialog bottomSheetDialog, View view) {
        // The selection sheet closes first so that only one sheet shows at a time.
        bottomSheetDialog.dismiss();
        showCreateFolderDialog();
    }

    /**
     * Builds one row in code: an icon, then a vertical text column with zero width and weight 1 so
     * that it takes the remaining width.
     */
    public final View createItemView(String title, String description, int folderId, View.OnClickListener listener) {
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int padding = DensityUtil.dpToPx(context, 16);
        itemLayout.setPadding(padding, DensityUtil.dpToPx(context, 12), padding, DensityUtil.dpToPx(context, 12));
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The theme's selectableItemBackground gives the row touch feedback, and the TypedArray is
        // recycled once the drawable has been read.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        itemLayout.setBackground(typedArray.getDrawable(0));
        typedArray.recycle();
        ImageView iconView = new ImageView(context);
        // A 40 dp box with 8 dp padding on each side leaves 24 dp for the icon itself.
        int iconSize = DensityUtil.dpToPx(context, 40);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconView.setLayoutParams(iconParams);
        iconView.setPadding(DensityUtil.dpToPx(context, 8), DensityUtil.dpToPx(context, 8),
                DensityUtil.dpToPx(context, 8), DensityUtil.dpToPx(context, 8));
        // folderId -1 is the favorites row and gets the check icon; any other id gets the folder
        // icon.
        if(folderId == -1) {
            iconView.setImageResource(R.drawable.ic_check_circle);
        } else {
            iconView.setImageResource(R.drawable.ic_folder);
        }
        iconView.setColorFilter(0xFF888888);
        iconView.setBackgroundResource(R.drawable.bg_folder_icon);
        itemLayout.addView(iconView);
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textLayoutParams.leftMargin = DensityUtil.dpToPx(context, 12);
        textLayout.setLayoutParams(textLayoutParams);
        TextView titleTextView = new TextView(context);
        titleTextView.setText(title);
        titleTextView.setTextSize(15);
        titleTextView.setTextColor(0xFF333333);
        textLayout.addView(titleTextView);
        // The description line is left out when empty, and otherwise cut to one line with a
        // trailing ellipsis.
        if (!TextUtils.isEmpty(description)) {
            TextView descTextView = new TextView(context);
            descTextView.setText(description);
            descTextView.setTextSize(12);
            descTextView.setTextColor(0xFF888888);
            descTextView.setMaxLines(1);
            descTextView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.topMargin = DensityUtil.dpToPx(context, 2);
            descTextView.setLayoutParams(descParams);
            textLayout.addView(descTextView);
        }
        itemLayout.addView(textLayout);
        // The caller passes in the click listener, so each row carries its own folder or favorites
        // action.
        itemLayout.setOnClickListener(listener);
        return itemLayout;
    }

    public final void showCreateFolderDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_create_folder, null);
        bottomSheetDialog.setContentView(dialogView);
        if (bottomSheetDialog.getWindow() != null) {
            View bottomSheet = bottomSheetDialog.getWindow().findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);

        }
        EditText etFolderName = dialogView.findViewById(R.id.dialog_folder_name);
        EditText etFolderDescription = dialogView.findViewById(R.id.dialog_folder_description);
        View btnCancel = dialogView.findViewById(R.id.dialog_folder_cancel);
        View btnConfirm = dialogView.findViewById(R.id.dialog_folder_confirm);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background.
        Drawable bg = btnConfirm.getBackground().mutate();
        Drawable wrappedBg = bg;
        // The tint is the second entry of the array that ThemeColors returns for the current theme
        // index, cast to Integer.
        wrappedBg.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(theme)[1]));
        btnConfirm.setBackground(wrappedBg);
        btnCancel.setOnClickListener(v -> onCreateCancelClicked(bottomSheetDialog, v));
        btnConfirm.setOnClickListener(v -> onCreateConfirmClicked(etFolderName, etFolderDescription,
                bottomSheetDialog, v));
        bottomSheetDialog.show();
    }

    public final void onCreateCancelClicked(BottomSheetDialog bottomSheetDialog, View view) {
        // Cancel builds a fresh selection sheet, because the earlier one was dismissed when this
        // sheet opened.
        bottomSheetDialog.dismiss();
        showSelectFolderDialog();
    }

    public final void onCreateConfirmClicked(EditText etFolderName, EditText etFolderDescription,
                                        BottomSheetDialog bottomSheetDialog, View view) {
        String folderName = etFolderName.getText().toString().trim();
        String folderDescription = etFolderDescription.getText().toString().trim();
        // A name that is empty after trimming shows a toast and leaves the sheet open for editing.
        if (TextUtils.isEmpty(folderName)) {
            Toast.makeText(context, "请输入文件夹名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // Duplicates are judged on the name and description pair, so the same name with a
        // different description is allowed.
        if (repository.existsFolder(folderName, folderDescription)) {
            Toast.makeText(context, "已存在相同名称和描述的文件夹", Toast.LENGTH_SHORT).show();
            return;
        }
        PageResult folder = new PageResult();
        folder.setUrl(folderName);
        folder.setTitle(folderDescription);
        folder.setTime(System.currentTimeMillis());
        // The id returned by insertFolder is narrowed to int for the listener. After a successful
        // create the sheet closes and the selection sheet is not reopened.
        long id = repository.insertFolder(folder);
        bottomSheetDialog.dismiss();
        if (listener != null) {
            listener.onFolderCreated((int) id, folderName);
        }
    }

    /**
     * onFolderSelected fires for an existing row, or with -1 for the favorites row.
     * onFolderCreated fires after a successful insert.
     */
    public interface FolderSelectListener {
        void onFolderSelected(int folderId, String folderName);
        void onFolderCreated(int folderId, String folderName);
    }
}
