// Runtime of the published site's viewer. It loads the data files the publish writes, JSONP
// scripts that call ng_jsonp_callback_handler(<json>), one at a time, and names the viewer's own
// chunks; on publish the viewer's folder name is put in front of the chunk URL below.
(function () {
    'use strict';
    var receive = null;
    var queue = Promise.resolve();

    window.ng_jsonp_callback_handler = function (data) {
        if (receive) {
            receive(data);
        }
    };

    function loadNow(url) {
        return new Promise(function (resolve) {
            var script = document.createElement('script');
            var done = function (data) {
                receive = null;
                script.remove();
                resolve(data);
            };
            receive = done;
            // A missing file, or one that made no call, gives null.
            script.onload = function () { if (receive === done) { done(null); } };
            script.onerror = function () { done(null); };
            script.src = url;
            document.head.appendChild(script);
        });
    }

    window.pagesRuntime = {
        load: function (url) {
            queue = queue.then(function () { return loadNow(url); });
            return queue;
        },
        chunk: function (e) {
            return e+"."+{"locale-base":"1e6b0f37"}[e]+".js";
        }
    };
})();
