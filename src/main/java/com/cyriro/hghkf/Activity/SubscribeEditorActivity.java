/*
 * Lets the user view and edit one subscription config section, chosen by the index extra, as a
 * list of named JSON entries with on/off switches. Six index values are handled. searchConfig,
 * televisionList and fastVideoList hold a JSON array whose entries are named by a per-section
 * field. searchManager, videoManager and analysisApi hold a JSON object whose member names are the
 * entry names. User changes are kept as overrides in one customData JSON string in the subscribe
 * preferences, with one member per index; outside custom mode the list shows the code extra merged
 * with those overrides, and in custom mode refreshList lists the stored overrides alone. Each
 * change writes the whole customJson back, and every change except a switch toggle then rebuilds
 * the rows through parseItems and updateAdapter.
 */
package com.cyriro.hghkf.Activity;

import app.ads.AssetReader;
import app.ads.StatusBarHelper;

import app.activity.dialog.AlertDialogWrapper;
import app.activity.dialog.AlertDialogWrapper.AlertDialogBuilderWrapper;

import app.json.JsonMerger;

import app.prefs.XmlPreferences;

import app.startup.AppInitializer;

import DorveLix.ThemeColors;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.wbtrans.usapp.omni.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SubscribeEditorActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener{
	// Order must match the cases in onItemMenuClick: delete, copy title, copy content, clear all.
	public static final String[] MENU_OPTIONS = {"删除自定义", "复制标题", "复制内容", "清空全部"};
	
	// Index into the ThemeColors palettes, read from the themes preferences; slot 1 colours
	// confirm buttons, and slot 2 colours cancel buttons, switch thumbs and row logos.
	public int themeIndex;
	// Section key from the intent; it selects both the JSON shape and the member of customJson
	// that holds this section's overrides.
	public String index;
	// Default section JSON text from the intent, parsed again on each parseItems and
	// resetToDefault call.
	public String code;
	public String name;
	// In custom mode refreshList lists only the stored overrides, rows get a long-click menu, and
	// the action bar button adds instead of restoring.
	public boolean isCustom;
	public ListView listView;
	public BaseAdapter listAdapter;
	public SharedPreferences themePrefs;
	public SharedPreferences subscribePrefs;
	// Raw list of EditItem that refreshList replaces wholesale; the adapter reads this field on
	// every call, so replacing it and notifying is enough.
	public List items;
	// Row picked by the last long click; the menu actions read it.
	public EditItem selectedItem;
	// All overrides keyed by index, loaded from customData; methods mutate it and then persist the
	// whole object.
	public JSONObject customJson;
	
	// One list row: the entry's display name, its switch state and the JSON it came from. The name
	// is the key that saveItem and deleteSelectedItem match stored entries against, so it is fixed
	// once built.
	public static class EditItem {
		public boolean usable;
		public final String name;
		public JSONObject data;
		public EditItem(String name, boolean usable, JSONObject data) {
			this.name = name;
			this.usable = usable;
			this.data = data;
		}
		public static boolean isItemUsable(EditItem item) { return item.usable; }
		public static void setItemUsable(EditItem item, boolean usable) { item.usable = usable; }
		public boolean isUsable() { return usable; }
		public String getName() { return name; }
		public JSONObject getData() { return data; }
		public void setData(JSONObject data) { this.data = data; }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called ahead of super.onCreate, so the SDKs are set up before the base activity's own
		// creation runs.
		AppInitializer.initSdks(getApplication());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe_editor);
		Intent intent = getIntent();
		isCustom = intent.getBooleanExtra("isCustom", false);
		name = intent.getStringExtra("name");
		index = intent.getStringExtra("index");
		code = intent.getStringExtra("code");
		themePrefs = XmlPreferences.open(this, "themes");
		themeIndex = themePrefs.getInt("theme", 0);
		subscribePrefs = XmlPreferences.open(this, "subscribe");
		LinearLayout actionbar = findViewById(R.id.subscribe_editor_actionbar_container);
		actionbar.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
		actionbar.setBackgroundResource(R.drawable.bg_card_center);
		TextView title = actionbar.findViewById(R.id.actionbar_refresh_title);
		title.setText(name);
		// In custom mode the same action bar button shows an add icon, and onClick sends it to
		// showAddDialog instead of showRestoreDialog.
		if (isCustom) {
			ImageView add = actionbar.findViewById(R.id.actionbar_refresh);
			add.setImageResource(R.drawable.action_bar_add);
		}
		// Needs index, code, isCustom and subscribePrefs, all set above.
		loadData();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The escape key acts like back.
		if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
			finish(); return true;
		} return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		// Action bar, dialog button and list row clicks all arrive here and are told apart by view
		// id.
		switch (v.getId()) {
			case R.id.back: finish(); break;
			case R.id.actionbar_refresh: {
				if (isCustom) showAddDialog();
				else showRestoreDialog(); break; }
			case R.id.dialog_subscribe_editor_finish: {
				customEditFinishEvent(v); break; }
			case R.id.dialog_subscribe_editor_add_finish: {
				addItemViewFinishEvent(v); break; }
			case R.id.item_subscribe_parent: {
				showEditDialog(v); break; }
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Only list rows take long clicks, and getView registers them only in custom mode.
		if (v.getId() == R.id.item_subscribe_parent) {
			customItemViewOnLongClick(v); return true;
		} return false;
	}
	
	public void customItemViewOnLongClick(View itemView) {
		// Row views carry their EditItem as tag, set in getView.
		selectedItem = (EditItem) itemView.getTag();
		AlertDialogBuilderWrapper builder = new AlertDialogBuilderWrapper(this);
		builder.setTitle("请选择：");
		builder.setItems(MENU_OPTIONS, (dialog, which) -> {
			onItemMenuClick(itemView, dialog, which);
		}); builder.create().show();
	}
	
	public void showAddDialog() {
		AlertDialogWrapper dialog = new AlertDialogBuilderWrapper(this).create();
		dialog.setTitle("添加子项目");
		dialog.setCanceledOnTouchOutside(false);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_subscribe_editor_add, null);
		// The template comes from json/<index>Item.json in the assets; addItemViewFinishEvent
		// reads the same file again to detect an unchanged submit.
		String template = AssetReader.readAssetText(SubscribeEditorActivity.this, "json/" + index + "Item.json");
		TextView codeContents = dialogView.findViewById(R.id.dialog_subscribe_editor_add_text);
		codeContents.setTag(template);
		codeContents.setText(template);
		Button ok = dialogView.findViewById(R.id.dialog_subscribe_editor_add_finish);
		ok.setTextColor((int) ThemeColors.getTheme(themeIndex)[1]);
		// The button carries its dialog as tag so the shared onClick handler can close it.
		ok.setTag(dialog);
		ok.setOnClickListener(this);
		Button cancel = dialogView.findViewById(R.id.dialog_subscribe_editor_add_censer);
		cancel.setTextColor((int) ThemeColors.getTheme(themeIndex)[2]);
		cancel.setTag(dialog);
		cancel.setOnClickListener(v -> dismissDialog(v));
		dialog.setView(dialogView); dialog.show();
	}
	
	// Cancel buttons carry their dialog as tag; cancelling it dismisses the dialog.
	public static void dismissDialog(View v) {
		((AlertDialogWrapper) v.getTag()).cancel();
	}
	
	public void loadData() {
		try {
			// A missing preference falls back to an empty object; a malformed stored string ends
			// in the toast before listView or items are set.
			customJson = new JSONObject(subscribePrefs.getString("customData", "{}"));
			listView = this.findViewById(R.id.subscribe_edit_list);
			items = parseItems(index, code);
			updateAdapter();
		} catch (JSONException e) {
			Toast.makeText(this, "自定义数据异常，无法完成当前操作！", Toast.LENGTH_LONG).show();
		}
	}
	
	// Turns section JSON text into rows. Array sections take each entry's title from
	// arrayNameIndex, or an empty title if the field is absent; object sections use each member
	// name. Outside custom mode the stored overrides for this index are merged in first through
	// JsonMerger, passed ahead of the defaults. A missing usable flag counts as on. A parse
	// failure is printed and the rows built so far are returned; an index outside the six cases
	// gives an empty list.
	public List parseItems(String index, String code) {
    	List items = new ArrayList();
    	try {
    		JSONArray jsonArray = null;
    		JSONObject jsonObject = null;
    		String arrayNameIndex = null, uiTypeIndex = null;
    		switch (index) {
    			case "searchConfig": arrayNameIndex = "configName";
    				jsonArray = new JSONArray(code); break;
    			case "searchManager":
    			case "videoManager":
    			case "analysisApi": jsonObject = new JSONObject(code); break;
    			case "televisionList":
    				arrayNameIndex = "tvName";
    				uiTypeIndex = "uiType";
    				jsonArray = new JSONArray(code); break;
    			case "fastVideoList":
    				arrayNameIndex = "fvName";
    				uiTypeIndex = "extensions";
    				jsonArray = new JSONArray(code); break;
    		} if (jsonArray != null) {
				String title = "";
				// uiTypeIndex reaches the merge only for televisionList and fastVideoList; for
				// searchConfig it stays null.
				if (!isCustom && customJson.has(index)) {
					jsonArray = JsonMerger.mergeArrays(arrayNameIndex, uiTypeIndex, customJson.getJSONArray(index), jsonArray);
				} for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject parentJson = jsonArray.getJSONObject(i);
					title = parentJson.has(arrayNameIndex) ? parentJson.getString(arrayNameIndex) : "";
					items.add(new EditItem(title, parentJson.optBoolean("usable", true), parentJson));
				}
				return items;
			} else if (jsonObject != null) {
				if (!isCustom && customJson.has(index)) {
					jsonObject = JsonMerger.mergeObjects(customJson.getJSONObject(index), jsonObject);
				} for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
					String title = iter.next();
					JSONObject parentJson = jsonObject.getJSONObject(title);
					items.add(new EditItem(title, parentJson.optBoolean("usable", true), parentJson));
				}
				return items;
			}
    	} catch (JSONException e) { e.printStackTrace(); } return items;
    }
	
	// The first call builds and attaches the adapter; later calls only notify, relying on the
	// adapter reading the current items field.
	public void updateAdapter() {
		if (listAdapter == null) {
			listAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return items.size();
				}
				@Override
				public Object getItem(int position) {
					return items.get(position);
				}
				@Override
				public long getItemId(int position) {
					return position;
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					EditItem editItem = (EditItem) items.get(position);
					// Each row is inflated fresh instead of reusing convertView, so the switch
					// never holds a listener from an earlier row when setChecked runs below.
					View itemView = getLayoutInflater().inflate(R.layout.item_subscribe_edit, parent, false);
					itemView.setTag(editItem);
					TextView name = itemView.findViewById(R.id.item_subscribe_edit_name);
					name.setText(editItem.getName());
					SwitchCompat switcher = itemView.findViewById(R.id.item_subscribe_edit_switch);
					// setChecked runs before the listener is attached, so filling the row does not
					// count as a user toggle.
					switcher.setChecked(editItem.isUsable());
					// The position tag tells toggleItemUsable which entry of items to change.
					switcher.setTag(position);
					switcher.setOnCheckedChangeListener((button, bool) -> onCheckedChanged(button, bool));
					ColorStateList states = ColorStateList.valueOf((int) ThemeColors.getTheme(themeIndex)[2]);
					switcher.setThumbTintList(states);
					switcher.setTrackTintList(ColorStateList.valueOf(Color.parseColor("#33000000")));
					View logo = itemView.findViewById(R.id.item_subscribe_edit_logo);
					logo.setBackgroundTintList(states);
					itemView.setOnClickListener(SubscribeEditorActivity.this);
					if (isCustom) itemView.setOnLongClickListener(SubscribeEditorActivity.this);
					return itemView;
				}
				public final void onCheckedChanged(CompoundButton button, boolean bool) {
					toggleItemUsable((int) button.getTag(), bool);
				}
			};
			listView.setAdapter(listAdapter);
		} else listAdapter.notifyDataSetChanged();
	}
	
	// which is the index of the picked MENU_OPTIONS entry.
	public final void onItemMenuClick(View view, DialogInterface unused, int which) {
		switch (which) {
			case 0: { deleteSelectedItem(); break; }
			case 1: { copyItemTitle(view); break; }
			case 2: { copyCustomJson(); break; }
			case 3: { clearCustomData(); break; }
		}
	}
	
	private void copyItemTitle(View view) {
		// Reads the title shown in the row view rather than from selectedItem.
		String title = ((TextView) view.findViewById(R.id.item_subscribe_edit_name)).getText().toString();
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("复制标题", title));
		Toast.makeText(this, "已复制！", Toast.LENGTH_LONG).show();
	}
	
	public void copyCustomJson() {
		// Parsing into a LinkedHashMap keeps the entry's key order when fastjson pretty-prints it,
		// and WriteMapNullValue writes null members instead of dropping them.
		String jsonString = JSON.toJSONString(JSON.parseObject(selectedItem.getData().toString(), new TypeReference<LinkedHashMap<String, Object>>() {}), 
				SerializerFeature.PrettyFormat , SerializerFeature.WriteMapNullValue , SerializerFeature.WriteDateUseDateFormat);
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("复制自定义内容", jsonString));
		Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
	}
	
	// Reached from the action bar button outside custom mode; the positive button calls
	// resetToDefault.
	public void showRestoreDialog() {
		AlertDialogWrapper dialog = new AlertDialogBuilderWrapper(this).create();
		dialog.setMessage("您将还原订阅的数据，编辑过的内容将被清空！");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续", (unused, which) -> { onRestoreConfirm(unused, which); });
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (unused, which) -> { onDialogCancel(unused, which); });
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((int) ThemeColors.getTheme(themeIndex)[1]);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((int) ThemeColors.getTheme(themeIndex)[2]);
	}
	
	public final void onRestoreConfirm(DialogInterface unused, int which) {
		try {
			resetToDefault();
			Toast.makeText(this, "已还原", Toast.LENGTH_SHORT).show();
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	public static void onDialogCancel(DialogInterface d, int w) {}
	
	// The in-memory flag is inverted, while b is what goes into the JSON and to saveItem; getView
	// seeds the switch from that same flag, so each real toggle leaves the two equal.
	public void toggleItemUsable(int position, boolean b) {
		EditItem item = (EditItem) items.get(position);
		EditItem.setItemUsable(item, !EditItem.isItemUsable(item));
		try {
			// The usable member is written into the entry JSON itself, so the override saved by
			// saveItem keeps the off state.
			item.getData().putOpt("usable", b);
			saveItem(item, b);
			// Outside custom mode, switching off stores the entry as an override, which the toast
			// reports; switching back on removes that override in saveItem.
			if (!b && !isCustom) Toast.makeText(this, "已存为自定义数据！", Toast.LENGTH_SHORT).show();
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	// Writes one row's state into this section's overrides and persists all of customJson. Array
	// sections rebuild the stored array without entries whose name equals the item's; in custom
	// mode the item replaces a match in place, outside it the item is appended only when b is
	// false. With stored [A, B] and item B: custom gives [A, B'], non-custom with b false gives
	// [A, B'], with b true gives [A]. Object sections remove the member when non-custom and b is
	// true, and put it otherwise.
	public void saveItem(EditItem item, boolean b) throws JSONException {
		
		JSONObject jsonObject = getJsonObject();
		JSONArray jsonArray = getJsonArray();
		String arrayNameIndex = getArrayKey();
		if (jsonArray != null) {
			JSONArray newSourceJsonArray = new JSONArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject parentJson = jsonArray.getJSONObject(i);
				// getString throws if a stored entry lacks the name field, which stops the save
				// before anything is written.
				if (parentJson.getString(arrayNameIndex).equals(item.getName())) {
					if (isCustom) newSourceJsonArray.put(item.getData());
				} else newSourceJsonArray.put(parentJson);
			} if (!isCustom && !b) newSourceJsonArray.put(item.getData());
			customJson.putOpt(index, newSourceJsonArray);
		} if (jsonObject != null) {
			// getJsonObject returns customJson's own member when present, so this edits it in
			// place.
			if (!isCustom && b) jsonObject.remove(item.getName());
			else jsonObject.putOpt(item.getName(), item.getData());
			customJson.putOpt(index, jsonObject);
		}
		SharedPreferences.Editor editor = subscribePrefs.edit();
		editor.putString("customData", customJson.toString());
		editor.apply();
	}
	
	// Deletion matches by name, so all stored array entries sharing the selected name are removed.
	// The toast shows only when no JSONException stopped the delete.
	public void deleteSelectedItem() {
		
		try {
			JSONObject jsonObject = getJsonObject();
			JSONArray jsonArray = getJsonArray();
			String arrayNameIndex = getArrayKey();
			if (jsonArray != null) {
				JSONArray newSourceJsonArray = new JSONArray();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject parentJson = jsonArray.getJSONObject(i);
					if (!parentJson.getString(arrayNameIndex).equals(selectedItem.getName()))
						newSourceJsonArray.put(parentJson);
				} customJson.putOpt(index, newSourceJsonArray);
			} if (jsonObject != null) {
				String itemName = selectedItem.getName();
				// The member is written back even when nothing was removed, so a first delete
				// still creates this section's entry in customJson.
				if (jsonObject.has(itemName)) jsonObject.remove(itemName);
				customJson.putOpt(index, jsonObject);
			}
			SharedPreferences.Editor editor = subscribePrefs.edit();
			editor.putString("customData", customJson.toString());
			editor.apply();
			refreshList();
			Toast.makeText(this, "已删除！", Toast.LENGTH_SHORT).show();
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	// Replaces this section's overrides with an empty container of the right shape; a non-null
	// getArrayKey marks an array section.
	public void clearCustomData() {
		try {
			String arrayNameIndex = getArrayKey();
			if (arrayNameIndex != null) customJson.putOpt(index, new JSONArray());
			else customJson.putOpt(index, new JSONObject());
			SharedPreferences.Editor editor = subscribePrefs.edit();
			editor.putString("customData", customJson.toString());
			editor.apply();
			refreshList();
			Toast.makeText(this, "已清空！", Toast.LENGTH_SHORT).show();
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	// Custom mode lists customJson's member for index, and getString throws when it is missing,
	// leaving the old rows shown. Otherwise the defaults in code are merged again with the current
	// overrides.
	public void refreshList() {
		try {
			if (isCustom) items = parseItems(index, customJson.getString(index));
			else items = parseItems(index, code);
			updateAdapter();
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	// Stores the merge of the parsed defaults from code and the stored overrides as this section's
	// overrides, then saves and refreshes. Here the defaults are passed first and the overrides
	// second, the reverse of the order parseItems uses, for both mergeArrays and mergeObjects.
	public void resetToDefault() throws JSONException {
    	
    	JSONObject jsonObject = getJsonObject();
		JSONArray jsonArray = getJsonArray();
		String arrayNameIndex = getArrayKey();
		JSONObject rJsonObject = null;
		JSONArray rJsonArray = null;
		String uiTypeIndex = null;
		switch (index) {
			case "searchConfig": rJsonArray = new JSONArray(code); break;
			case "searchManager":
			case "analysisApi":
			case "videoManager": rJsonObject = new JSONObject(code); break;
			case "fastVideoList": rJsonArray = new JSONArray(code); uiTypeIndex = "extensions"; break;
			case "televisionList": rJsonArray = new JSONArray(code); uiTypeIndex = "uiType"; break;
		}
		if (arrayNameIndex != null) {
			customJson.putOpt(index, JsonMerger.mergeArrays(arrayNameIndex, uiTypeIndex, rJsonArray, jsonArray));
		} else customJson.putOpt(index, JsonMerger.mergeObjects(rJsonObject, jsonObject));
		SharedPreferences.Editor editor = subscribePrefs.edit();
		editor.putString("customData", customJson.toString());
		editor.apply(); refreshList();
    }
	
	// Name field for array sections; null marks an object section or any other index.
	public String getArrayKey() {
		switch (index) {
    		case "searchConfig": return "configName";
			case "fastVideoList": return "fvName";
			case "televisionList": return "tvName";
		} return null;
	}
	
	// Returns the stored array itself when present, so putting into it changes customJson
	// directly; otherwise a detached empty array that callers must store with putOpt. Null for
	// object sections.
	public JSONArray getJsonArray() throws JSONException {
		switch (index) {
    		case "searchConfig": {
				if (customJson.has(index)) return customJson.getJSONArray(index);
				else return new JSONArray();
			}
			case "fastVideoList":
			case "televisionList": {
				if (customJson.has(index)) return customJson.getJSONArray(index);
				else return new JSONArray();
			}
		} return null;
	}
	
	// Same contract as getJsonArray for the three object sections: the live stored object, a
	// detached empty one, or null.
	public JSONObject getJsonObject() throws JSONException {
		switch (index) {
    		case "searchManager":
    		case "videoManager":
    		case "analysisApi": {
				if (customJson.has(index)) return customJson.getJSONObject(index);
				else return new JSONObject();
			}
		} return null;
	}

	// Shows the row's JSON pretty-printed for editing. The printed text is also the text view's
	// tag so customEditFinishEvent can spot an unedited submit, the EditItem rides on the dialog
	// root view, and the OK button carries the dialog and routes through onClick.
	public void showEditDialog(View itemView) {
		
		AlertDialogBuilderWrapper builder = new AlertDialogBuilderWrapper(this);
		AlertDialogWrapper dialog = builder.create();
		dialog.setTitle("编辑数据");
		dialog.setCanceledOnTouchOutside(false);
		EditItem editItem = (EditItem) itemView.getTag();
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_subscribe_editor, null);
		dialogView.setTag(editItem);
		String jsonCode = JSON.toJSONString(JSON.parseObject(editItem.getData().toString(), new TypeReference<LinkedHashMap<String, Object>>() {}), 
				SerializerFeature.PrettyFormat , SerializerFeature.WriteMapNullValue , SerializerFeature.WriteDateUseDateFormat);
		TextView codeContents = dialogView.findViewById(R.id.dialog_subscribe_editor_text);
		codeContents.setTag(jsonCode);
		codeContents.setText(jsonCode);
		Button ok = dialogView.findViewById(R.id.dialog_subscribe_editor_finish);
		ok.setTextColor((int) ThemeColors.getTheme(themeIndex)[1]);
		ok.setTag(dialog);
		ok.setOnClickListener(this);
		Button cancel = dialogView.findViewById(R.id.dialog_subscribe_editor_censer);
		cancel.setTextColor((int) ThemeColors.getTheme(themeIndex)[2]);
		cancel.setTag(dialog);
		cancel.setOnClickListener(v -> dismissEditDialog(v));
		dialog.setView(dialogView); dialog.show();
	}
	
	public static void dismissEditDialog(View v) {
		((AlertDialogWrapper) v.getTag()).cancel();
	}
	
	public void customEditFinishEvent(View v) {
		
		// Expects the OK button two levels below the dialog root that showEditDialog tagged with
		// the EditItem.
		ViewGroup parent = (ViewGroup) v.getParent().getParent();
		EditItem editItem = (EditItem) parent.getTag();
		TextView codeContents = parent.findViewById(R.id.dialog_subscribe_editor_text);
		String newCode = codeContents.getText().toString();
		String originalCode = (String) codeContents.getTag();
		AlertDialogWrapper dialog = (AlertDialogWrapper) v.getTag();
		// Compared with the pretty-printed text, so even whitespace changes count as an edit.
		if (newCode.equals(originalCode)) {
			Toast.makeText(this, "未修改！", Toast.LENGTH_SHORT).show();
			dialog.cancel(); return;
		} try {
			JSONObject newJson = new JSONObject(newCode);
			editItem.setData(newJson);
			// Passing false turns an edited non-custom entry into an override and replaces the
			// same-named entry in custom mode, per saveItem's cases.
			saveItem(editItem, false);
			Toast.makeText(this, "已存为自定义数据！", Toast.LENGTH_SHORT).show();
			dialog.cancel();
			refreshList();
		} catch (JSONException e) { e.printStackTrace();
			Toast.makeText(this, "格式异常，请检查！", Toast.LENGTH_SHORT).show();
		}
	}
	
	// Checks the text typed into the add dialog, turns it into a JSON object and adds it as a new
	// entry in this section's overrides.
	public void addItemViewFinishEvent(View v) {
		
		AlertDialogWrapper dialog = (AlertDialogWrapper) v.getTag();
		ViewGroup parent = (ViewGroup) v.getParent().getParent();
		TextView templateCodeTextView = parent.findViewById(R.id.dialog_subscribe_editor_add_text);
		String inputCode = templateCodeTextView.getText().toString();
		
		// Text identical to the asset template counts as unedited, and the dialog stays open.
		if (inputCode.equals(AssetReader.readAssetText(this, "json/" + index + "Item.json"))) {
			Toast.makeText(this, "内容未修改！", Toast.LENGTH_SHORT).show(); return;
		}
		
		// 去除 # 开头的注释行
		String cleanedCode = Pattern.compile("^\\s*#.*", Pattern.MULTILINE).matcher(inputCode).replaceAll("");
		
		try {
			// 智能处理：如果不是以{开头且不是[开头，尝试包装成对象
			String trimmed = cleanedCode.trim();
			if (!trimmed.isEmpty() && !trimmed.startsWith("{") && !trimmed.startsWith("[")) {
				// 如果以"开头，可能是用户只输入了键值对，需要包装
				if (trimmed.startsWith("\"")) {
					// For example "url":"x" becomes {"url":"x"}; the untrimmed text is wrapped, so
					// surrounding whitespace ends up inside the braces.
					cleanedCode = "{" + cleanedCode + "}";
				}
			}
			
			// 转换成JSON
			JSONObject newData = new JSONObject(cleanedCode);
			
			// 获取对应的保存目标
			JSONObject jsonObject = getJsonObject();
			JSONArray jsonArray = getJsonArray();
			String arrayNameIndex = getArrayKey();
			
			String itemTitle = ((TextView) parent.findViewById(R.id.dialog_subscribe_editor_add_name)).getText().toString();
			// A title is required unless this is an array section and the JSON already carries the
			// name field; a whitespace-only title counts as blank. Object sections always need it,
			// since it becomes the member name.
			if ((TextUtils.isEmpty(itemTitle) || itemTitle.matches("\\s*")) 
					&& (arrayNameIndex == null || TextUtils.isEmpty(newData.optString(arrayNameIndex, "")))) { 
				Toast.makeText(this, "请输入名称！", Toast.LENGTH_SHORT).show(); return; }
			
			if (arrayNameIndex != null) {
				// The JSON's own name field wins over the typed title, and the chosen name is
				// written back so later name matching finds the entry.
				String key = newData.optString(arrayNameIndex, itemTitle);
				newData.putOpt(arrayNameIndex, key);
				jsonArray.put(newData);
				// putOpt is needed because getJsonArray may have returned a detached empty array.
				customJson.putOpt(index, jsonArray);
			} else {
				// An existing member with the same title is overwritten by putOpt.
				jsonObject.putOpt(itemTitle, newData);
				customJson.putOpt(index, jsonObject);
			}
			
			SharedPreferences.Editor editor = subscribePrefs.edit();
			editor.putString("customData", customJson.toString());
			editor.apply();
			
			refreshList();
			Toast.makeText(this, "已添加！", Toast.LENGTH_SHORT).show();
			((AlertDialogWrapper) dialog).cancel();
			
		} catch (JSONException e) {
			e.printStackTrace();
			
			// 给出更具体的错误提示
			String errorMsg = "Json格式异常！";
			// The hint is picked by substrings of the org.json exception message; any other
			// message keeps the generic text.
			if (e.getMessage() != null) {
				if (e.getMessage().contains("Value") && e.getMessage().contains("of type")) {
					errorMsg = "Json格式异常：请确保内容以 { 开头，以 } 结尾";
				} else if (e.getMessage().contains("Unterminated")) {
					errorMsg = "Json格式异常：引号或括号未闭合";
				} else if (e.getMessage().contains("Expected")) {
					errorMsg = "Json格式异常：格式错误，请检查逗号和引号";
				}
			}
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

}
