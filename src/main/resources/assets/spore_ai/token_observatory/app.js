// Fills the page: a row a record, then the totals.
function row(parent, cells, header) {
  cells.forEach(function (cell) {
    var td = document.createElement(header ? "th" : "td");
    td.textContent = typeof cell === "number" ? (cell < 0 ? "?" : String(cell)) : cell;
    if (typeof cell === "number") td.className = "n";
    parent.appendChild(td);
  });
}

var records = parseSnapshot(window.SPORE_TOKEN_SNAPSHOT);
var total = brief(records);
document.title = t("title");
document.getElementById("title").textContent = t("title");
row(document.getElementById("head"),
    ["time", "route", "purpose", "input", "output", "hit", "miss", "mind"].map(t), true);
records.forEach(function (r) {
  var tr = document.createElement("tr");
  row(tr, [new Date(r.time).toLocaleString(), r.route, r.purpose, r.input, r.output, r.hit, r.miss,
    r.mindId ? (r.mindName || r.mindId) : ""]);
  document.getElementById("rows").appendChild(tr);
});
row(document.getElementById("total"),
    [t("total") + " (" + records.length + ")", "", "", total.input, total.output, total.hit, total.miss, ""]);
