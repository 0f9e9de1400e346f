/* valrarix_inject: the browser's media detector. BrowserActivity.inject() runs it (after setting
   window.__valrarixP to the tab's platform) many times per page, so it sets itself up only once.
   Defines window.__vkMedia() and window.__valrarixLink(), which the download button's probe
   reads, and talks to the app through window.ValrarixBridge (download(url), scroll(dy)). */
(function () {
  var w = window, d = document;

  /* What the page plays: the playing media element, else the largest one on screen.
     Returns {u: media URL, t: title, p: poster, d: duration in s, h: video height, audio}
     or null when there is no element with an http(s) source (blob/MSE players give null,
     so the app falls back to the page URL). */
  w.__vkMedia = function () {
    var els = d.querySelectorAll('video,audio'), best = null, bestArea = -1, i, el;
    for (i = 0; i < els.length; i++) {
      el = els[i];
      if (!srcOf(el)) continue;
      if (!el.paused && !el.ended && el.currentTime > 0) { best = el; break; }
      var area = 0;
      if (el.tagName === 'VIDEO' && el.getBoundingClientRect) {
        var r = el.getBoundingClientRect();
        var vw = w.innerWidth || 0, vh = w.innerHeight || 0;
        var x = Math.max(0, Math.min(r.right, vw) - Math.max(r.left, 0));
        var y = Math.max(0, Math.min(r.bottom, vh) - Math.max(r.top, 0));
        area = x * y;
      }
      if (area > bestArea) { best = el; bestArea = area; }
    }
    if (!best) return null;
    var isAudio = best.tagName === 'AUDIO' || /\.(mp3|m4a|aac|ogg|wav)(\?|#|$)/i.test(srcOf(best));
    var m = {
      u: srcOf(best),
      p: best.poster || meta('og:image') || '',
      d: isFinite(best.duration) && best.duration > 0 ? best.duration : 0,
      h: isAudio ? 0 : (best.videoHeight || 0),
      audio: isAudio
    };
    var t = best.getAttribute('title') || best.getAttribute('aria-label') || meta('og:title') || d.title;
    if (t) m.t = t; /* left out when empty, so the app uses the WebView's title */
    return m;
  };

  /* A page link (the permalink of the post being watched) when the platform's finder has one,
     else ''. Only TikTok has a finder (window.__vkTtLink, from valrarix_tt). */
  w.__valrarixLink = function () {
    if (w.__valrarixP === 'tiktok' && typeof w.__vkTtLink === 'function') return w.__vkTtLink() || '';
    return '';
  };

  if (w.__vkInjected) return;
  w.__vkInjected = true;

  /* Taps on links to media files (or with a download attribute) go to the app's download sheet. */
  d.addEventListener('click', function (e) {
    var a = e.target;
    while (a && a.tagName !== 'A') a = a.parentNode;
    if (!a || !w.ValrarixBridge) return;
    var href = a.href || '';
    if (!/^https?:/i.test(href)) return;
    var path = href.split('#')[0].split('?')[0];
    if (a.hasAttribute('download') || /\.(mp4|m4v|webm|mov|mp3|m4a|aac|ogg|wav)$/i.test(path)) {
      e.preventDefault();
      e.stopPropagation();
      w.ValrarixBridge.download(href);
    }
  }, true);

  /* Scrolling inside inner containers (feeds like TikTok's) never moves the WebView itself, so it
     is reported through the bridge; the app hides the nav when dy > 0 and shows it when dy < 0.
     dy is in device pixels, like the WebView's own scroll listener. */
  var acc = 0;
  d.addEventListener('scroll', function (e) {
    var el = e.target;
    if (!el || el === d || el === d.documentElement || el === d.body || !w.ValrarixBridge) return;
    var top = el.scrollTop || 0;
    var last = typeof el.__vkTop === 'number' ? el.__vkTop : top;
    el.__vkTop = top;
    acc += top - last;
    if (Math.abs(acc) >= 24) {
      w.ValrarixBridge.scroll(Math.round(acc * (w.devicePixelRatio || 1)));
      acc = 0;
    }
  }, true);

  function srcOf(el) {
    var s = el.currentSrc || el.src || '';
    if (!s) {
      var so = el.querySelector && el.querySelector('source[src]');
      if (so) s = so.src || '';
    }
    return /^https?:/i.test(s) ? s : '';
  }

  function meta(prop) {
    var m = d.querySelector('meta[property="' + prop + '"]');
    return m ? (m.getAttribute('content') || '') : '';
  }
})();
