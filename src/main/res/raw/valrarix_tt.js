/* valrarix_tt: TikTok helper. BrowserPool adds it as a document-start script for tiktok.com pages,
   and BrowserActivity.inject() also runs it before valrarix_inject on TikTok tabs, so it sets
   itself up only once. TikTok's feed plays videos without putting their address in the URL bar,
   so it defines window.__vkTtLink(): the permalink of the video being watched, which
   window.__valrarixLink() (valrarix_inject) hands to the app. */
(function () {
  var w = window;
  if (w.__vkTtReady) return;
  w.__vkTtReady = true;

  var VIDEO = /\/@[^\/?#]+\/(video|photo)\/\d+/;

  /* Registered at document start so the first autoplay is caught too: remember the video that
     last started playing (the feed keeps several videos loaded at once). */
  document.addEventListener('play', function (e) {
    if (e.target && e.target.tagName === 'VIDEO') w.__vkTtPlaying = e.target;
  }, true);

  /* The page's own URL on a video page; else the video link inside the feed item of the playing
     video (or, if none plays, the video most on screen); else ''. */
  w.__vkTtLink = function () {
    if (VIDEO.test(location.pathname)) return location.href.split('#')[0];
    var best = w.__vkTtPlaying, i;
    if (!best || best.paused || !best.isConnected) {
      var vids = document.querySelectorAll('video'), bestArea = 0;
      best = null;
      for (i = 0; i < vids.length; i++) {
        var r = vids[i].getBoundingClientRect();
        var x = Math.max(0, Math.min(r.right, w.innerWidth) - Math.max(r.left, 0));
        var y = Math.max(0, Math.min(r.bottom, w.innerHeight) - Math.max(r.top, 0));
        if (x * y > bestArea) { best = vids[i]; bestArea = x * y; }
      }
    }
    /* Walk up from the video to the nearest ancestor holding a link to a single video; stop at
       one holding links to different videos (that is the whole feed, not the item). */
    for (var el = best; el && el !== document.body && el.querySelectorAll; el = el.parentNode) {
      var links = el.querySelectorAll('a[href*="/video/"],a[href*="/photo/"]'), found = '';
      for (i = 0; i < links.length; i++) {
        if (!VIDEO.test(links[i].href)) continue;
        var u = links[i].href.split(/[?#]/)[0];
        if (found && found !== u) return '';
        found = u;
      }
      if (found) return found;
    }
    return '';
  };
})();
