// Injected into every page that BrowserActivity shows (it may run more than once on a page).
// window.velvino.selectVideos() collects the page's video sources and hands them to the app as
// VelvinoPlusNative.onMediaResourceExtract('{"videoArray":[{"url":...,"quality":...}]}').
(function () {
    if (window.velvino) {
        return;
    }

    // Same rule as the app's request sniffing: ".m3u8" or ".mp4" before any "?"
    function isVideoUrl(url) {
        var path = url.split('?')[0];
        return path.indexOf('.m3u8') > -1 || path.indexOf('.mp4') > -1;
    }

    function absoluteUrl(url) {
        var a = document.createElement('a');
        a.href = url;
        return a.href;
    }

    // A quality such as "720p" from the element's labels, or the height of a loaded video
    function getQuality(element) {
        var names = ['data-quality', 'quality', 'label', 'size', 'res', 'title'];
        for (var i = 0; i < names.length; i++) {
            var value = element.getAttribute(names[i]);
            var match = value && /(\d{3,4})\s*p?/i.exec(value);
            if (match) {
                return match[1] + 'p';
            }
        }
        return element.videoHeight ? element.videoHeight + 'p' : '';
    }

    function selectVideos() {
        var videoArray = [];
        var urls = {};

        function add(url, quality) {
            // blob: and data: sources cannot be fetched again outside the page
            if (!url || /^(blob|data|javascript):/i.test(url)) {
                return;
            }
            url = absoluteUrl(url);
            if (urls[url]) {
                return;
            }
            urls[url] = true;
            var video = {url: url};
            if (quality) {
                video.quality = quality;
            }
            videoArray.push(video);
        }

        function selectFrom(doc) {
            var i, j;
            var videos = doc.getElementsByTagName('video');
            for (i = 0; i < videos.length; i++) {
                add(videos[i].getAttribute('src') && videos[i].src, getQuality(videos[i]));
                var sources = videos[i].getElementsByTagName('source');
                for (j = 0; j < sources.length; j++) {
                    add(sources[j].getAttribute('src') && sources[j].src, getQuality(sources[j]));
                }
                // What the player picked or was given by script
                add(videos[i].currentSrc, getQuality(videos[i]));
            }
            var metas = doc.getElementsByTagName('meta');
            for (i = 0; i < metas.length; i++) {
                var property = metas[i].getAttribute('property') || metas[i].getAttribute('name') || '';
                if (/^og:video(:url|:secure_url)?$/i.test(property)) {
                    add(metas[i].getAttribute('content'), '');
                }
            }
            var links = doc.getElementsByTagName('a');
            for (i = 0; i < links.length; i++) {
                if (links[i].href && isVideoUrl(links[i].href)) {
                    add(links[i].href, getQuality(links[i]));
                }
            }
            // Frames of the same origin; others cannot be read
            var frames = doc.getElementsByTagName('iframe');
            for (i = 0; i < frames.length; i++) {
                try {
                    if (frames[i].contentDocument) {
                        selectFrom(frames[i].contentDocument);
                    }
                } catch (e) {
                }
            }
        }

        try {
            selectFrom(document);
        } catch (e) {
            console.log('velvino.selectVideos: ' + e);
        }
        // Always answers, also with an empty list: the app closes its loading dialog on the answer
        if (window.VelvinoPlusNative) {
            window.VelvinoPlusNative.onMediaResourceExtract(JSON.stringify({videoArray: videoArray}));
        }
        return videoArray;
    }

    window.velvino = {
        selectVideos: selectVideos
    };
})();
