// Sending in the tick: shows the number to write on the envelope.
angular.module('transmittick', []).controller('TransmitCtrl', ['$scope', function (s) {
  s.init = function (id) { s.id = id; };
}]);
