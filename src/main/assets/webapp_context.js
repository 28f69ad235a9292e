/*
 * The page-side half of the web-app bridge, evaluated by WebappActivity into every web app page.
 * WebappActivity fills in the app's version code, version name and night mode (plus.app) and joins
 * the lines into one before evaluating: so no line comments here, and every statement ends with a
 * semicolon.
 * Calls go to the Java object PlusNative (JsBridge): PlusNative.execute('{"method","param","callback"}').
 * A value that a method returns comes back through window[callback](value), under a generated name.
 */
(function (window) {
    var callbackSeq = 0;
    var pending = {};
    var broadcastListeners = [];
    var eventListeners = {back: [], resume: []};

    function execute(method, param, fn) {
        var callback = null;
        if (typeof fn === 'function') {
            callback = '_plusCallback' + (++callbackSeq) + '_' + new Date().getTime();
            window[callback] = function (value) {
                delete window[callback];
                fn(value);
            };
        }
        window.PlusNative.execute(JSON.stringify({method: method, param: param || {}, callback: callback}));
    }

    function dismiss(name, value) {
        var fn = pending[name];
        pending[name] = null;
        if (typeof fn === 'function') {
            fn(value);
        }
    }

    window.plus = {
        app: {
            versionCode: ${versionCode},
            versionName: '${versionName}',
            isNightMode: ${isNightMode}
        },
        execute: execute,
        close: function () {
            execute('close');
        },
        open: function (url, closeSelf) {
            execute('open', {url: url, closeSelf: !!closeSelf});
        },
        toast: function (msg) {
            execute('toast', {msg: String(msg)});
        },
        setScrollbarStyle: function (visible, paddingTop, paddingBottom) {
            execute('setScrollbarStyle', {visible: !!visible, paddingTop: paddingTop || 0, paddingBottom: paddingBottom || 0});
        },
        cache: {
            setItem: function (key, value) {
                execute('setCacheItem', {key: key, value: value});
            },
            getItem: function (key, fn) {
                execute('getCacheItem', {key: key}, fn);
            }
        },
        clipboard: {
            set: function (text) {
                execute('copy2Clickboard', {text: text});
            },
            get: function (fn) {
                execute('getClickboard', {}, fn);
            }
        },
        system: {
            openBrowser: function (url) {
                execute('broadcastSystemUrl', {url: url});
            },
            openDialer: function (phone) {
                execute('openDialer', {phone: phone});
            },
            openSms: function (mobile, content) {
                execute('openSms', {mobile: mobile, content: content});
            },
            openEmail: function (email, subject, text) {
                execute('openEmail', {email: email, subject: subject, text: text});
            }
        },
        http: {
            get: function (url, mask, fn) {
                execute('httpGet', {url: url, mask: !!mask}, function (value) {
                    fn(JSON.parse(value));
                });
            }
        },
        dialog: {
            alert: function (msg, button, fn) {
                pending.alert = fn;
                execute('alert', {msg: msg, button: button});
            },
            confirm: function (msg, leftButton, rightButton, fn) {
                pending.confirm = fn;
                execute('confirm', {msg: msg, leftButton: leftButton, rightButton: rightButton});
            },
            input: function (msg, type, button, fn) {
                pending.input = fn;
                execute('input', {msg: msg, type: type, button: button});
            },
            list: function (msg, options, fn) {
                pending.list = fn;
                execute('list', {msg: msg, options: options});
            },
            datepicker: function (type, format, fn) {
                pending.date = fn;
                execute('datepicker', {type: type, format: format});
            },
            _onAlertDismiss: function () {
                dismiss('alert');
            },
            _onConfirmDismiss: function (isAccept) {
                dismiss('confirm', isAccept);
            },
            _onInputDismiss: function (text) {
                dismiss('input', text);
            },
            _onListItemSelected: function (index) {
                dismiss('list', index);
            },
            _onDateSelect: function (date) {
                dismiss('date', date);
            }
        },
        broadcast: {
            send: function (msg) {
                execute('broadcast', {msg: JSON.stringify(msg)});
            },
            addListener: function (fn) {
                broadcastListeners.push(fn);
            },
            _onBroadcastReceive: function (msg) {
                var data = JSON.parse(msg);
                for (var i = 0; i < broadcastListeners.length; i++) {
                    broadcastListeners[i](data);
                }
            }
        },
        event: {
            addListener: function (name, fn) {
                eventListeners[name].push(fn);
            },
            _onBackPressed: function () {
                var listeners = eventListeners.back;
                for (var i = listeners.length - 1; i >= 0; i--) {
                    if (listeners[i]() === true) {
                        return true;
                    }
                }
                return false;
            },
            _onResume: function () {
                var listeners = eventListeners.resume;
                for (var i = 0; i < listeners.length; i++) {
                    listeners[i]();
                }
            }
        }
    };

    var event = document.createEvent('Event');
    event.initEvent('plusready', false, false);
    document.dispatchEvent(event);
})(window);
