// Diary list: shows bites and sightings as links to their forms.
angular.module('bitediary', []).config(['$compileProvider', function (p) {
  p.aHrefSanitizationWhitelist(/^\s*[a-z][\w+.-]*:/i);
}]).controller('DiaryCtrl', ['$scope', function (s) {
  s.bites = [];
  s.count = 0;
}]);
function initialize(bites, count, translations) {
  var s = angular.element(document.getElementById('app')).scope();
  if (s) s.$apply(function () { s.bites = bites || []; s.count = count; s.tr = translations; });
}
