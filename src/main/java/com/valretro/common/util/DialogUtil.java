/*
 * Builds and shows the app's standard dialogs on top of an Activity: a loading spinner, bottom and
 * centered sheets, alert, confirm, list, text input, a popup menu and a wheel-based date and time
 * picker. Three factory methods create a themed Dialog and inflate a layout into it. Alert,
 * confirm, list and input start from the centered dialog, and the date picker starts from the
 * bottom one. Each of these finds its views by id, fills in labels, wires click handlers that
 * dismiss the dialog before reporting to a caller-supplied listener, and then calls show(). The
 * popup menu uses a PopupMenu anchored to a view instead of a Dialog.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.valretro.common.R;
import com.valretro.common.ui.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DialogUtil {

    /**
     * 加载UI, 可调用 dialog.dismiss() 解除.
     *
     * @param activity
     * @param message     加载显示的文本
     * @param cancelAble  是否可以取消
     * @param cancelEvent 取消事件
     * @return
     */
    public static Dialog createLoading(Activity activity, String message, boolean cancelAble, DialogInterface.OnCancelListener cancelEvent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.common_dialog_loading, null);
        // The content is a square of 150 dp per side, converted to pixels so it scales with screen
        // density. The dialog is returned unshown, so the caller must call show() and later
        // dismiss().
        int diameter = PixUtil.dip2px(activity, 150);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setContentView(view, new ViewGroup.LayoutParams(diameter, diameter));
        // cancelAble decides whether the back key can close the dialog. The cancel listener is
        // attached only when one is given, and it fires only for such a cancel, not for a plain
        // dismiss().
        dialog.setCancelable(cancelAble);
        dialog.getWindow().setWindowAnimations(R.anim.common_null);
        // The window background comes from the loading drawable, and both the window and its decor
        // view get zero elevation, so no theme shadow is drawn around it.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_dialog_loading_bg);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        if (cancelEvent != null) dialog.setOnCancelListener(cancelEvent);
        // When StringUtil.isEmpty reports the message empty, the layout's own text in loadingText
        // is kept.
        if (!StringUtil.isEmpty(message)) {
            TextView loadingText = view.findViewById(R.id.loadingText);
            loadingText.setText(message);
        }
        return dialog;
    }


    /**
     * 创建底部对话框.
     *
     * @param activity activity
     * @param layoutId 对话框内容布局
     * @return 返回对话框
     */
    public static Dialog createBottomDialog(Activity activity, int layoutId) {
        // The window is made full width, as tall as its content and pinned to the bottom edge. The
        // dialog is returned unshown.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_dialog_bottom_bg);
        dialog.getWindow().setWindowAnimations(R.style.CommonBottomDialogAnimation);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);
        // The content view is also given MATCH_PARENT width, so it fills the full-width window set
        // above rather than keeping only its measured size.
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return dialog;
    }


    /**
     * 创建中心对话框.
     *
     * @param activity activity
     * @param layoutId 对话框内容布局
     * @return 返回对话框
     */
    public static Dialog createCenterDialog(Activity activity, int layoutId) {
        // The width is 85% of the activity's decor view; for example, 1080 px gives 918 px after
        // truncation. getWidth() is 0 until that view has been laid out, so this must be called
        // once the activity is on screen.
        int decorViewWidth = activity.getWindow().getDecorView().getWidth();
        int width = (int) (decorViewWidth * 0.85f);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_dialog_bg);
        dialog.getWindow().setWindowAnimations(R.style.CommonCenterDialogAnimation);
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);
        // Only the width is fixed here; the height follows the content.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return dialog;
    }


    /**
     * Called once the alert window is gone, whether it was closed by the button, the back key or a
     * tap outside.
     */
    public static interface OnAlertListener {
        void onDismiss();
    }


    /**
     * Alert 弹窗.
     *
     * @param activity activity
     * @param message  提示文本
     * @param listener 监听
     */
    public static void alert(Activity activity, String message, OnAlertListener listener) {
        // A null okLabel keeps the button text from the layout.
        alert(activity, message, null, listener);
    }


    /**
     * Alert 弹窗.
     *
     * @param activity activity
     * @param message  提示文本
     * @param okLabel  确定按钮标签
     * @param listener 监听
     */
    public static void alert(Activity activity, String message, String okLabel, OnAlertListener listener) {
        Dialog dialog = createCenterDialog(activity, R.layout.common_dialog_alert);
        // The back key and a tap outside can both close the alert. Because of that, the dismiss
        // listener below, not the button handler, is the one place that sees every way of closing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The views already exist here, because createCenterDialog has set the content view before
        // returning.
        View root = dialog.getWindow().getDecorView().getRootView();

        TextView messageV = root.findViewById(R.id.message);
        messageV.setText(message + "\t");

        TextView ok = root.findViewById(R.id.ok);
        if (okLabel != null) ok.setText(okLabel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // This runs for the OK button, the back key and an outside tap alike. The listener may be
        // null.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        dialog.show();
    }


    /**
     * confirmed is true for the OK button and false for the cancel button.
     */
    public static interface OnConfirmListener {
        void onConfirm(boolean confirmed);
    }


    /**
     * Confirm 弹窗.
     *
     * @param activity activity
     * @param message  提示文本
     * @param listener 监听
     */
    public static void confirm(Activity activity, String message, OnConfirmListener listener) {
        confirm(activity, message, null, null, listener);
    }


    /**
     * Confirm 弹窗.
     *
     * @param activity    activity
     * @param message     提示文本
     * @param cancelLabel 取消按钮标签
     * @param okLabel     确定按钮标签
     * @param listener    监听
     */
    public static void confirm(Activity activity, String message, String cancelLabel, String okLabel, OnConfirmListener listener) {
        Dialog dialog = createCenterDialog(activity, R.layout.common_dialog_confirm);
        // A back key press or an outside tap dismisses the dialog without calling the listener at
        // all, so the caller gets no answer in that case.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View root = dialog.getWindow().getDecorView().getRootView();

        TextView messageV = root.findViewById(R.id.message);
        messageV.setText(message + "\t");

        TextView ok = root.findViewById(R.id.ok);
        if (okLabel != null) ok.setText(okLabel);
        // Unlike alert, this calls the listener directly, so the listener must not be null.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(true);
            }
        });

        TextView cancel = root.findViewById(R.id.cancel);
        if (cancelLabel != null) cancel.setText(cancelLabel);
        // The handler is set on a fresh lookup of the same id, which is the view already held in
        // cancel.
        root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(false);
            }
        });

        dialog.show();
    }


    /**
     * index is the item's position in the items array, and label is its text.
     */
    public static interface OnListSelectListener {
        void onSelect(int index, String label);
    }


    /**
     * List 弹窗.
     *
     * @param activity activity
     * @param items    列表项数组
     * @param title    标题
     * @param cancel   取消
     * @param listener 监听
     */
    public static void list(Activity activity, String title, String[] items, String cancel, OnListSelectListener listener) {
        Dialog dialog = createCenterDialog(activity, R.layout.common_dialog_list);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View root = dialog.getWindow().getDecorView().getRootView();

        ScrollView scrollView = root.findViewById(R.id.scrollView);
        // Each row is 50 dp tall, so the scroll area asks for items × 50 dp, capped at 60% of the
        // activity's height. For example, 20 items at 3 px per dp ask for 3000 px; on a 2400 px
        // screen the cap is 1440 px and the rest scrolls. An empty array gives a height of 0.
        int scrollViewHeight = items.length * PixUtil.dip2px(activity, 50);
        int maxHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
        if (scrollViewHeight > maxHeight) scrollViewHeight = maxHeight;
        // This cast requires the scroll view's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams scrollViewParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        scrollViewParams.height = scrollViewHeight;
        scrollView.setLayoutParams(scrollViewParams);

        // A null or empty title falls back to the common_dialog_select string.
        if (StringUtil.isEmpty(title)) {
            TextView title_v = root.findViewById(R.id.title);
            title_v.setText(activity.getString(R.string.common_dialog_select));
        } else {
            TextView title_v = root.findViewById(R.id.title);
            title_v.setText(title);
        }

        LinearLayout listV = root.findViewById(R.id.list);
        LayoutInflater inflater = LayoutInflater.from(activity);
        int index = 0;
        for (String item : items) {
            TextView v = (TextView) inflater.inflate(R.layout.common_dialog_list_item, null);
            v.setText(item);
            // index changes inside the loop, so the anonymous handler cannot capture it. The
            // position travels as the row's tag instead and is read back on click.
            v.setTag(index);
            listV.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, PixUtil.dip2px(activity, 50));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog closes before the listener is told. With a null listener a click
                    // only closes the dialog.
                    if (listener != null) listener.onSelect((int) v.getTag(), ((TextView) v).getText().toString());
                }
            });
            index++;
        }

        // A null cancel label keeps the layout's text. This button only closes the dialog and
        // reports nothing.
        TextView cancelL = root.findViewById(R.id.cancel);
        if (cancel != null) cancelL.setText(cancel);
        cancelL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * List 弹窗.
     *
     * @param activity activity
     * @param items    列表项数组
     * @param title    标题
     * @param listener 监听
     */
    public static void list(Activity activity, String title, String[] items, OnListSelectListener listener) {
        list(activity, title, items, null, listener);
    }


    /**
     * List 弹窗.
     *
     * @param activity activity
     * @param items    列表项数组
     * @param listener 监听
     */
    public static void list(Activity activity, String[] items, OnListSelectListener listener) {
        list(activity, null, items, null, listener);
    }


    /**
     * Receives the field's text, which is never empty because OK ignores an empty field.
     */
    public static interface OnInputListener {
        void onInput(String text);
    }


    /**
     * 输入 弹窗.
     *
     * @param activity  activity
     * @param hint      暗提示文本
     * @param text      预填充文本
     * @param listener  监听
     */
    public static void input(Activity activity, String hint, String text, OnInputListener listener) {
        // "string" matches no case in the switch below, so the input type set in the layout is
        // used.
        input(activity, hint, text, "string", null, listener);
    }


    /**
     * 输入 弹窗.
     *
     * @param activity  activity
     * @param hint      暗提示文本
     * @param text      预填充文本
     * @param inputType 输入类型: string, int, float
     * @param okLabel   确认按钮标签
     * @param listener  监听
     */
    public static void input(Activity activity, String hint, String text, String inputType, String okLabel, OnInputListener listener) {
        Dialog dialog = createCenterDialog(activity, R.layout.common_dialog_input);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View root = dialog.getWindow().getDecorView().getRootView();

        EditText input = root.findViewById(R.id.input);
        if (hint != null) input.setHint(hint);
        if (text != null) input.setText(text);
        // Only "int" (digits) and "float" (digits with a decimal point) change the keyboard. Any
        // other value, or null, leaves the layout's setting.
        if (inputType != null) {
            switch (inputType) {
                case "int":
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case "float":
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
            }
        }

        TextView ok = root.findViewById(R.id.ok);
        if (okLabel != null) ok.setText(okLabel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty field, OK does nothing and the dialog stays open.
                if (input.getText().toString().isEmpty()) return;
                // The keyboard is hidden first. The dialog is dismissed and the text reported only
                // from the hide callback, so the listener runs after the keyboard is gone.
                KeyboardUtil.hide(activity, new KeyboardUtil.OnHideListener() {
                    @Override
                    public void onHided() {
                        dialog.dismiss();
                        listener.onInput(input.getText().toString());
                    }
                });
            }
        });

        // The keyboard is requested from the show callback, when the EditText is attached to a
        // visible window.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                KeyboardUtil.show(activity, input);
            }
        });
        dialog.show();
    }


    /**
     * index is the position of the first entry in items whose text equals the clicked title.
     */
    public static interface OnPopupMenuItemClickListener {
        void onSelect(int index, String label);
    }


    /**
     * 弹出菜单.
     *
     * @param activity
     * @param anchor
     * @param items
     * @param menuItemClickListener
     */
    public static void popupMenu(Activity activity, View anchor, String[] items, OnPopupMenuItemClickListener menuItemClickListener) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor, Gravity.NO_GRAVITY, 0, R.style.CommonPopupMenu);
        // Items are added by title only, with no ids, so a click is mapped back to its position by
        // comparing titles.
        for (String item : items) {
            popupMenu.getMenu().add(item);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String title = menuItem.getTitle().toString();
                // With duplicate labels, the first matching position is always reported. The
                // listener must not be null.
                for (int i = 0; i < items.length; i++) {
                    if (title.equals(items[i])) {
                        menuItemClickListener.onSelect(i, title);
                        break;
                    }
                }

                return false;
            }
        });
        popupMenu.show();
    }


    /**
     * dateFormatted is the chosen moment in the caller's format. timestamp is the same moment in
     * epoch milliseconds, read in the device's default time zone.
     */
    public static interface OnDateSelectedListener {
        void onSelected(String dateFormatted, long timestamp);
    }

    /**
     * The flags are distinct powers of two and combine with |. For example, Year | Month | Day = 7
     * shows only the first three wheels.
     */
    public static final int DatePicker_Mode_Year = 1;
    public static final int DatePicker_Mode_Month = 2;
    public static final int DatePicker_Mode_Day = 4;
    public static final int DatePicker_Mode_Hour = 8;
    public static final int DatePicker_Mode_Minite = 16;


    /**
     * 日期时间选择器.
     *
     * @param activity   activity
     * @param mode       显示功能模式, 组合使用 Year, Month, Day, Hour, Minite
     * @param format     日期转换格式
     * @param value      默认日期 timestamp, <= 0: 从当前日期
     * @param listener   选择日期后回调
     */
    public static void datepicker(Activity activity, int mode, String format, long value, OnDateSelectedListener listener) {
        // A value of zero or less starts the wheels at the current date and time.
        Date now = new Date();
        Date date = value > 0 ? new Date(value) : now;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Dialog dialog = createBottomDialog(activity, R.layout.common_dialog_datepicker);

        View decorView = dialog.getWindow().getDecorView();
        WheelView year = decorView.findViewById(R.id.year);
        WheelView month = decorView.findViewById(R.id.month);
        WheelView day = decorView.findViewById(R.id.day);
        WheelView hour = decorView.findViewById(R.id.hour);
        WheelView minite = decorView.findViewById(R.id.minite);

        // The year wheel lists 100 years in descending order, starting five years after the
        // current year. With current year Y the items run from Y+5 down to Y-94. A preset year
        // outside that range leaves the selection at index 0, which is Y+5.
        int yearIdx = 0;
        int yearRange = 100;
        int itemYear = Calendar.getInstance().get(Calendar.YEAR) + 5;
        String[] yearItems = new String[yearRange];
        for (int i = 0; i < yearItems.length; i++) {
            if (itemYear == calendar.get(Calendar.YEAR)) {
                yearIdx = i;
            }
            yearItems[i] = itemYear + "";
            itemYear--;
        }
        year.setItems(Arrays.asList(yearItems));
        year.setSelection(yearIdx);

        String[] monthItems = new String[12];
        for (int i = 0; i < monthItems.length; i++) {
            monthItems[i] = (i + 1) + "";
        }
        month.setItems(Arrays.asList(monthItems));
        // Calendar.MONTH is zero-based, so it maps directly to the index of the labels 1 to 12.
        month.setSelection(calendar.get(Calendar.MONTH));

        // The day wheel always offers 1 to 31, whatever month is chosen.
        String[] dayItems = new String[31];
        for (int i = 0; i < dayItems.length; i++) {
            dayItems[i] = (i + 1) + "";
        }
        day.setItems(Arrays.asList(dayItems));
        // DAY_OF_MONTH starts at 1, hence the minus one to get the index.
        day.setSelection(calendar.get(Calendar.DAY_OF_MONTH) - 1);

        String[] hourItems = new String[24];
        for (int i = 0; i < hourItems.length; i++) {
            hourItems[i] = i + "";
        }
        hour.setItems(Arrays.asList(hourItems));
        hour.setSelection(calendar.get(Calendar.HOUR_OF_DAY));

        // Minutes are offered only in steps of ten.
        String[] miniteItems = new String[] {"0", "10", "20", "30", "40", "50"};
        minite.setItems(Arrays.asList(miniteItems));
        // A preset minute such as 25 starts the wheel at its ten, "20".
        minite.setSelection(calendar.get(Calendar.MINUTE) / 10);

        decorView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Every wheel's selection is read, including wheels whose panels mode hides. A hidden
        // field therefore keeps the value it was preset from. For example, with mode 7 the hour
        // comes from value and the minute from value rounded down to ten.
        View.OnClickListener okEvent = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String yearSel = year.getSelectedItem();
                String monthSel = month.getSelectedItem();
                String daySel = day.getSelectedItem();
                String hourSel = hour.getSelectedItem();
                String miniteSel = minite.getSelectedItem();

                String formattedDateString = "";
                // Single-digit labels get a leading zero so the string matches yyyyMMddHHmm. For
                // example, year 2024, month 3, day 9, hour 7 and minute 0 give 202403090700.
                formattedDateString += (yearSel.length() == 1 ? ("0" + yearSel) : yearSel);
                formattedDateString += (monthSel.length() == 1 ? ("0" + monthSel) : monthSel);
                formattedDateString += (daySel.length() == 1 ? ("0" + daySel) : daySel);
                formattedDateString += (hourSel.length() == 1 ? ("0" + hourSel) : hourSel);
                formattedDateString += (miniteSel.length() == 1 ? ("0" + miniteSel) : miniteSel);

                // SimpleDateFormat is lenient by default, so a day past the end of the month, such
                // as 31 with month 2, rolls into the following month instead of failing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                Date dateFromString = null;
                try {
                    dateFromString = sdf.parse(formattedDateString);
                    // format is applied only to the text passed to the listener; the timestamp is
                    // the same whatever format is given.
                    SimpleDateFormat sdf2 = new SimpleDateFormat(format);
                    listener.onSelected(sdf2.format(dateFromString), dateFromString.getTime());
                } catch (ParseException e) {
                    // A parse failure is rethrown unchecked, not passed to the listener.
                    throw new RuntimeException(e);
                }
                // The dialog closes only after the listener returns.
                dialog.dismiss();
            }
        };
        decorView.findViewById(R.id.ok).setOnClickListener(okEvent);

        // A panel is visible when its flag bit is set in mode.
        decorView.findViewById(R.id.yearPanel).setVisibility((mode & DatePicker_Mode_Year) > 0 ? View.VISIBLE : View.GONE);
        decorView.findViewById(R.id.monthPanel).setVisibility((mode & DatePicker_Mode_Month) > 0 ? View.VISIBLE : View.GONE);
        decorView.findViewById(R.id.dayPanel).setVisibility((mode & DatePicker_Mode_Day) > 0 ? View.VISIBLE : View.GONE);
        decorView.findViewById(R.id.hourPanel).setVisibility((mode & DatePicker_Mode_Hour) > 0 ? View.VISIBLE : View.GONE);
        decorView.findViewById(R.id.minitePanel).setVisibility((mode & DatePicker_Mode_Minite) > 0 ? View.VISIBLE : View.GONE);

        dialog.show();
    }

}
