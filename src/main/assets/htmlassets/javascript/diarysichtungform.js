// Sighting form: shows and edits a tick sighting, saves and sends it through app URLs.
angular.module('diarysichtungform', []).config(['$compileProvider', function (p) {
  p.imgSrcSanitizationWhitelist(/^\s*[a-z][\w+.-]*:/i);
}]).controller('SichtungCtrl', ['$scope', function (s) {
  s.f = {what: '0', pickup: false};
  s.tr = {hostTypes: []};
  s.go = function (u) { window.location.href = u; };
  s.save = function () {
    var f = s.f;
    s.go('savesichtung://?what=' + encodeURIComponent(+f.what) + '&when=' + encodeURIComponent(f.date ? f.date.getTime() : s.when) +
      '&pickup=' + encodeURIComponent(f.pickup ? 1 : 0));
  };
  s.send = function () { s.save(); setTimeout(function () { s.go('transmitsichtung://'); }, 300); };
}]);
function initialize(mapSrc, when, wirtType, pickupType, transmitted, translations) {
  var s = angular.element(document.getElementById('app')).scope();
  if (s) s.$apply(function () {
    s.mapSrc = mapSrc; s.when = when || Date.now(); s.tr = translations; s.transmitted = !!transmitted;
    s.f = {what: String(wirtType || 0), pickup: !!+pickupType, date: new Date(s.when)};
  });
}
