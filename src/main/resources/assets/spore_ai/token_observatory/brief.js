// Totals of the counts; an unknown count (-1) adds nothing.
var COUNTS = ["input", "output", "hit", "miss"];

function brief(records) {
  var total = {};
  COUNTS.forEach(function (key) {
    total[key] = records.reduce(function (sum, r) { return sum + Math.max(0, r[key]); }, 0);
  });
  return total;
}
