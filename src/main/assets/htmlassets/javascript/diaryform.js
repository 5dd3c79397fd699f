// Bite form: shows and edits a diary entry, saves and sends it through app URLs.
angular.module('diaryform', []).config(['$compileProvider', function (p) {
  p.aHrefSanitizationWhitelist(/^\s*[a-z][\w+.-]*:/i);
  p.imgSrcSanitizationWhitelist(/^\s*[a-z][\w+.-]*:/i);
}]).controller('FormCtrl', ['$scope', function (s) {
  s.f = {name: '', note: '', age: '0', gender: '0', pickup: false, alarm: false, stat: false};
  s.events = [];
  s.tr = {eventTypes: []};
  s.go = function (u) { window.location.href = u; };
  s.save = function () {
    var f = s.f, q = {name: f.name, when: f.date ? f.date.getTime() : s.when, bodyparturl: s.bodyPart || '',
      alarm: !!f.alarm, note: f.note, pickup: f.pickup ? 1 : 0, transmitstatistics: !!f.stat, age: +f.age, gender: +f.gender};
    // Encoded twice: the app decodes each value once more after reading the query.
    s.go('savebite://?' + Object.keys(q).map(function (k) { return k + '=' + encodeURIComponent(encodeURIComponent(q[k])); }).join('&'));
  };
  s.send = function () { s.save(); setTimeout(function () { s.go('transmitbite://'); }, 300); };
  s.add = function (i) { s.events.push({type: i, when: Date.now()}); s.go('addevent://' + i); };
}]);
function withScope(fn) {
  var s = angular.element(document.getElementById('app')).scope();
  if (s) s.$apply(function () { fn(s); });
}
function initialize(mapSrc, name, when, bodyPart, bodyPartText, alarm, note, events, translations, biteId, transmitStatistics, transmitted) {
  withScope(function (s) {
    s.mapSrc = mapSrc; s.when = when || Date.now(); s.bodyPart = bodyPart; s.bodyPartText = bodyPartText;
    s.events = events || []; s.tr = translations; s.biteId = biteId; s.transmitted = !!transmitted;
    s.f.name = decodeURIComponent(name || ''); s.f.note = decodeURIComponent(note || '');
    s.f.date = new Date(s.when); s.f.alarm = !!alarm; s.f.stat = !!transmitStatistics;
  });
}
function successfulTransmission(id) { withScope(function (s) { s.biteId = id; s.transmitted = true; s.msg = 1; }); }
function transmissionError() { withScope(function (s) { s.msg = 2; }); }
