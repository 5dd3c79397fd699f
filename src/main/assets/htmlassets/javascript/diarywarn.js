// Reminder page: the symptoms to check for a number of days after the bite.
angular.module('diarywarn', ['checklist-model']).controller('WarnCtrl', ['$scope', function (s) {
  s.items = [];
  s.checked = [];
  s.tr = {eventTypes: []};
  s.done = function () { window.location.href = s.checked.length ? 'showwarningandclose://' : 'close://'; };
}]);
function initialize(days, translations) {
  var s = angular.element(document.getElementById('app')).scope();
  if (s) s.$apply(function () {
    s.days = days; s.tr = translations; s.checked.length = 0;
    s.items = {5: [0], 10: [0, 1, 2], 28: [0, 2, 3]}[days] || [];
  });
}
