/*
 * Defines the native functions that page JavaScript can call. Each public method returning
 * JsInvoker builds one handler, and initInvoker stores them by method name in a static map that
 * JsBridge queries. A handler gets the calling WebappView, the JSON param object and an optional
 * callback name. Results go back either through returnData, which calls window[callback] with a
 * JSON value, or, for dialogs, through fixed functions under window.plus.dialog. Broadcasts are
 * posted on the default EventBus, where WebappActivity's BroadcastEvent handler can receive them.
 */
package com.webapp.bridge;

import android.app.Dialog;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.SystemUtil;
import com.webapp.activity.WebappActivity;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.WebappView;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PlusNative {

    private static final String tag = PlusNative.class.getSimpleName();

    /**
     * Static and shared by every instance; keys are Java method names, so a page calls "toast" to
     * reach toast(). A later put under the same name replaces the earlier one.
     */
    protected static Map<String, JsInvoker> InvokerMap = new HashMap<>();

    /**
     * 获取原生方法
     */
    public static JsInvoker getInvoker(String method) {
        // Returns null for names never registered, and JsBridge then drops the call.
        return InvokerMap.get(method);
    }

    /**
     * 递归初始化本类以及父类的方法调用器
     */
    public static void initInvoker(PlusNative plusNative, Class<?> clazz) {
        // The walk goes from clazz up to, but not including, Object. Any exception while building
        // an invoker aborts initialization as a RuntimeException.
        if (clazz != Object.class) {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                // getInvoker also returns JsInvoker but needs a String argument, so invoking it
                // with no arguments would throw; it is excluded by name.
                if (!method.getName().equals("getInvoker") // 去掉getInvoker
                        && method.getReturnType() == JsInvoker.class) { // 只执行返回的是JsInvoker的方法
                    String methodName = method.getName();
                    try {
                        // Each factory runs once here, and the returned instance is reused for
                        // every later call of that name.
                        JsInvoker invoker = (JsInvoker) method.invoke(plusNative);
                        InvokerMap.put(methodName, invoker);
                        Log.d(tag, "注入JS桥接: " + methodName);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // A subclass override still wins even though the superclass pass runs last, because
            // Method.invoke dispatches on plusNative and stores the overriding invoker again.
            initInvoker(plusNative, clazz.getSuperclass()); // 递归初始化父类
        }
    }

    /**
     * 把返回值交给页面的回调函数 window[callback], 没有回调时不返回
     */
    public static void returnData(WebappView webappView, String callback, Object value) {
        // A null or empty callback means no reply is sent at all.
        if (callback == null || callback.isEmpty()) {
            return;
        }
        // fastjson serializes the value, so a String becomes a quoted literal and null becomes
        // null. For example, callback cb1 with value abc gives
        // if(window['cb1']){window['cb1']("abc");}.
        String js = "if(window['" + callback + "']){window['" + callback + "'](" + JSON.toJSONString(value) + ");}";
        webappView.evaluateJavascript(js, null);
    }

    //--------------------------------------------------------------------------------------------

    /**
     * 关闭当前页面
     */
    public JsInvoker close() {
        // This finishes the activity that hosts the calling view; nothing is returned.
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                webappView.getActivity().finish();
            }
        };
    }

    /**
     * 设置字符串值
     */
    public JsInvoker setCacheItem() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                // The value is stored under the page-supplied key, and getCacheItem reads it back.
                KeyValueUtil.put(param.getString("key"), param.getString("value"));
            }
        };
    }

    /**
     * 获取字符串值
     */
    public JsInvoker getCacheItem() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                // A key never set yields the default null, which reaches the callback as
                // JavaScript null.
                String value = KeyValueUtil.getString(param.getString("key"), null);
                returnData(webappView, callback, value);
            }
        };
    }

    /**
     * 复制文本到剪贴板
     */
    public JsInvoker copy2Clickboard() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                String value = param.getString("text");
                // The view's context is used for the clipboard, and nothing is returned.
                SystemUtil.copyToClipboard(webappView.getContext(), value);
            }
        };
    }

    /**
     * 读取剪贴板文本
     */
    public JsInvoker getClickboard() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                // The clipboard text is returned through the callback, in the same way as
                // getCacheItem.
                String value = SystemUtil.getClipboardText(webappView.getContext());
                returnData(webappView, callback, value);
            }
        };
    }

    /**
     * 打开URL
     */
    public JsInvoker open() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                // A missing closeSelf reads as false, because getBooleanValue supplies the
                // default.
                String url = param.getString("url");
                boolean closeSelf = param.getBooleanValue("closeSelf");

                // The target opens in the current task. If the URL does not resolve to a webapp,
                // only a toast appears, yet closeSelf still finishes this screen.
                WebappActivity.openUrl(webappView.getActivity(), url, false);
                if (closeSelf) {
                    webappView.getActivity().finish();
                }
            }
        };
    }

    /**
     * 显示提示信息
     */
    public JsInvoker toast() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                String msg = param.getString("msg");
                Toast.makeText(webappView.getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * 发布系在事件
     */
    public JsInvoker broadcast() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                // msg arrives as JSON text and is parsed into an object here; WebappActivity
                // serializes it back and quotes it again for its page.
                JSONObject msg = JSON.parseObject(param.getString("msg"));
                BroadcastEvent broadcastEvent = new BroadcastEvent();
                broadcastEvent.msg = msg;
                // Posting on the default bus reaches every subscriber, so every open screen
                // registered for BroadcastEvent gets the message, including the sender's own.
                EventBus.getDefault().post(broadcastEvent);
            }
        };
    }

    /**
     * 显示信息框
     */
    public JsInvoker alert() {
        return new JsInvoker() {
            @Override
            public void run(final WebappView webappView, JSONObject param, String callback) {
                String msg = param.getString("msg");
                String btn = param.getString("button");
                // Dismissal is reported by calling window.plus.dialog._onAlertDismiss, not through
                // the callback name.
                DialogUtil.alert(webappView.getActivity(), msg, btn,
                        new DialogUtil.OnAlertListener() {
                            @Override
                            public void onDismiss() {
                                webappView.evaluateJavascript("window.plus.dialog._onAlertDismiss();", null);
                            }
                        });
            }
        };
    }

    /**
     * 显示确认框
     */
    public JsInvoker confirm() {
        return new JsInvoker() {
            @Override
            public void run(final WebappView webappView, JSONObject param, String callback) {
                String msg = param.getString("msg");
                String leftBtnTxt = param.getString("leftButton");
                String rightBtnTxt = param.getString("rightButton");
                DialogUtil.confirm(webappView.getActivity(), msg, leftBtnTxt, rightBtnTxt,
                        new DialogUtil.OnConfirmListener() {
                            @Override
                            public void onConfirm(boolean isAccept) {
                                // isAccept is substituted as a bare boolean, for example
                                // _onConfirmDismiss(true); DialogUtil decides which button counts
                                // as accept.
                                String js = "window.plus.dialog._onConfirmDismiss(${value});";
                                js = js.replace("${value}", isAccept + "");
                                webappView.evaluateJavascript(js, null);
                            }
                        });
            }
        };
    }

    /**
     * 输入框
     */
    public JsInvoker input() {
        return new JsInvoker() {
            @Override
            public void run(final WebappView webappView, JSONObject param, String callback) {
                String msg = param.getString("msg");
                String inputType = param.getString("type");
                String btnTxt = param.getString("button");
                DialogUtil.input(webappView.getActivity(), msg, null, inputType, btnTxt,
                        new DialogUtil.OnInputListener() {
                            @Override
                            public void onInput(String text) {
                                // 输入内容以转义后的字符串字面量传入js
                                String js = "window.plus.dialog._onInputDismiss(${value})";
                                // For example, the input a"b is passed as _onInputDismiss("a\"b").
                                js = js.replace("${value}", JSON.toJSONString(text));
                                webappView.evaluateJavascript(js, null);
                            }
                        });
            }
        };
    }

    /**
     * 选项框
     */
    public JsInvoker list() {
        return new JsInvoker() {
            @Override
            public void run(final WebappView webappView, JSONObject param, String callback) {
                String msg = param.getString("msg");
                JSONArray optionArray = param.getJSONArray("options");
                // The options are copied in order, so the index DialogUtil reports matches the
                // position in param options; for example, with ["A","B"], choosing B passes B's
                // index.
                String[] options = new String[optionArray.size()];
                for (int i = 0; i < options.length; i++) {
                    options[i] = optionArray.getString(i);
                }
                // The selected index is passed as a bare number to _onListItemSelected; the text
                // argument is not sent back.
                DialogUtil.list(webappView.getActivity(), msg, options, new DialogUtil.OnListSelectListener() {
                    @Override
                    public void onSelect(int index, String text) {
                        String js = "window.plus.dialog._onListItemSelected(${index});";
                        js = js.replace("${index}", index + "");
                        webappView.evaluateJavascript(js, null);
                    }
                });
            }
        };
    }

    /**
     * 日期选择框
     */
    public JsInvoker datepicker() {
        return new JsInvoker() {
            @Override
            public void run(final WebappView webappView, JSONObject param, String callback) {
                String type = param.getString("type");
                String format = param.getString("format");
                // type picks the mode flags: "date" combines year, month and day, and "month"
                // leaves out day. Any other value shows no picker and sends nothing.
                switch (type) {
                    case "date": //选择日期
                        DialogUtil.datepicker(webappView.getActivity(), DialogUtil.DatePicker_Mode_Year | DialogUtil.DatePicker_Mode_Month | DialogUtil.DatePicker_Mode_Day, format, 0, new DialogUtil.OnDateSelectedListener() {
                            @Override
                            public void onSelected(String date, long timestamp) {
                                String js = "window.plus.dialog._onDateSelect('${date}')";
                                js = js.replace("${date}", date);
                                webappView.evaluateJavascript(js, null);
                            }
                        });
                        break;
                    case "month": //选择月份
                        DialogUtil.datepicker(webappView.getActivity(), DialogUtil.DatePicker_Mode_Year | DialogUtil.DatePicker_Mode_Month, format, 0, new DialogUtil.OnDateSelectedListener() {
                            @Override
                            public void onSelected(String date, long timestamp) {
                                String js = "window.plus.dialog._onDateSelect('${date}')";
                                js = js.replace("${date}", date);
                                webappView.evaluateJavascript(js, null);
                            }
                        });
                        break;
                }
            }
        };
    }

    /**
     * 设置滚动条样式
     */
    public JsInvoker setScrollbarStyle() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                // Missing fields default to false and 0 through getBooleanValue and getIntValue,
                // so an empty param hides the scrollbar with no padding.
                boolean isVisible = param.getBooleanValue("visible");
                int paddingTop = param.getIntValue("paddingTop");
                int paddingBottom = param.getIntValue("paddingBottom");
                webappView.setScrollbarStyle(isVisible, paddingTop, paddingBottom);
            }
        };
    }

    /**
     * 用系统浏览器打开网址
     */
    public JsInvoker broadcastSystemUrl() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                // The URL goes straight to SystemUtil.openBrowser, and nothing is returned.
                String url = param.getString("url");
                SystemUtil.openBrowser(webappView.getActivity(), url);
            }
        };
    }

    /**
     * 打电话
     */
    public JsInvoker openDialer() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                // The phone value is passed as is; nothing is returned to the page.
                String phone = param.getString("phone");
                SystemUtil.openCall(webappView.getActivity(), phone);
            }
        };
    }

    /**
     * 发送短信
     */
    public JsInvoker openSms() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                String mobile = param.getString("mobile");
                String content = param.getString("content");
                // The mobile number and content are handed to SystemUtil unchanged.
                SystemUtil.openSms(webappView.getActivity(), mobile, content);
            }
        };
    }

    /**
     * 发送邮件
     */
    public JsInvoker openEmail() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject param, String callback) {
                String addressee = param.getString("email");
                String subject = param.getString("subject");
                String text = param.getString("text");
                // The addressee, subject and text come from the param fields email, subject and
                // text.
                SystemUtil.openEmail(webappView.getActivity(), addressee, subject, text);
            }
        };
    }

    /**
     * 发送Get请求
     */
    public JsInvoker httpGet() {
        return new JsInvoker() {
            @Override
            public void run(final WebappView webappView, JSONObject param, final String callback) {
                String url = param.getString("url");
                final boolean needMask = param.getBooleanValue("mask");
                // A loading dialog is created for every request but shown only when mask is true;
                // both outcomes dismiss it.
                final Dialog dialog = DialogUtil.createLoading(webappView.getActivity(), "loading", true, null);
                HttpUtil.get(webappView.getActivity(), url, new HttpUtil.HttpResponse() {
                    @Override
                    public void onStart() {
                        if (needMask) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(String url, Header[] headers, String response) {
                        dialog.dismiss();

                        // The object is serialized before returnData serializes again, so the
                        // callback receives a JSON string, not an object; for example, the body ok
                        // arrives as "{\"code\":200,\"content\":\"ok\"}".
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 200);
                        jsonObject.put("content", response);
                        returnData(webappView, callback, jsonObject.toJSONString());
                    }

                    @Override
                    public void onFailed(String url, Throwable error) {
                        dialog.dismiss();

                        JSONObject jsonObject = new JSONObject();
                        // Every failure reports code 503 with the requested URL as content; the
                        // Throwable is not passed on.
                        jsonObject.put("code", 503);
                        jsonObject.put("content", url);
                        returnData(webappView, callback, jsonObject.toJSONString());
                    }
                });
            }
        };
    }
}
